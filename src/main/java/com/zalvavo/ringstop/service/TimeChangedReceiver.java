/*
 * On each broadcast, recomputes every stored alarm's time from its schedule hour and saves it,
 * then calls BaseActivity.recallAlarmService so scheduling starts from the updated times.
 */
package com.zalvavo.ringstop.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalvavo.ringstop.BaseActivity;
import com.zalvavo.ringstop.database.Alarm;
import com.zalvavo.ringstop.database.Database;

public class TimeChangedReceiver extends BroadcastReceiver {
    public TimeChangedReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Database.init(context);
        for (Alarm alarm : Database.getAlarms()) {
            alarm.setAlarmTime(alarm.getScheduleHour());
            Database.updateAlarmTime(alarm);
        }
        BaseActivity.recallAlarmService(context); // Recall next alarm
    }
}
