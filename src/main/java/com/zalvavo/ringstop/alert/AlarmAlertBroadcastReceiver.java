/*
 * Starts the alarm alert screen when a scheduled broadcast arrives. onReceive reads the alarm id
 * extra (0 when missing), loads the matching alarm or snooze, and ignores ids that are no longer
 * stored. launchAlarmActivity, which can also be called directly, clears the alarm notification,
 * takes the wake lock and starts AlarmAlertActivity with the whole alarm serialized as the "alarm"
 * extra.
 */
package com.zalvavo.ringstop.alert;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalvavo.ringstop.database.Alarm;
import com.zalvavo.ringstop.database.Database;
import com.zalvavo.ringstop.service.StaticWakeLock;

public class AlarmAlertBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        int alarmID = intent.getIntExtra("alarm", 0);
        Database.init(context);
        Alarm alarm = Database.getAlarmOrSnooze(alarmID);

        if (alarm != null) {
            launchAlarmActivity(context, alarm);
        }
    }

    public static void launchAlarmActivity(Context context, Alarm alarm) {
        ((NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE)).cancel(Alarm.NOTIF_ID);


        // Held until AlarmAlertActivity.onPause releases it or its minute ends, keeping the device
        // awake while the alert starts.
        StaticWakeLock.lockOn(context);
        Intent alarmAlertActivityIntent = new Intent(context,
                AlarmAlertActivity.class);


        alarmAlertActivityIntent.putExtra("alarm", alarm);

        // NEW_TASK is required to start an activity from a receiver context. CLEAR_TOP clears
        // anything above an existing alert instance in that task.
        alarmAlertActivityIntent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(alarmAlertActivityIntent);
    }
}
