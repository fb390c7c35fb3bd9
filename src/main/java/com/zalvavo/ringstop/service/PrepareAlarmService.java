/*
 * Runs shortly before an alarm. It reloads the alarm or snooze whose id came with the start intent
 * and calls BaseActivity.recallAlarmService. When the alarm is due within ALARM_DELAY, it shows an
 * ongoing status notification and may turn on Wi-Fi, and it stops itself after each start. The
 * static helpers create the notification channel and a channel-aware builder.
 */
package com.zalvavo.ringstop.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.zalvavo.ringstop.AlarmActivity;
import com.zalvavo.ringstop.BaseActivity;
import com.zalvavo.ringstop.R;
import com.zalvavo.ringstop.alert.NotifReciever;
import com.zalvavo.ringstop.database.Alarm;
import com.zalvavo.ringstop.database.Database;

// Service preparing the device shortly before an alarm rings
public class PrepareAlarmService extends Service {

    /**
     * One minute in milliseconds; the notification and Wi-Fi steps run only when the alarm is less
     * than this far away.
     */
    public static final long ALARM_DELAY = 60000;

    private static final String CHANNEL_ID = "shutupalarm_channel";
    public static final String CHANNEL_NAME = "ShutUp Alarm Channel";
    public static final String CHANNEL_DESC = "Channel to display alarm status";

    /**
     * Static, so a restart that delivers a null intent reuses the last alarm id; 0 is used when
     * the extra is missing.
     */
    private static int alarmID;

    public PrepareAlarmService() {
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null)
            alarmID = intent.getIntExtra("alarm", 0);
        Database.init(this);
        Alarm alarm = Database.getAlarmOrSnooze(alarmID);
        BaseActivity.recallAlarmService(this); // Recall next alarm
        if (alarm != null) {
            long scheduledTime = alarm.getImmediateAlarmTime().getTimeInMillis();
            // For example, an alarm due 45000 ms from now passes and one due 90000 ms away does
            // nothing here; an alarm already past gives a negative gap and also passes.
            if (scheduledTime - System.currentTimeMillis() < ALARM_DELAY) {
                showNotification(alarm);
                enableInternet(alarm);
            }

        }
        // The work is done synchronously, so the service stops itself right after each start.
        this.stopSelf();
        return START_NOT_STICKY;
    }

    private void showNotification(Alarm alarm) {
        // Notification intent
        Intent deleteIntent = new Intent(this, NotifReciever.class);
        deleteIntent.putExtra("alarm", alarm.getId());
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending broadcast and replaces its
        // alarm extra with the current id, so the delete action targets the alarm now shown.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Notification builder
        Notification.Builder builder = createNotificationBuilder(this)
                .setContentTitle(getResources().getString(R.string.next_alarm))
                .setContentText(alarm.getAlarmTimeString())
                .setOngoing(true)
                .setWhen(0);
        // Set icons
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.drawable.ic_notif);
            builder.setColor(getResources().getColor(android.R.color.holo_red_dark));
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);
            builder.addAction(R.drawable.ic_cancel_black_24dp, getString(R.string.delete), pendingIntent);
        } else builder.setSmallIcon(R.drawable.ic_launcher);
        // Set intent
        Intent notificationIntent = new Intent(this, AlarmActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent);
        // Show notification
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Created just before posting because on Android 8 and later a notification whose channel
        // does not exist is not shown.
        createNotificationChannel(notificationManager);
        // Fixed id, so each new notification replaces the previous one.
        notificationManager.notify(Alarm.NOTIF_ID, builder.build());
    }

    // Method to enable WiFi
    private void enableInternet(Alarm alarm) {
        if (alarm.getAlarmWifi()) {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            try {
                // A failure to switch Wi-Fi on is only logged, so the notification already shown
                // is unaffected.
                wifiManager.setWifiEnabled(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Registering the same channel id again does not add a second channel, so calling this before
     * every notification is harmless.
     */
    public static void createNotificationChannel(NotificationManager notificationManager) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance);
            mChannel.setDescription(CHANNEL_DESC);
            notificationManager.createNotificationChannel(mChannel);
        }
    }

    public static Notification.Builder createNotificationBuilder(Context context) {
        // Channels do not exist below Android 8, so the plain constructor is used there.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? new Notification.Builder(context, CHANNEL_ID) : new Notification.Builder(context);
    }
}
