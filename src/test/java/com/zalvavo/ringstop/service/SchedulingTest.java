/*
 * Robolectric tests of the scheduling chain. Alarms are stored through Database and AlarmService
 * is run; the shadowed AlarmManager, sent broadcasts, started services and notifications are then
 * read. AlarmService is expected to schedule a prepare broadcast a minute before the earliest
 * active alarm. When under a minute is left it schedules the alert itself, and for a time just
 * past it broadcasts at once. The prepare path leads to PrepareAlarmService, which posts a
 * notification, turns Wi-Fi on and restarts AlarmService; deleting the notification and changing
 * the time are checked too.
 */
package com.zalvavo.ringstop.service;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import com.zalvavo.ringstop.alert.AlarmAlertBroadcastReceiver;
import com.zalvavo.ringstop.alert.NotifReciever;
import com.zalvavo.ringstop.alert.PrepareBroadcastReceiver;
import com.zalvavo.ringstop.database.Alarm;
import com.zalvavo.ringstop.database.Database;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SchedulingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow records each set alarm with its trigger time and PendingIntent, so tests read
     * them without any real scheduling.
     */
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

    @After
    public void closeDatabase() {
        Database.deactivate();
    }

    /** Stores an active every-day alarm whose next time is now plus these seconds. */
    public static Alarm storeAlarmIn(int seconds) {
        // init runs on each store, so a test needs no setup before its first alarm.
        Database.init(RuntimeEnvironment.getApplication());
        Alarm alarm = new Alarm(RuntimeEnvironment.getApplication());
        Calendar time = Calendar.getInstance();
        // Negative seconds give a past time, used for the late and days-old cases.
        time.add(Calendar.SECOND, seconds);
        alarm.setAlarmTime(time);
        // The stored id is written back so tests can compare it with the "alarm" extra of
        // scheduled intents.
        alarm.setId((int) Database.createAlarm(alarm));
        return alarm;
    }

    public static void runAlarmService() {
        // Mimics a system start: onCreate, then onStartCommand with no flags and start id 1.
        Robolectric.buildService(AlarmService.class).create().startCommand(0, 1);
    }

    /** Whether the app's shared wake lock is held. */
    public static boolean wakeLockHeld() throws ReflectiveOperationException {
        // Reflection reads StaticWakeLock's private static wakeLock field; a null field means no
        // lock was ever made.
        Field field = StaticWakeLock.class.getDeclaredField("wakeLock");
        field.setAccessible(true);
        PowerManager.WakeLock lock = (PowerManager.WakeLock) field.get(null);
        return lock != null && lock.isHeld();
    }

    private static String target(ShadowAlarmManager.ScheduledAlarm scheduled) {
        // The shadow keeps the Intent the PendingIntent was built from; its component class shows
        // which receiver the alarm targets.
        return shadowOf(scheduled.operation).getSavedIntent().getComponent().getClassName();
    }

    private static int alarmId(ShadowAlarmManager.ScheduledAlarm scheduled) {
        // The id travels in the "alarm" extra; 0 is returned when it is missing.
        return shadowOf(scheduled.operation).getSavedIntent().getIntExtra("alarm", 0);
    }

    @Test
    public void onlyTheEarliestActiveAlarmIsScheduled() {
        runAlarmService();
        assertTrue("no alarm, nothing scheduled", alarms.getScheduledAlarms().isEmpty());

        // Alarms in 2 h, 1 h and 30 min; the 30-minute one is made inactive, so the 1-hour one is
        // the earliest active alarm.
        storeAlarmIn(7200);
        Alarm first = storeAlarmIn(3600);
        Alarm inactive = storeAlarmIn(1800);
        inactive.setAlarmActive(false);
        Database.updateAlarm(inactive);
        runAlarmService();
        // Running twice must still leave one scheduled alarm, so a rerun replaces the earlier one
        // rather than adding another.
        runAlarmService();

        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm scheduled = alarms.getNextScheduledAlarm();
        assertEquals(PrepareBroadcastReceiver.class.getName(), target(scheduled));
        assertEquals(first.getId(), alarmId(scheduled));
        // The prepare broadcast fires 60000 ms early: an alarm at now + 3600 s is prepared at now
        // + 3540 s.
        assertEquals(first.getImmediateAlarmTime().getTimeInMillis() - 60000, scheduled.getTriggerAtMs());
    }

    @Test
    public void withinTheMinuteTheAlertItselfIsScheduled() {
        // 30 seconds is under the one-minute lead, so no prepare step is expected.
        Alarm soon = storeAlarmIn(30);
        runAlarmService();
        ShadowAlarmManager.ScheduledAlarm scheduled = alarms.getNextScheduledAlarm();
        assertEquals(AlarmAlertBroadcastReceiver.class.getName(), target(scheduled));
        assertEquals(soon.getImmediateAlarmTime().getTimeInMillis(), scheduled.getTriggerAtMs());
    }

    @Test
    public void aTimeJustPastIsBroadcastAtOnce() {
        // 30 seconds past is expected to be broadcast straight away instead of scheduled.
        Alarm late = storeAlarmIn(-30);
        runAlarmService();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(AlarmAlertBroadcastReceiver.class.getName(), sent.get(0).getComponent().getClassName());
        assertEquals(late.getId(), sent.get(0).getIntExtra("alarm", 0));
    }

    @Test
    public void anAlarmDaysOldIsScheduledAtItsNextOccurrence() {
        // 73 hours ago: plus 3 days is still an hour past, so plus 4 days, 23 hours ahead, is the
        // every-day alarm's next occurrence, and it is not treated as just past.
        Alarm old = storeAlarmIn(-3 * 24 * 3600 - 3600);
        runAlarmService();
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        ShadowAlarmManager.ScheduledAlarm scheduled = alarms.getNextScheduledAlarm();
        // Cloned so that adding days leaves the alarm's own calendar as it is.
        Calendar next = (Calendar) old.getImmediateAlarmTime().clone();
        next.add(Calendar.DATE, 4);
        assertEquals(next.getTimeInMillis() - 60000, scheduled.getTriggerAtMs());
    }

    @Test
    public void prepareShowsTheNotificationTurnsWifiOnAndSchedulesTheAlert() throws Exception {
        // 90 seconds leaves room for the prepare broadcast, due 30 seconds from now.
        Alarm soon = storeAlarmIn(90);
        runAlarmService();
        // Peeking leaves the alarm in the shadow's list so fireAlarm can send it.
        ShadowAlarmManager.ScheduledAlarm prepare = alarms.peekNextScheduledAlarm();
        WifiManager wifi = app.getSystemService(WifiManager.class);
        // Wi-Fi starts off so the later check shows the prepare step turned it on.
        wifi.setWifiEnabled(false);
        // Fifty seconds later the prepare broadcast goes off: forty seconds are left.
        soon.getImmediateAlarmTime().add(Calendar.SECOND, -50);
        // Stored so the services read 40 seconds left, not the original 90.
        Database.updateAlarmTime(soon);
        alarms.fireAlarm(prepare);
        // Runs the receiver work queued on the main looper by the fired PendingIntent.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(wakeLockHeld());
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(PrepareAlarmService.class.getName(), start.getComponent().getClassName());
        // Robolectric only records started services, so the captured intent is run by hand.
        Robolectric.buildService(PrepareAlarmService.class, start).create().startCommand(0, 1);

        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals("Next alarm", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(soon.getAlarmTimeString(), notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Delete", notification.actions[0].title.toString());
        // An ongoing notification can't be swiped away, so dismissal goes through the Delete
        // action.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertTrue(wifi.isWifiEnabled());
        assertEquals(AlarmService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        runAlarmService();
        // With 40 seconds left, the restarted AlarmService is expected to schedule the alert
        // directly.
        assertEquals(AlarmAlertBroadcastReceiver.class.getName(), target(alarms.getNextScheduledAlarm()));
        // Moving the looper clock just past a minute runs any delayed tasks posted within that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertFalse("the wake lock ends by itself", wakeLockHeld());
    }

    @Test
    public void notificationDeleteSkipsTheComingOccurrence() {
        Alarm soon = storeAlarmIn(40);
        List<Intent> reloads = new ArrayList<>();
        // Counts the local "delete_snooze" broadcasts that tell other parts of the app to reload.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reloads.add(intent);
            }
        }, new IntentFilter("delete_snooze"));

        // Stands for the intent the notification's Delete action sends, carrying the alarm id.
        new NotifReciever().onReceive(app, new Intent(app, NotifReciever.class).putExtra("alarm", soon.getId()));
        shadowOf(Looper.getMainLooper()).idle();

        Calendar next = (Calendar) soon.getImmediateAlarmTime().clone();
        next.add(Calendar.DATE, 1);
        // The coming occurrence is skipped, so the stored time is expected one day later.
        assertEquals(next.getTimeInMillis(), Database.getAlarm(soon.getId()).getImmediateAlarmTime().getTimeInMillis());
        assertEquals(1, reloads.size());
        assertEquals(AlarmService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Database.deleteAlarm(soon);
        // The broadcast is still expected after the alarm is deleted, giving a second reload.
        new NotifReciever().onReceive(app, new Intent(app, NotifReciever.class).putExtra("alarm", soon.getId()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("an alarm deleted since then has nothing to skip", 2, reloads.size());

        Alarm snooze = new Alarm(soon);
        snooze.setSnoozed(true);
        Database.saveSnooze(snooze);
        // With no alarm id in the intent, the stored snooze is expected to be cleared.
        new NotifReciever().onReceive(app, new Intent(app, NotifReciever.class));
        assertNull(Database.getSnooze());
    }

    @Test
    public void timeChangeRecomputesEachAlarmFromItsHour() {
        Alarm alarm = storeAlarmIn(3600);
        Alarm expected = new Alarm(app);
        // Built from the hour string alone, this gives the time a recompute should reach.
        expected.setAlarmTime(alarm.getAlarmTimeString());
        // Pushing the stored time 50 hours ahead makes a stale value easy to tell from a
        // recomputed one.
        alarm.getImmediateAlarmTime().add(Calendar.HOUR, 50);
        Database.updateAlarmTime(alarm);

        new TimeChangedReceiver().onReceive(app, new Intent(Intent.ACTION_TIMEZONE_CHANGED));

        // Dividing by 1000 compares whole seconds, ignoring milliseconds between the two
        // computations.
        assertEquals(expected.getImmediateAlarmTime().getTimeInMillis() / 1000,
                Database.getAlarm(alarm.getId()).getImmediateAlarmTime().getTimeInMillis() / 1000);
        assertEquals(AlarmService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
