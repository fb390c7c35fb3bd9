/*
 * Robolectric tests of the commands page, the second fragment of AlarmActivity, and of the
 * CommandPreferencesActivity editor, reusing the row, press, answerDelete and cancelThenDiscard
 * helpers from AlarmsTabTest. The database starts with two seeded commands, "Shut up" (stop) and
 * "Later" (snooze 10 minutes), so counts start at 2 and a new command lands at index 2. The tests
 * type phrases and choose effects and delays through dialogs, then check the stored commands and
 * the editor's rows. The last test checks the options menu: share only on the main screen, save
 * only on the editors.
 */
package com.zalvavo.ringstop;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvavo.ringstop.database.Command;
import com.zalvavo.ringstop.database.Database;
import com.zalvavo.ringstop.preferences.CommandPreferencesActivity;
import com.zalvavo.ringstop.preferences.AlarmPreferencesActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import static com.zalvavo.ringstop.AlarmsTabTest.answerDelete;
import static com.zalvavo.ringstop.AlarmsTabTest.cancelThenDiscard;
import static com.zalvavo.ringstop.AlarmsTabTest.press;
import static com.zalvavo.ringstop.AlarmsTabTest.row;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CommandsTabTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void closeDatabase() {
        Database.deactivate();
    }

    /**
     * Calls Database.init before each read, since closeDatabase deactivates the database after
     * every test.
     */
    static List<Command> storedCommands() {
        Database.init(RuntimeEnvironment.getApplication());
        return Database.getCommands();
    }

    private static Fragment commandsPage(AlarmActivity activity) {
        // The commands page is the second fragment, after the alarms page.
        return activity.getSupportFragmentManager().getFragments().get(1);
    }

    private static CommandPreferencesActivity openEditor(Intent intent) {
        return Robolectric.buildActivity(CommandPreferencesActivity.class, intent).setup().get();
    }

    private static void clickPreference(CommandPreferencesActivity editor, int position) {
        ListView list = editor.getListView();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /**
     * Reads a preference row's summary line (text2) from a freshly built row, so it reflects the
     * editor's current value.
     */
    private static String summary(CommandPreferencesActivity editor, int position) {
        ListView list = editor.getListView();
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(android.R.id.text2)).getText().toString();
    }

    /**
     * Row 0 opens a text dialog for the phrase; the positive button stores what was typed.
     */
    private static void typePhrase(CommandPreferencesActivity editor, String phrase) {
        clickPreference(editor, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) shadowOf(dialog).getView()).setText(phrase);
        press(dialog, Dialog.BUTTON_POSITIVE);
    }

    /**
     * Row 1 opens the effect list: item 1 is the snooze effect, which adds a third delay row, and
     * item 0 removes that row again.
     */
    private static void chooseEffect(CommandPreferencesActivity editor, int effect) {
        clickPreference(editor, 1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(effect);
    }

    @Test
    public void listShowsTheSeededCommands() {
        Fragment page = commandsPage(Robolectric.buildActivity(AlarmActivity.class).setup().get());
        View stop = row(page, 0);
        // These are the two seeded commands, present without any test setup.
        assertEquals("Shut up", ((TextView) stop.findViewById(R.id.textView_phrase)).getText().toString());
        assertEquals("Stop the alarm", ((TextView) stop.findViewById(R.id.textView_effect)).getText().toString());
        View later = row(page, 1);
        assertEquals("Later", ((TextView) later.findViewById(R.id.textView_phrase)).getText().toString());
        assertEquals("Snooze 10 minutes", ((TextView) later.findViewById(R.id.textView_effect)).getText().toString());
        assertEquals(View.INVISIBLE, page.getView().findViewById(android.R.id.empty).getVisibility());
    }

    @Test
    public void addStoresANewCommandAndRemembersItsDelay() {
        AlarmActivity main = Robolectric.buildActivity(AlarmActivity.class).setup().get();
        commandsPage(main).getView().findViewById(R.id.add_button).performClick();
        CommandPreferencesActivity editor = openEditor(shadowOf(main).getNextStartedActivity());
        assertEquals("Add command", editor.getSupportActionBar().getTitle().toString());
        // A new command's editor has 2 rows until an effect that needs a delay is chosen.
        assertEquals(2, editor.getListView().getAdapter().getCount());

        typePhrase(editor, "Five more minutes");
        chooseEffect(editor, 1);
        assertEquals(3, editor.getListView().getAdapter().getCount());
        // A new snooze command starts with a 5-minute delay when no delay has been saved yet.
        assertEquals("Snooze 5 minutes", summary(editor, 2));
        clickPreference(editor, 2);
        AlertDialog delays = ShadowAlertDialog.getLatestAlertDialog();
        assertArrayEquals(new CharSequence[]{"1", "2", "5", "10", "15", "20", "30"}, shadowOf(delays).getItems());
        // Index 4 of {1, 2, 5, 10, 15, 20, 30} is 15, the delay asserted on the stored command.
        shadowOf(delays).clickOnItem(4);
        shadowOf(editor).clickMenuItem(R.id.menu_item_save);

        assertTrue(editor.isFinishing());
        // Index 2, because the two seeded commands come first.
        Command added = storedCommands().get(2);
        assertEquals("Five more minutes", added.getPhrase());
        assertEquals(Command.Effect.SNOOZE, added.getEffect());
        assertEquals(15, added.getDelay());

        CommandPreferencesActivity next = openEditor(new Intent(app, CommandPreferencesActivity.class));
        chooseEffect(next, 1);
        // The next new editor starts from the delay last saved, 15 instead of 5.
        assertEquals("the last saved delay", "Snooze 15 minutes", summary(next, 2));
        chooseEffect(next, 0);
        assertEquals(2, next.getListView().getAdapter().getCount());
    }

    @Test
    public void saveRefusesABlankPhrase() {
        CommandPreferencesActivity editor = openEditor(new Intent(app, CommandPreferencesActivity.class));
        // Whitespace only counts as blank.
        typePhrase(editor, "   ");
        shadowOf(editor).clickMenuItem(R.id.menu_item_save);
        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Invalid command", shadowOf(refusal).getTitle().toString());
        assertEquals("Please enter a command", shadowOf(refusal).getMessage().toString());
        assertFalse(editor.isFinishing());

        editor.onBackPressed();
        // Answering yes to the save prompt runs the same check, so the refusal shows again and the
        // editor stays open.
        press(ShadowAlertDialog.getLatestAlertDialog(), Dialog.BUTTON_POSITIVE);
        assertEquals("yes still refuses", "Invalid command",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(editor.isFinishing());
        assertEquals(2, storedCommands().size());
    }

    @Test
    public void editKeepsTheStoredDelayAndUpdatesTheRow() {
        Command later = storedCommands().get(1);
        // The stored delay of 20 differs from both the seeded 10 and the 5-minute default.
        later.setDelay(20);
        Database.updateCommand(later);
        AlarmActivity main = Robolectric.buildActivity(AlarmActivity.class).setup().get();
        row(commandsPage(main), 1).findViewById(R.id.edit_command).performClick();
        CommandPreferencesActivity editor = openEditor(shadowOf(main).getNextStartedActivity());
        assertEquals("Edit command", editor.getSupportActionBar().getTitle().toString());

        chooseEffect(editor, 1);
        // Editing shows the command's own stored delay, not the remembered last one.
        assertEquals("Snooze 20 minutes", summary(editor, 2));
        typePhrase(editor, "Not now");
        shadowOf(editor).clickMenuItem(R.id.menu_item_save);

        List<Command> commands = storedCommands();
        // Still two commands: the edit replaced "Later" at index 1.
        assertEquals(2, commands.size());
        assertEquals("Not now", commands.get(1).getPhrase());
        assertEquals(20, commands.get(1).getDelay());
    }

    @Test
    public void backWithChangesAsksToSave() {
        CommandPreferencesActivity editor = openEditor(new Intent(app, CommandPreferencesActivity.class));
        typePhrase(editor, "Enough");
        // Discarding leaves only the two seeded commands.
        cancelThenDiscard(editor);
        assertEquals(2, storedCommands().size());

        ActivityController<CommandPreferencesActivity> screen =
                Robolectric.buildActivity(CommandPreferencesActivity.class, new Intent(app, CommandPreferencesActivity.class)).setup();
        typePhrase(screen.get(), "Enough");
        // The typed phrase outlives the rebuild, so Back asks and yes saves it as the third
        // command.
        editor = screen.recreate().get();
        editor.onBackPressed();
        press(ShadowAlertDialog.getLatestAlertDialog(), Dialog.BUTTON_POSITIVE);
        assertTrue(editor.isFinishing());
        assertEquals("Enough", storedCommands().get(2).getPhrase());
    }

    @Test
    public void tickingTheBoxStoresIt() {
        AlarmActivity main = Robolectric.buildActivity(AlarmActivity.class).setup().get();
        // Unticks the first seeded command.
        row(commandsPage(main), 0).findViewById(R.id.checkBox_command_active).performClick();
        assertFalse(storedCommands().get(0).isActive());
        // Called right after storedCommands, so Database.init has already run; one of the two
        // seeded commands stays active.
        assertEquals(1, Database.getActiveCommands().size());
    }

    @Test
    public void deleteAsksThenRemovesAndReloads() {
        AlarmActivity main = Robolectric.buildActivity(AlarmActivity.class).setup().get();
        Fragment page = commandsPage(main);
        // The negative answer keeps both seeded commands.
        AlertDialog ask = answerDelete(page, R.id.del_command, Dialog.BUTTON_NEGATIVE);
        assertEquals("Delete this command?", shadowOf(ask).getMessage().toString());
        assertEquals(2, storedCommands().size());

        // Each call takes row 0 afresh, so two positive answers delete both seeded commands and
        // the page shows its empty view.
        answerDelete(page, R.id.del_command, Dialog.BUTTON_POSITIVE);
        answerDelete(page, R.id.del_command, Dialog.BUTTON_POSITIVE);
        assertTrue(storedCommands().isEmpty());
        assertEquals(View.VISIBLE, page.getView().findViewById(android.R.id.empty).getVisibility());
    }

    /**
     * Calls the activity's own onCreateOptionsMenu on a fresh RoboMenu, so the returned menu holds
     * the items as that activity sets them up.
     */
    private static Menu optionsMenu(BaseActivity activity) {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    @Test
    public void shareIsOnTheMainScreenOnly() {
        AlarmActivity main = Robolectric.buildActivity(AlarmActivity.class).setup().get();
        Menu menu = optionsMenu(main);
        assertTrue(menu.findItem(R.id.menu_item_share).isVisible());
        assertFalse(menu.findItem(R.id.menu_item_save).isVisible());
        shadowOf(main).clickMenuItem(R.id.menu_item_share);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the plain-text share intent under EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("RingStop"));

        // Both editors must hide share and show save; the alarm editor is built without an intent.
        for (BaseActivity editor : new BaseActivity[]{
                openEditor(new Intent(app, CommandPreferencesActivity.class)),
                Robolectric.buildActivity(AlarmPreferencesActivity.class).setup().get()}) {
            assertFalse(optionsMenu(editor).findItem(R.id.menu_item_share).isVisible());
            assertTrue(optionsMenu(editor).findItem(R.id.menu_item_save).isVisible());
        }
    }
}
