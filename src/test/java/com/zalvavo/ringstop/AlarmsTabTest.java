/*
 * Robolectric tests that drive the alarms page of AlarmActivity and the AlarmPreferencesActivity
 * editor through their real views. Each test stores alarms through Database, builds the activity,
 * takes its first fragment as the alarms page and then taps rows, buttons, preference rows and
 * dialog buttons. It then checks the stored alarms, the activities and services started, the
 * toasts and the dialogs. The package-visible static helpers (row, press, answerDelete,
 * cancelThenDiscard, openEditor, clickPreference) are reused by CommandsTabTest. Every helper that
 * touches the database calls Database.init first, and closeDatabase calls Database.deactivate
 * after each test.
 */
package com.zalvavo.ringstop;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvavo.ringstop.alert.AlarmAlertActivity;
import com.zalvavo.ringstop.database.Alarm;
import com.zalvavo.ringstop.database.Database;
import com.zalvavo.ringstop.preferences.AlarmPreferencesActivity;
import com.zalvavo.ringstop.service.AlarmService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlarmsTabTest {
    /**
     * The Robolectric application; its shadow records the services and activities started through
     * it, which the tests read with getNextStartedService and getNextStartedActivity.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs after every test; the helpers below call Database.init again before their next database
     * access.
     */
    @After
    public void closeDatabase() {
        Database.deactivate();
    }

    /**
     * Saves a default alarm built with the app context and the given time text, then copies the id
     * returned by createAlarm (a long, cast to int) onto the object, which tests later pass to
     * deleteAlarm and updateAlarm.
     */
    static Alarm storeAlarm(String time) {
        Database.init(RuntimeEnvironment.getApplication());
        Alarm alarm = new Alarm(RuntimeEnvironment.getApplication());
        alarm.setAlarmTime(time);
        alarm.setId((int) Database.createAlarm(alarm));
        return alarm;
    }

    /**
     * Reads the alarms back after the screen under test has written them.
     */
    static List<Alarm> storedAlarms() {
        Database.init(RuntimeEnvironment.getApplication());
        return Database.getAlarms();
    }

    /**
     * The alarms page is the first fragment the activity's fragment manager holds; CommandsTabTest
     * takes the second as the commands page.
     */
    private static Fragment alarmsPage(AlarmActivity activity) {
        return activity.getSupportFragmentManager().getFragments().get(0);
    }

    /** The row at this position, bound by the page's own adapter to the page's listeners. */
    static View row(Fragment page, int position) {
        ListView list = page.getView().findViewById(android.R.id.list);
        // A null convertView asks the adapter for a newly built row rather than a recycled one, so
        // each call reflects the adapter's data at that moment.
        return list.getAdapter().getView(position, null, list);
    }

    static AlarmPreferencesActivity openEditor(Intent intent) {
        // setup() takes the activity through create, start and resume, so its list and action bar
        // exist when the test reads them.
        return Robolectric.buildActivity(AlarmPreferencesActivity.class, intent).setup().get();
    }

    static void clickPreference(AlarmPreferencesActivity editor, int position) {
        ListView list = editor.getListView();
        // performItemClick needs a view, so a fresh row from the adapter is passed, and the
        // position doubles as the item id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /**
     * Row 0 of the editor opens the time picker; the positive button accepts the hour and minute,
     * and then the save menu item stores the alarm.
     */
    private static void pickTimeAndSave(AlarmPreferencesActivity editor, int hour, int minute) {
        clickPreference(editor, 0);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        press(picker, Dialog.BUTTON_POSITIVE);
        shadowOf(editor).clickMenuItem(R.id.menu_item_save);
    }

    /** Taps the first row's delete button and answers the dialog it opens; returns that dialog. */
    static AlertDialog answerDelete(Fragment page, int button, int answer) {
        row(page, 0).findViewById(button).performClick();
        // The latest alert dialog is the one the tap has just opened.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        press(ask, answer);
        return ask;
    }

    /** Taps a dialog button; the dialog hands the tap on through the main looper. */
    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idling runs every message queued so far, so the dialog's listener and anything it posts
        // have finished before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Up asks to save; Cancel keeps the editor open, then Back and Discard close it unsaved. */
    static void cancelThenDiscard(Activity editor) {
        // The home item goes through BaseActivity.onOptionsItemSelected to onBackPressed, which
        // raises the save prompt.
        shadowOf(editor).clickMenuItem(android.R.id.home);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Save changes?", shadowOf(ask).getMessage().toString());
        press(ask, Dialog.BUTTON_NEUTRAL);
        assertFalse(editor.isFinishing());
        // Back raises the same prompt again; its negative button is the Discard answer.
        editor.onBackPressed();
        press(ShadowAlertDialog.getLatestAlertDialog(), Dialog.BUTTON_NEGATIVE);
        assertTrue(editor.isFinishing());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsTheSnoozeFirstThenEachAlarm() {
        storeAlarm("7:05");
        Alarm snooze = storeAlarm("9:30");
        // The 9:30 alarm is deleted from the alarm table before it is saved as the snooze, leaving
        // 7:05 as the only regular alarm.
        Database.deleteAlarm(snooze);
        snooze.setSnoozed(true);
        Calendar inTenMinutes = Calendar.getInstance();
        inTenMinutes.add(Calendar.MINUTE, 10);
        // The snooze time is ten minutes past now, and its row must show the same text that
        // getAlarmTimeString gives.
        snooze.setAlarmTime(inTenMinutes);
        Database.saveSnooze(snooze);

        Fragment page = alarmsPage(Robolectric.buildActivity(AlarmActivity.class).setup().get());

        View snoozeRow = row(page, 0);
        // A snooze row has the snooze icon and no active checkbox, unlike a regular row.
        assertNotNull(snoozeRow.findViewById(R.id.snooze_icon));
        assertNull(snoozeRow.findViewById(R.id.checkBox_alarm_active));
        assertEquals(snooze.getAlarmTimeString(), text(snoozeRow, R.id.textView_alarm_time));
        View alarmRow = row(page, 1);
        // The stored text "7:05" is shown zero-padded as "07:05".
        assertEquals("07:05", text(alarmRow, R.id.textView_alarm_time));
        assertEquals("Every day", text(alarmRow, R.id.textView_alarm_days));
        assertTrue(((CheckBox) alarmRow.findViewById(R.id.checkBox_alarm_active)).isChecked());
        // The empty view stays invisible while the list has rows.
        assertEquals(View.INVISIBLE, page.getView().findViewById(android.R.id.empty).getVisibility());
    }

    @Test
    public void addOpensTheEditorThatSavesANewAlarm() {
        AlarmActivity main = Robolectric.buildActivity(AlarmActivity.class).setup().get();
        alarmsPage(main).getView().findViewById(R.id.add_button).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AlarmPreferencesActivity.class.getName(), intent.getComponent().getClassName());
        AlarmPreferencesActivity editor = openEditor(intent);
        assertEquals("Add alarm", editor.getSupportActionBar().getTitle().toString());
        // A new alarm's editor shows 4 rows; tapping row 3 grows the list to 8, which is where the
        // vibrate switch at row 7 appears.
        assertEquals(4, editor.getListView().getAdapter().getCount());

        clickPreference(editor, 3);
        assertEquals(8, editor.getListView().getAdapter().getCount());
        clickPreference(editor, 7); // vibrate on
        pickTimeAndSave(editor, 6, 45);

        List<Alarm> alarms = storedAlarms();
        assertEquals(1, alarms.size());
        assertEquals("06:45", alarms.get(0).getAlarmTimeString());
        // The saved time has its seconds cleared.
        assertEquals(0, alarms.get(0).getImmediateAlarmTime().get(Calendar.SECOND));
        // Holds at any hour: if the test runs at 10:00, 06:45 has passed today, so the next alarm
        // time must be tomorrow's 06:45.
        assertTrue(alarms.get(0).getImmediateAlarmTime().after(Calendar.getInstance()));
        // Saving starts AlarmService.
        assertEquals(AlarmService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Opened while the audio prompt was pending: no time-left toast.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(editor.isFinishing());

        // A second editor starts from the options the first save left, so vibrate is already on
        // and the same tap turns it off; this save also shows the time-left toast.
        AlarmPreferencesActivity next = openEditor(new Intent(app, AlarmPreferencesActivity.class));
        clickPreference(next, 3);
        clickPreference(next, 7);
        shadowOf(next).clickMenuItem(R.id.menu_item_save);
        assertFalse("vibrate started on, the tap turned it off", storedAlarms().get(1).getVibrate());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Alarm will sound in"));
    }

    @Test
    public void editorPicksRepeatDaysAndLabel() {
        AlarmPreferencesActivity editor = openEditor(new Intent(app, AlarmPreferencesActivity.class));
        // Row 1 opens the repeat-days dialog; the looper is idled before its checked states are
        // read.
        clickPreference(editor, 1);
        AlertDialog days = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(Looper.getMainLooper()).idle();
        // Item 0 is checked when the dialog opens.
        assertTrue(days.getListView().isItemChecked(0));
        // Tapping all seven items unchecks them in turn, but the last one stays checked, so at
        // least one day remains.
        for (int i = 0; i < 7; i++)
            shadowOf(days).clickOnItem(i);
        assertTrue("the last day stays", days.getListView().isItemChecked(6));
        // Cancelling does not undo the taps: the saved alarm keeps only the day left checked, and
        // item 6 maps to Alarm.Day.SATURDAY.
        days.cancel();

        clickPreference(editor, 3);
        // Row 4 of the expanded list opens the label dialog, whose view is the text field the test
        // fills.
        clickPreference(editor, 4);
        AlertDialog label = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) shadowOf(label).getView()).setText("Work");
        press(label, Dialog.BUTTON_POSITIVE);
        shadowOf(editor).clickMenuItem(R.id.menu_item_save);

        Alarm saved = storedAlarms().get(0);
        assertEquals("Work", saved.getAlarmName());
        assertEquals(Alarm.Day.SATURDAY, saved.getDays()[0]);
        assertEquals(1, saved.getDays().length);
    }

    @Test
    public void editUpdatesTheSameRow() {
        storeAlarm("7:00");
        AlarmActivity main = Robolectric.buildActivity(AlarmActivity.class).setup().get();
        // The row's edit button opens the editor with that alarm, titled "Edit alarm".
        row(alarmsPage(main), 0).findViewById(R.id.edit_alarm).performClick();
        AlarmPreferencesActivity editor = openEditor(shadowOf(main).getNextStartedActivity());
        assertEquals("Edit alarm", editor.getSupportActionBar().getTitle().toString());

        pickTimeAndSave(editor, 8, 15);

        List<Alarm> alarms = storedAlarms();
        // Saving from the edit screen updates the stored alarm instead of adding a second one.
        assertEquals(1, alarms.size());
        assertEquals("08:15", alarms.get(0).getAlarmTimeString());
    }

    @Test
    public void backWithChangesAsksToSave() {
        AlarmPreferencesActivity editor = openEditor(new Intent(app, AlarmPreferencesActivity.class));
        // With nothing changed, Back closes the editor without a prompt.
        editor.onBackPressed();
        assertTrue("no change: just closes", editor.isFinishing());

        editor = openEditor(new Intent(app, AlarmPreferencesActivity.class));
        clickPreference(editor, 3);
        // Row 6 of the expanded list toggles the option checked at the end of this test.
        clickPreference(editor, 6);
        cancelThenDiscard(editor);
        assertTrue(storedAlarms().isEmpty());

        ActivityController<AlarmPreferencesActivity> screen =
                Robolectric.buildActivity(AlarmPreferencesActivity.class, new Intent(app, AlarmPreferencesActivity.class)).setup();
        clickPreference(screen.get(), 3);
        clickPreference(screen.get(), 6);
        // recreate() destroys and rebuilds the editor as a rotation does; the pending change must
        // still make Back ask.
        editor = screen.recreate().get();
        editor.onBackPressed();
        assertFalse("the change outlives a rotation", editor.isFinishing());
        press(ShadowAlertDialog.getLatestAlertDialog(), Dialog.BUTTON_POSITIVE);
        assertTrue(editor.isFinishing());
        assertEquals(1, storedAlarms().size());
        // The saved fade-in value is the opposite of a new Alarm's default, which is what the row
        // 6 tap did.
        assertEquals(!new Alarm(app).getAlarmFadeIn(), storedAlarms().get(0).getAlarmFadeIn());
    }

    @Test
    public void tickingTheBoxStoresItAndRestartsTheService() {
        Alarm alarm = storeAlarm("6:00");
        alarm.setAlarmActive(false);
        // The alarm is stored inactive so the checkbox tap turns it on.
        Database.updateAlarm(alarm);
        AlarmActivity main = Robolectric.buildActivity(AlarmActivity.class).setup().get();
        // Setting up the activity may start services; clearing them first means the final
        // assertion sees only what the tap started.
        shadowOf(app).clearStartedServices();

        row(alarmsPage(main), 0).findViewById(R.id.checkBox_alarm_active).performClick();

        assertTrue(storedAlarms().get(0).getAlarmActive());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Alarm will sound in"));
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void deleteAsksThenRemovesAndReloads() {
        storeAlarm("6:00");
        AlarmActivity main = Robolectric.buildActivity(AlarmActivity.class).setup().get();
        Fragment page = alarmsPage(main);

        // The negative answer keeps the alarm; the positive answer then deletes it and the
        // reloaded page shows the empty view.
        AlertDialog ask = answerDelete(page, R.id.del_alarm, Dialog.BUTTON_NEGATIVE);
        assertEquals("Delete this alarm?", shadowOf(ask).getMessage().toString());
        assertEquals(1, storedAlarms().size());

        answerDelete(page, R.id.del_alarm, Dialog.BUTTON_POSITIVE);
        assertTrue(storedAlarms().isEmpty());
        assertEquals(View.VISIBLE, page.getView().findViewById(android.R.id.empty).getVisibility());
    }

    @Test
    public void testButtonOpensTheAlertForACopy() {
        Alarm alarm = storeAlarm("6:00");
        AlarmActivity main = Robolectric.buildActivity(AlarmActivity.class).setup().get();
        row(alarmsPage(main), 0).findViewById(R.id.test_alarm).performClick();

        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(AlarmAlertActivity.class.getName(), intent.getComponent().getClassName());
        // The alert screen receives a serialized copy under the "alarm" extra, with id 0 and the
        // stored alarm's time.
        Alarm copy = (Alarm) intent.getSerializableExtra("alarm");
        assertEquals(0, copy.getId());
        assertEquals("06:00", copy.getAlarmTimeString());
        Robolectric.buildActivity(AlarmAlertActivity.class, intent).setup();
        // Running the alert screen for the copy must leave the stored alarm's next alarm time
        // unchanged.
        assertEquals(alarm.getImmediateAlarmTime(), storedAlarms().get(0).getImmediateAlarmTime());
    }

    @Test
    public void longPressesShowHints() {
        storeAlarm("6:00");
        View row = row(alarmsPage(Robolectric.buildActivity(AlarmActivity.class).setup().get()), 0);
        // The buttons and their expected hint toasts are matched by index.
        int[] buttons = {R.id.test_alarm, R.id.edit_alarm, R.id.del_alarm};
        String[] hints = {"Try this alarm", "Edit this alarm", "Delete this alarm"};
        for (int i = 0; i < buttons.length; i++) {
            row.findViewById(buttons[i]).performLongClick();
            assertEquals(hints[i], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void audioPermissionIsAskedOnceAnAlarmExists() {
        AlarmActivity empty = Robolectric.buildActivity(AlarmActivity.class).setup().get();
        // With no alarms stored, the main screen requests no permission.
        assertNull(shadowOf(empty).getLastRequestedPermission());

        storeAlarm("6:00");
        AlarmActivity main = Robolectric.buildActivity(AlarmActivity.class).setup().get();
        // Kept to check by identity below that no new request is made.
        Object request = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // With a rationale allowed, a denial shows the audio_permissions_required toast.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.RECORD_AUDIO, true);
        main.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.audio_permissions_required), ShadowToast.getTextOfLatestToast());

        ((AlarmActivity.AlarmsManagerFragment) alarmsPage(main)).updateAlarmList();
        assertSame("asked once per screen", request, shadowOf(main).getLastRequestedPermission());
    }

    @Test
    public void firstRunSetsTheAlarmVolumeToHalfOnce() {
        AudioManager audio = (AudioManager) app.getSystemService(AudioManager.class);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_ALARM);
        // Starting at maximum volume shows the change: the first launch sets the alarm stream to
        // half, by integer division (a maximum of 7 gives 3).
        audio.setStreamVolume(AudioManager.STREAM_ALARM, max, 0);
        Robolectric.buildActivity(AlarmActivity.class).setup();
        assertEquals(max / 2, audio.getStreamVolume(AudioManager.STREAM_ALARM));

        audio.setStreamVolume(AudioManager.STREAM_ALARM, max, 0);
        // The second launch is no longer the first run, so the volume set just before stays at the
        // maximum.
        Robolectric.buildActivity(AlarmActivity.class).setup();
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_ALARM));
    }
}
