/*
 * Exercises the ringing screen under Robolectric: playback, vibration, fade-in and self-stop,
 * moving the stored alarm on, stale launches, command buttons, snoozing, voice commands and the
 * microphone permission. An alarm reaches the screen in one of two ways. The broadcast receiver
 * starts the activity, and the test builds it from the intent read back from the shadow app; or an
 * id-0 copy is launched directly for an alarm that is not stored. Time moves only when the main
 * looper is idled, so each fade step, timeout or delayed close is reached with wait.
 */
package com.zalvavo.ringstop.alert;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.Vibrator;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvavo.ringstop.FakeMedia;
import com.zalvavo.ringstop.R;
import com.zalvavo.ringstop.database.Alarm;
import com.zalvavo.ringstop.database.Command;
import com.zalvavo.ringstop.database.Database;
import com.zalvavo.ringstop.service.PrepareAlarmService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static com.zalvavo.ringstop.service.SchedulingTest.runAlarmService;
import static com.zalvavo.ringstop.service.SchedulingTest.storeAlarmIn;
import static com.zalvavo.ringstop.service.SchedulingTest.wakeLockHeld;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlertScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = app.getSystemService(AudioManager.class);
    private final List<MediaPlayer> players = new ArrayList<>();
    /**
     * Set only by ring, so a test that used ring can drive the screen's lifecycle later, as the
     * voice command test does to destroy it.
     */
    private ActivityController<AlarmAlertActivity> screen;

    @Before
    public void device() {
        FakeMedia.playEverything(players);
    }

    @After
    public void closeDatabase() {
        Database.deactivate();
    }

    /** The alert broadcast goes off for this id; the screen it asks for is opened. */
    private AlarmAlertActivity ring(int id) {
        // The receiver is called directly with only the alarm id, and the controller is kept in
        // screen for later lifecycle steps.
        new AlarmAlertBroadcastReceiver().onReceive(app, new Intent().putExtra("alarm", id));
        Intent started = shadowOf(app).getNextStartedActivity();
        screen = Robolectric.buildActivity(AlarmAlertActivity.class, started).setup();
        return screen.get();
    }

    private AlarmAlertActivity ringTest(Alarm alarm) {
        // The copy gets id 0 and travels as a parcelable extra, so the receiver is skipped and the
        // argument stays untouched; tests use this for alarms that were never stored.
        Alarm copy = new Alarm(alarm);
        copy.setId(0);
        return Robolectric.buildActivity(AlarmAlertActivity.class,
                new Intent(app, AlarmAlertActivity.class).putExtra("alarm", copy)).setup().get();
    }

    private MediaPlayer lastPlayer() {
        return players.get(players.size() - 1);
    }

    private static void wait(int seconds) {
        // Advances the main looper's clock and runs everything posted up to then, such as fade
        // steps, the timeout or a delayed close.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static String text(AlarmAlertActivity alert, int id) {
        return ((TextView) alert.findViewById(id)).getText().toString();
    }

    private static List<String> buttons(AlarmAlertActivity alert) {
        ViewGroup group = alert.findViewById(R.id.command_buttons);
        List<String> texts = new ArrayList<>();
        // Each button shows its effect, followed by its phrases only while the command view is
        // visible, so a button without phrases yields just the effect text.
        for (int i = 0; i < group.getChildCount(); i++) {
            TextView phrases = group.getChildAt(i).findViewById(R.id.command);
            texts.add(((TextView) group.getChildAt(i).findViewById(R.id.effect)).getText()
                    + (phrases.getVisibility() == View.VISIBLE ? ": " + phrases.getText() : ""));
        }
        return texts;
    }

    private static void tap(AlarmAlertActivity alert, int button) {
        ((ViewGroup) alert.findViewById(R.id.command_buttons)).getChildAt(button).performClick();
    }

    private static void hear(boolean partial, String... phrases) {
        // Sends the phrases as partial or final results to the most recently created recognizer.
        // It then idles the main looper so the screen's posted reactions have run before any
        // check.
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(phrases)));
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        if (partial)
            recognizer.triggerOnPartialResults(results);
        else
            recognizer.triggerOnResults(results);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Command command(String phrase, Command.Effect effect, int delay, boolean active) {
        // Stored through Database.createCommand; the callers run Database.init first.
        Command command = new Command();
        command.setPhrase(phrase);
        command.setEffect(effect);
        command.setDelay(delay);
        command.setActive(active);
        Database.createCommand(command);
        return command;
    }

    @Test
    public void ringsPlaysVibratesAndMovesTheAlarmOn() throws Exception {
        Alarm alarm = storeAlarmIn(-10);
        alarm.setVibrate(true);
        alarm.setAlarmName("Work");
        Database.updateAlarm(alarm);
        // Starting at volume 3 gives the fade-in a known base: after 40 s, two steps of one give 3
        // + 40 / 20 = 5, and 3 comes back once the screen stops.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 3, 0);
        // The prepare service posts the notification that ringing must remove. Clearing the
        // started services afterwards lets the check below see only the service that ringing
        // starts.
        Robolectric.buildService(PrepareAlarmService.class, new Intent().putExtra("alarm", alarm.getId())).create().startCommand(0, 1);
        shadowOf(app).clearStartedServices();

        AlarmAlertActivity alert = ring(alarm.getId());
        assertNull("the prepare notification is gone", shadowOf(app.getSystemService(NotificationManager.class)).getNotification(Alarm.NOTIF_ID));

        assertEquals(alarm.getAlarmTimeString(), text(alert, R.id.alarm_time));
        assertEquals("Work", text(alert, R.id.alarm_name));
        MediaPlayer player = lastPlayer();
        assertEquals(DataSource.toDataSource(app, Uri.parse(alarm.getAlarmTonePath())), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        // Ringing moves the stored alarm on by one day from the time that just rang.
        Calendar next = (Calendar) alarm.getImmediateAlarmTime().clone();
        next.add(Calendar.DATE, 1);
        assertEquals(next.getTimeInMillis(), Database.getAlarm(alarm.getId()).getImmediateAlarmTime().getTimeInMillis());
        assertTrue(shadowOf(app).getNextStartedService().getComponent().getClassName().endsWith("AlarmService"));

        wait(40);
        assertEquals("fade-in: one step each 20 s", 5, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        // A further 260 s brings the total to 300 s, the five-minute limit.
        wait(260);
        assertTrue("stops by itself after 5 minutes", alert.isFinishing());
        assertFalse(player.isPlaying());
        assertEquals("the volume is restored", 3, audio.getStreamVolume(AudioManager.STREAM_ALARM));
    }

    @Test
    public void anEmptyCollectionRingsTheDefaultToneAndFadeInYieldsToTheUser() {
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 3, 0);
        // Album 99 has no tracks, so the alert falls back to the tone path of a fresh Alarm.
        Alarm alarm = new Alarm(app);
        alarm.setAlarmTonePath(":album:99");
        AlarmAlertActivity alert = ringTest(alarm);
        assertEquals("an empty collection plays the default tone",
                DataSource.toDataSource(app, Uri.parse(new Alarm(app).getAlarmTonePath())),
                shadowOf(lastPlayer()).getDataSource());
        // One fade step runs at 20 s. The volume the user then sets, 1, must hold for the next 60
        // s and stay after the stop button, instead of being raised or reset to 3.
        wait(20);
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 1, 0);
        wait(60);
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        tap(alert, 0);
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_ALARM));
    }

    /** Opens the alert with the alarm as it was when this launch was sent (a parcelled copy). */
    private static boolean closesAtOnce(Alarm alarm) {
        // setDataPosition(0) rewinds the parcel so the intent is read from its start, and the
        // parcel is recycled once the intent is recreated. The result is whether setup already
        // finished the activity.
        Parcel parcel = Parcel.obtain();
        new Intent(RuntimeEnvironment.getApplication(), AlarmAlertActivity.class).putExtra("alarm", alarm)
                .writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent launch = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return Robolectric.buildActivity(AlarmAlertActivity.class, launch).setup().get().isFinishing();
    }

    @Test
    public void aStaleLaunchClosesAtOnce() {
        Alarm alarm = storeAlarmIn(-10);
        // The first launch matches the stored alarm, stays open and moves the alarm on, so a
        // second launch of the same old copy is stale and closes; an inactive or deleted alarm
        // closes too.
        assertFalse(closesAtOnce(alarm));
        assertTrue("moved on by the first launch", closesAtOnce(alarm));

        Alarm inactive = storeAlarmIn(-10);
        inactive.setAlarmActive(false);
        Database.updateAlarm(inactive);
        assertTrue(closesAtOnce(inactive));
        Alarm gone = storeAlarmIn(-10);
        Database.deleteAlarm(gone);
        assertTrue(closesAtOnce(gone));
    }

    @Test
    public void oneButtonPerEffectStopFirstThenByDelay() {
        // The phrases Shut up and Later in the expected buttons come from commands present after
        // Database.init, since deleting every stored command removes them; the inactive Nope
        // appears on no button.
        Database.init(app);
        command("Hush", Command.Effect.STOP, 10, true);
        command("Five more", Command.Effect.SNOOZE, 5, true);
        command("Nope", Command.Effect.SNOOZE, 10, false);
        AlarmAlertActivity alert = ringTest(new Alarm(app));
        assertEquals(Arrays.asList("Stop the alarm: Shut up, Hush", "Snooze 5 minutes: Five more",
                "Snooze 10 minutes: Later"), buttons(alert));
        // The stop button, first in the list, closes the screen without saving a snooze.
        tap(alert, 0);
        assertTrue(alert.isFinishing());
        assertNull(Database.getSnooze());

        for (Command command : Database.getCommands())
            Database.deleteCommand(command);
        assertEquals("there is always a stop and a snooze button",
                Arrays.asList("Stop the alarm", "Snooze 10 minutes"), buttons(ringTest(new Alarm(app))));
    }

    @Test
    public void snoozeSavesItNotifiesAndRingsAgain() {
        // expected is three seconds ahead with seconds and milliseconds cleared, plus the
        // 10-minute snooze of button 1. For example, 07:29:58 gives 07:30:01, then 07:30:00, then
        // 07:40:00; it is compared in whole seconds.
        Alarm alarm = storeAlarmIn(-10);
        AlarmAlertActivity alert = ring(alarm.getId());
        Calendar expected = Calendar.getInstance();
        expected.add(Calendar.SECOND, 3);
        expected.set(Calendar.SECOND, 0);
        expected.set(Calendar.MILLISECOND, 0);
        expected.add(Calendar.MINUTE, 10);
        tap(alert, 1);

        assertTrue(alert.isFinishing());
        Alarm snooze = Database.getSnooze();
        assertEquals(expected.getTimeInMillis() / 1000, snooze.getImmediateAlarmTime().getTimeInMillis() / 1000);
        assertTrue(Database.getAlarmsWithSnooze().get(0).isSnoozed());
        // Running the alarm service posts the ongoing notification with id 1, naming the snooze
        // time and offering a Delete action.
        runAlarmService();
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals("Snoozed until " + snooze.getAlarmTimeString(), notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Delete", notification.actions[0].title.toString());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // The next scheduled alarm fires at the snooze time. The id carried by its PendingIntent
        // rings the screen again, which stays open, shows the snooze time and uses up the snooze.
        ShadowAlarmManager.ScheduledAlarm scheduled = alarms.getNextScheduledAlarm();
        assertEquals(snooze.getImmediateAlarmTime().getTimeInMillis(), scheduled.getTriggerAtMs());
        AlarmAlertActivity again = ring(shadowOf(scheduled.operation).getSavedIntent().getIntExtra("alarm", 0));
        assertFalse(again.isFinishing());
        assertEquals(snooze.getAlarmTimeString(), text(again, R.id.alarm_time));
        assertNull("the snooze is used up", Database.getSnooze());
    }

    @Test
    public void aSpokenCommandStopsTheAlarm() throws Exception {
        // The microphone is granted before ringing so the recognizer starts at once; while the
        // alarm sounds, the wake lock is held and the ring stream is muted.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Database.init(app);
        command("Shut the fuck up", Command.Effect.STOP, 10, true);
        command("Go away", Command.Effect.STOP, 10, false);
        AlarmAlertActivity alert = ring(storeAlarmIn(-10).getId());
        assertTrue(wakeLockHeld());
        MediaPlayer ringing = lastPlayer();
        assertTrue(audio.isStreamMute(AudioManager.STREAM_RING));

        // A partial result that matches no active command leaves the log empty, and the inactive
        // Go away is not accepted. The final result is logged with a capital first letter, marked
        // invalid in the invalid colour, and the alarm keeps ringing.
        hear(true, "go away");
        assertEquals("a partial result that matches nothing shows nothing", "", text(alert, R.id.command_log));
        hear(false, "go away now");
        assertEquals("Go away now", text(alert, R.id.command_log));
        assertEquals("Invalid command", text(alert, R.id.invalid_command));
        assertEquals(app.getColor(R.color.invalid), ((TextView) alert.findViewById(R.id.invalid_command)).getCurrentTextColor());
        assertTrue(ringing.isPlaying());

        // Case, punctuation and the hyphen are ignored, so this matches the phrase Shut up. The
        // ringing stops, the stop sound from raw resources plays, and the muted streams are
        // unmuted.
        hear(false, "well... SHUT-UP, please!");
        assertEquals("Shut up", text(alert, R.id.command_log));
        assertEquals("Stop the alarm", text(alert, R.id.invalid_command));
        assertEquals(app.getColor(R.color.valid), ((TextView) alert.findViewById(R.id.command_log)).getCurrentTextColor());
        assertFalse(ringing.isPlaying());
        assertEquals(DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.stop)),
                shadowOf(lastPlayer()).getDataSource());
        assertFalse("the streams it muted are restored", audio.isStreamMute(AudioManager.STREAM_RING));
        assertFalse("music too", audio.isStreamMute(AudioManager.STREAM_MUSIC));
        // Back is ignored while the voice command's own close is pending; that close comes one
        // second later.
        alert.onBackPressed();
        assertFalse("the voice command has taken it", alert.isFinishing());
        wait(1);
        assertTrue(alert.isFinishing());
        screen.pause().stop().destroy();
        assertFalse("closing the screen releases the wake lock", wakeLockHeld());
    }

    @Test
    public void aCensoredPhraseMatchesByPatternAndSnoozes() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Database.init(app);
        // The recognizer returns asterisks in place of letters, which is expected to match the
        // stored phrase as a pattern and trigger the 5-minute snooze.
        command("Shut the fuck up", Command.Effect.SNOOZE, 5, true);
        AlarmAlertActivity alert = ring(storeAlarmIn(-10).getId());
        hear(false, "shut the f*** up");
        assertEquals("Snooze 5 minutes", text(alert, R.id.invalid_command));
        wait(1);
        assertTrue(alert.isFinishing());
        assertTrue(Database.getSnooze().isSnoozed());
    }

    @Test
    public void recognizerErrorsShowTheirWarning() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        AlarmAlertActivity alert = ringTest(new Alarm(app));
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        // Forget the first start, so that only a restart sets the intent again.
        ReflectionHelpers.setField(ReflectionHelpers.callInstanceMethod(recognizer, "getState"), "recognizerIntent", null);
        // A speech timeout shows no warning. A network error shows its warning text, and one
        // second later the recognizer has been started again.
        recognizer.triggerOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT);
        assertEquals(View.GONE, alert.findViewById(R.id.warning_container).getVisibility());
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        assertEquals(View.VISIBLE, alert.findViewById(R.id.warning_container).getVisibility());
        assertEquals("Network error", text(alert, R.id.warning_text));
        wait(1);
        assertNotNull("an error before it got ready restarts it", recognizer.getLastRecognizerIntent());
    }

    @Test
    public void withoutTheMicrophoneItAsksThenListens() {
        // Without RECORD_AUDIO no recognizer exists at first. One second later the permission is
        // requested, and the grant, delivered with request code 1, creates a live recognizer.
        AlarmAlertActivity alert = ringTest(new Alarm(app));
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        wait(1);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(alert).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        alert.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        assertFalse(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).isDestroyed());

        // No command has taken over, so back closes the screen.
        alert.onBackPressed();
        assertTrue("back closes the alert", alert.isFinishing());
    }

    @Test
    public void aSnoozeMissedByMoreThan100SecondsIsDropped() {
        // A snooze 90 s in the past is kept. Once time is moved a further 20 s back, 110 s in the
        // past, and saved again, getAlarmsWithSnooze drops it and getSnooze finds nothing.
        Alarm snooze = new Alarm(app);
        snooze.setSnoozed(true);
        Calendar time = Calendar.getInstance();
        time.add(Calendar.SECOND, -90);
        snooze.setAlarmTime(time);
        Database.init(app);
        Database.saveSnooze(snooze);
        assertEquals(1, Database.getAlarmsWithSnooze().size());
        time.add(Calendar.SECOND, -20);
        Database.saveSnooze(snooze);
        assertTrue(Database.getAlarmsWithSnooze().isEmpty());
        assertNull(Database.getSnooze());
    }
}
