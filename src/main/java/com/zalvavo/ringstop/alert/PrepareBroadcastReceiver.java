/*
 * Takes the wake lock, then passes the received broadcast's extras unchanged to
 * PrepareAlarmService, so the device stays awake while the service starts.
 */
package com.zalvavo.ringstop.alert;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalvavo.ringstop.service.PrepareAlarmService;
import com.zalvavo.ringstop.service.StaticWakeLock;

public class PrepareBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        StaticWakeLock.lockOn(context);

        Intent serviceIntent = new Intent(context,
                PrepareAlarmService.class);
        // Extras are copied as a whole, so the service reads the same keys the sender set.
        serviceIntent.putExtras(intent);
        context.startService(serviceIntent);
    }
}
