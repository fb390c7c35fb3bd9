/*
 * Keeps the system alarm pointing at the next alarm to ring. Each start command cancels the
 * pending alert and prepare broadcasts, then loads the active alarms and snoozes from the
 * database. It picks the one whose immediate time is earliest and asks that alarm to schedule
 * itself. The database is opened on each lookup and deactivated when the service is destroyed, and
 * nothing binds to the service.
 */
package com.zalvavo.ringstop.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.zalvavo.ringstop.alert.AlarmAlertBroadcastReceiver;
import com.zalvavo.ringstop.alert.PrepareBroadcastReceiver;
import com.zalvavo.ringstop.database.Alarm;
import com.zalvavo.ringstop.database.Database;

import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class AlarmService extends Service {

    public AlarmService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Method to get the next alarm to be triggered
     *
     * @return The next active alarm, or null if there is none
     */
    private Alarm getNext() {
        // Orders alarms by immediate time, earliest first. A TreeSet treats equal keys as
        // duplicates, so of two active alarms due at the same millisecond only the first one added
        // is kept.
        Set<Alarm> alarmQueue = new TreeSet<>(new Comparator<Alarm>() {
            @Override
            public int compare(Alarm lhs, Alarm rhs) {
                long diff = (lhs.getImmediateAlarmTime().getTimeInMillis() - rhs.getImmediateAlarmTime().getTimeInMillis());
                // Returns the sign of the difference rather than casting it to int, because a gap
                // of more than about 24.8 days in milliseconds would overflow an int and flip the
                // order.
                return diff > 0 ? 1 : diff < 0 ? -1 : 0;
            }
        });

        Database.init(getApplicationContext());
        List<Alarm> alarms = Database.getAlarmsWithSnooze();
        for (Alarm alarm : alarms)
            if (alarm.getAlarmActive()) alarmQueue.add(alarm);

        return alarmQueue.iterator().hasNext() ? alarmQueue.iterator().next() : null;
    }

    @Override
    public void onDestroy() {
        Database.deactivate();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Context ctx = getApplicationContext();
        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(ALARM_SERVICE);
        try {
            // Both broadcasts are cancelled before scheduling, each in its own try, so a failure
            // on the first still lets the second be cleared.
            alarmManager.cancel(PendingIntent.getBroadcast(ctx, 0, new Intent(ctx, AlarmAlertBroadcastReceiver.class), 0));
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            alarmManager.cancel(PendingIntent.getBroadcast(ctx, 0, new Intent(ctx, PrepareBroadcastReceiver.class), 0));
        } catch (Exception e) {
            e.printStackTrace();
        }
        Alarm alarm = getNext();
        if (alarm != null)
            alarm.schedule(getApplicationContext());

        // Not sticky, so if the system kills the service it is not restarted until something
        // starts it again.
        return START_NOT_STICKY;
    }
}
