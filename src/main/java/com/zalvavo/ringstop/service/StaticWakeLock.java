package com.zalvavo.ringstop.service;

import android.content.Context;
import android.os.PowerManager;

/**
 * One wake lock shared by the receivers and the alert screen: taken before an alarm is shown or
 * prepared, it turns the screen on, and lockOff releases it.
 */
public class StaticWakeLock {

    private static PowerManager.WakeLock wakeLock;

    @SuppressWarnings("deprecation")
    public static void lockOn(Context context) {
        // A released lock is replaced, so each alarm takes a fresh one.
        if (wakeLock == null || !wakeLock.isHeld()) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP, "ringstop:alarm");
            // Not counted, so one lockOff releases it however many times it was taken.
            wakeLock.setReferenceCounted(false);
        }
        wakeLock.acquire();
    }

    public static void lockOff(Context context) {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
