package com.zalvavo.ringstop.service;

import android.content.Context;
import android.os.PowerManager;

/**
 * One wake lock shared by the receivers and the alert screen: taken before an alarm is shown or
 * prepared, it turns the screen on. lockOff releases it, or it ends by itself after a minute.
 */
public class StaticWakeLock {

    private static final long TIMEOUT = 60 * 1000;

    private static PowerManager.WakeLock wakeLock;

    @SuppressWarnings("deprecation")
    public static void lockOn(Context context) {
        // A released or timed-out lock is replaced, so each alarm takes a fresh one.
        if (wakeLock == null || !wakeLock.isHeld()) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP, "ringstop:alarm");
            // Not counted, so one lockOff releases it however many times it was taken.
            wakeLock.setReferenceCounted(false);
        }
        wakeLock.acquire(TIMEOUT);
    }

    public static void lockOff(Context context) {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
