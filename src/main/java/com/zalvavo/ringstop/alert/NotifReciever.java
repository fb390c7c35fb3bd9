/*
 * Skips the next occurrence of an alarm, or drops the pending snooze, when its broadcast arrives.
 * An id of 0 removes the snooze; any other id advances the stored alarm past its immediate
 * occurrence. Both cases then send a local DELETE_SNOOZE broadcast to the alarm list and
 * reschedule through recallAlarmService.
 */
package com.zalvavo.ringstop.alert;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.zalvavo.ringstop.AlarmActivity;
import com.zalvavo.ringstop.BaseActivity;
import com.zalvavo.ringstop.database.Alarm;
import com.zalvavo.ringstop.database.Database;

import java.util.Calendar;

public class NotifReciever extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Database.init(context);
        int alarmID = intent.getIntExtra("alarm", 0);
        if (alarmID == 0) {
            Database.removeSnooze();
        } else {
            // Move the alarm past its immediate occurrence. An alarm deleted since the
            // notification was posted has nothing left to skip.
            Alarm alarm = Database.getAlarm(alarmID);
            if (alarm != null) {
                // setNextAlarmTime receives the immediate occurrence and a point 100 seconds after
                // it; an occurrence at 07:00:00 is paired with 07:01:40.
                Calendar now = alarm.getImmediateAlarmTime();
                Calendar later = (Calendar) now.clone();
                later.add(Calendar.SECOND, 100);
                alarm.setNextAlarmTime(now, later);

                Database.updateAlarmTime(alarm);
            }
        }

        Intent delSnoozeIntent = new Intent(AlarmActivity.AlarmsManagerFragment.DELETE_SNOOZE);
        LocalBroadcastManager.getInstance(context).sendBroadcast(delSnoozeIntent);
        BaseActivity.recallAlarmService(context);
    }
}
