package com.zalvavo.ringstop.database;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;

import com.zalvavo.ringstop.AlarmActivity;
import com.zalvavo.ringstop.R;
import com.zalvavo.ringstop.alert.AlarmAlertBroadcastReceiver;
import com.zalvavo.ringstop.alert.NotifReciever;
import com.zalvavo.ringstop.alert.PrepareBroadcastReceiver;
import com.zalvavo.ringstop.service.PrepareAlarmService;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * The class defines the alarm object and all its mutators and getters
 */
public class Alarm implements Serializable {
    public static final int DELETE_ALARM = 0;
    public static final int NOTIF_ID = 1;
    private static final long serialVersionUID = 8699489847426803789L;
    private static final int NB_DAYS = Day.values().length;
    private int id;
    private Boolean snoozed = false;
    private Boolean alarmActive = true;
    private Calendar alarmTime = Calendar.getInstance();
    /**
     * Defaults to every day of the week.
     */
    private Day[] days = {Day.SUNDAY, Day.MONDAY, Day.TUESDAY, Day.WEDNESDAY,
            Day.THURSDAY, Day.FRIDAY, Day.SATURDAY};
    private String scheduleHour;
    private String alarmTonePath = RingtoneManager.getDefaultUri(
            RingtoneManager.TYPE_ALARM).toString();
    private Boolean vibrate = false;
    private Boolean wifi = true;
    private Boolean fadeIn = true;
    private String alarmName;

    /**
     * Copy constructor to create a new instance of Alarm with the setting of another alarm
     *
     * @param copy the alarm to be copied
     */
    public Alarm(Alarm copy) {
        this.id = copy.id;
        this.snoozed = copy.snoozed;
        this.alarmActive = copy.alarmActive;
        // The Calendar and the days array are shared with the source, not cloned, so rolling one
        // alarm's time forward also moves the copy's. scheduleHour is not carried over.
        this.alarmTime = copy.alarmTime;
        this.days = copy.days;
        this.alarmTonePath = copy.alarmTonePath;
        this.vibrate = copy.vibrate;
        this.alarmName = copy.alarmName;
        this.wifi = copy.wifi;
        this.fadeIn = copy.fadeIn;
    }

    /**
     * Constructor
     *
     * @param context, used to access the label of the alarm
     */
    public Alarm(Context context) {
        alarmName = context.getResources().getString(R.string.alarm_clock);
    }

    /**
     * Get the activation state of the alarm
     *
     * @return true if the alarm is active, false otherwise
     */
    public Boolean getAlarmActive() {
        return alarmActive;
    }

    /**
     * Set the activation state of the alarm
     *
     * @param active : the new state
     */
    public void setAlarmActive(Boolean active) {
        alarmActive = active;
    }

    /**
     * Get the snoozed state of the alarm
     *
     * @return true if the alarm is snoozed, false otherwise
     */
    public Boolean isSnoozed() {
        return snoozed;
    }

    /**
     * Set the snoozed state of the alarm
     *
     * @param snoozed : the new state
     */
    public void setSnoozed(Boolean snoozed) {
        this.snoozed = snoozed;
    }

    /**
     * Update the alarmTime according to the current day
     *
     * @return the next alarm time after the current
     */
    public Calendar nextAlarmTime() {
        setNextAlarmTime(alarmTime, Calendar.getInstance());
        return alarmTime;
    }

    /**
     * Setter of the schedule hour for the alarm
     *
     * @param scheduleHour, the schedule hour
     */
    public void setScheduleHour(String scheduleHour) {
        this.scheduleHour = scheduleHour;
    }

    /**
     * Getter of the schedule hour
     *
     * @return the schedule hour
     */
    public String getScheduleHour() {
        return scheduleHour;
    }

    /**
     * Rolls cal forward to the next repetition day at or after now, and stores that same Calendar
     * object as alarmTime. A snoozed alarm keeps its exact time. Returns false only when cal had
     * to be moved past today.
     */
    public boolean setNextAlarmTime(Calendar cal, Calendar now) {
        boolean res = true;
        if (!snoozed) {
            // Whole days are added until the time is no longer past, so a time several days
            // old (the phone was off) also reaches today or later.
            while (cal.before(now)) {
                cal.add(Calendar.DATE, 1);
                res = false;
            }
            // Requires at least one day in days; with an empty array no day ever matches and
            // this loop never ends. Calendar.DAY_OF_WEEK runs from SUNDAY = 1 to SATURDAY = 7,
            // so subtracting 1 gives the Day ordinal.
            while (!Arrays.asList(getDays()).contains(Day.values()[cal.get(Calendar.DAY_OF_WEEK) - 1])) {
                // Advance one day at a time until a day of repetition is reached
                cal.add(Calendar.DATE, 1);
            }
        }
        alarmTime = cal;
        return res;
    }

    /**
     * Get the next alarm time, without extra computing to include the days of repetition
     *
     * @return the alarm time exactly as saved by the user
     */
    public Calendar getImmediateAlarmTime() {
        return alarmTime;
    }

    /**
     * Get the alarm hour as a string with the 24 hour format
     *
     * @return the string of the alarm's time
     */
    public String getAlarmTimeString() {
        String time = "";
        // Zero-pads both fields, so 7:05 is rendered as "07:05".
        if (alarmTime.get(Calendar.HOUR_OF_DAY) <= 9) {
            time += "0";
        }
        time += String.valueOf(alarmTime.get(Calendar.HOUR_OF_DAY));
        time += ":";
        if (alarmTime.get(Calendar.MINUTE) <= 9) {
            time += "0";
        }
        time += String.valueOf(alarmTime.get(Calendar.MINUTE));
        return time;
    }

    /**
     * Set the time of the alarm from a calendar object
     *
     * @param alarmTime the calendar object from which the time is extracted
     */
    public void setAlarmTime(Calendar alarmTime) {
        this.alarmTime = alarmTime;
    }

    /**
     * Set the time of the alarm from a string representing the time
     *
     * @param alarmTime the string of the time to set, in the 24 hour format
     */
    public void setAlarmTime(String alarmTime) {
        // Expects "H:mm" or "HH:mm". A string without ':' throws ArrayIndexOutOfBoundsException
        // and non-digits throw NumberFormatException. Seconds are zeroed, milliseconds are kept
        // from the current time.
        String[] timePieces = alarmTime.split(":");
        Calendar newAlarmTime = Calendar.getInstance();
        newAlarmTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timePieces[0]));
        newAlarmTime.set(Calendar.MINUTE, Integer.parseInt(timePieces[1]));
        newAlarmTime.set(Calendar.SECOND, 0);
        setAlarmTime(newAlarmTime);
        // Rolls a time already past today forward, e.g. "06:30" set at 08:00 becomes 06:30 on the
        // next repetition day from tomorrow.
        nextAlarmTime();
    }

    /**
     * Get the days of repetition of the alarm
     *
     * @return an array containing the days of repetition
     */
    public Day[] getDays() {
        return days;
    }

    /**
     * Set the days of repetition of the alarm
     *
     * @param days the array of days of repetition
     */
    public void setDays(Day[] days) {
        this.days = days;
    }

    /**
     * Add a day to the days of repetition of the alarm
     *
     * @param day, the day to be added
     */
    public void addDay(Day day) {
        boolean daysContainsDay = false;
        for (Day i : getDays()) {
            if (i.equals(day)) {
                daysContainsDay = true;
            }
        }
        // Skipping days already present keeps the array free of duplicates.
        if (!daysContainsDay) {
            /* The method copies the current days of repetition into a list and adds the new day,
			 * finally by calling setDays() the array in the object is updated
			 */
            List<Day> result = new LinkedList<>();
            for (Day i : getDays()) {
                result.add(i);
            }
            result.add(day);
            setDays(result.toArray(new Day[result.size()]));
        }
    }

    /**
     * Remove a day from the days of repetition of the alarm
     *
     * @param day, the day to be removed
     */
    public void removeDay(Day day) {
        // The same method as for addDay() is applied
        List<Day> result = new LinkedList<>();
        // Removing an absent day still replaces the array. Removing the last one leaves it empty.
        for (Day i : getDays()) {
            if (!i.equals(day)) {
                result.add(i);
            }
        }
        setDays(result.toArray(new Day[result.size()]));
    }

    /**
     * Get the path to the alarm tone
     *
     * @return the path to the alarm tone
     */
    public String getAlarmTonePath() {
        return alarmTonePath;
    }

    /**
     * Set the path to the alarm tone
     *
     * @param alarmTonePath, the path to the alarm tone
     */
    public void setAlarmTonePath(String alarmTonePath) {
        this.alarmTonePath = alarmTonePath;
    }

    /**
     * Get the vibrate state
     *
     * @return the vibrate state
     */
    public Boolean getVibrate() {
        return vibrate;
    }

    /**
     * Set the vibrate state
     *
     * @param vibrate, true for vibrating, false otherwise
     */
    public void setVibrate(Boolean vibrate) {
        this.vibrate = vibrate;
    }

    /**
     * Get the alarmWifi state
     *
     * @return the alarmWifi state
     */
    public Boolean getAlarmWifi() {
        return wifi;
    }

    /**
     * Set the alarmWifi state
     *
     * @param wifi, true for enabling wifi, false otherwise
     */
    public void setAlarmWifi(Boolean wifi) {
        this.wifi = wifi;
    }

    /**
     * Get the alarmFadeIn state
     *
     * @return the alarmFadeIn state
     */
    public Boolean getAlarmFadeIn() {
        return fadeIn;
    }

    /**
     * Set the alarmFadeIn state
     *
     * @param fadeIn, true for fading in, false otherwise
     */
    public void setAlarmFadeIn(Boolean fadeIn) {
        this.fadeIn = fadeIn;
    }

    /**
     * Get the alarm label
     *
     * @return the alarm's label
     */
    public String getAlarmName() {
        return alarmName;
    }

    /**
     * Set the alarm label
     *
     * @param alarmName: the label
     */
    public void setAlarmName(String alarmName) {
        this.alarmName = alarmName;
    }

    /**
     * Get the id of the alarm
     *
     * @return the id
     */
    public int getId() {
        return id;
    }

    /**
     * Set the id of the alarm
     *
     * @param id, the id to be set
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * Get the list of the days of repetition as a string
     *
     * @param context : to be able get the string of the days and the every day string
     * @return the days of repetition list
     */
    public String getRepeatDaysString(final Context context) {
        StringBuilder daysStringBuilder = new StringBuilder();
        // Relies on days holding no duplicates, which addDay ensures, so seven entries means every
        // weekday.
        if (getDays().length == NB_DAYS) {
            daysStringBuilder.append(context.getString(R.string.every_day));
        } else {
            /*
             * The days are sorted according to the first day of the week of the system
             * On systems where the week starts on Sunday, the firstDayOfWeek is Calendar.SUNDAY
             * which is = 1 (mod 7),
             * while the system where the week starts on monday would have Calendar.MONDAY which
             * is 2 (mod 7)
             */
            final int firstDayOFWeek = NB_DAYS - (Calendar.getInstance(Locale.getDefault())
                    .getFirstDayOfWeek() - 1);
            final Day[] days = getDays();
            // This sorts the alarm's own days array in place, so the stored order changes as a
            // side effect.
            Arrays.sort(days, new Comparator<Day>() {
                @Override
                public int compare(Day lhs, Day rhs) {
                    return ((lhs.ordinal() + firstDayOFWeek) % NB_DAYS -
                            (rhs.ordinal() + firstDayOFWeek) % NB_DAYS);
                }
            });

            for (Day i : days) {
                // Each localized week day name must be at least three characters long, or
                // substring throws.
                daysStringBuilder.append(i.toString(context).substring(0, 3));
                daysStringBuilder.append(',');
            }
            // Drops the trailing comma. With an empty days array the builder is empty and this
            // throws.
            daysStringBuilder.setLength(daysStringBuilder.length() - 1);
        }
        return daysStringBuilder.toString();
    }

    /**
     * Create the snooze event notification
     */
    private void showSnoozeNotif(Context context) {
        Intent deleteIntent = new Intent();
        deleteIntent.setClass(context, NotifReciever.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every snooze
        // notification.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, deleteIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = PrepareAlarmService.
                createNotificationBuilder(context)
                .setContentTitle(alarmName)
                .setContentText(context.getResources().getString(R.string.snooze_description,
                        getAlarmTimeString()))
                .setWhen(0)
                .setOngoing(true);
        // Color, lock-screen visibility and the delete action are applied only from API 21. Older
        // versions get the launcher icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.drawable.ic_notif);
            builder.setColor(context.getResources().getColor(android.R.color.holo_red_dark));
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);
            builder.addAction(R.drawable.ic_cancel_black_24dp,
                    context.getString(R.string.delete), pendingIntent);
        } else {
            builder.setSmallIcon(R.drawable.ic_launcher);
        }
        Intent notificationIntent = new Intent(context, AlarmActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent);
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        PrepareAlarmService.createNotificationChannel(notificationManager);
        // The fixed NOTIF_ID makes each snooze replace the previous notification instead of
        // stacking.
        notificationManager.notify(NOTIF_ID,
                builder.build());
    }

    /**
     * Schedule the actual task for the alarm
     */
    private void schedule(Context context, long scheduleTime,
                          @SuppressWarnings("SameParameterValue")
                          Class<? extends BroadcastReceiver> receiver) {
        // A time already passed is delivered at once by broadcast instead of going through
        // AlarmManager.
        if (scheduleTime < System.currentTimeMillis()) {
            Intent serviceIntent = new Intent(context, receiver);
            serviceIntent.putExtra("alarm", id);
            context.sendBroadcast(serviceIntent);
        } else {
            Intent myIntent = new Intent(context, receiver);
            myIntent.putExtra("alarm", id);
            // Intents for the same receiver differ only in extras, which PendingIntent matching
            // ignores, so this replaces any earlier pending alarm for that receiver whatever its
            // id.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                    myIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager alarmManager = (AlarmManager)
                    context.getSystemService(Context.ALARM_SERVICE);

            /*
             * setAlarmClock() is used from api 21 on, setExact() from api 19 on
             * and set() on older apis
             */
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The same PendingIntent serves as both the fire action and the alarm-clock show
                // intent.
                alarmManager.setAlarmClock(
                        new AlarmManager.AlarmClockInfo(scheduleTime, pendingIntent),
                        pendingIntent);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, scheduleTime, pendingIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP,
                        scheduleTime, pendingIntent);
            }
        }
    }

    /**
     * Schedule the alarm; when not snoozed and more than a minute remains,
     * the prepare receiver is scheduled one minute before the alarm time
     */
    public void schedule(final Context context) {
        // Scheduling always marks the alarm active, even if it was inactive before.
        setAlarmActive(true);
        long scheduleTime = getImmediateAlarmTime().getTimeInMillis();
        if (snoozed) {
            showSnoozeNotif(context);
            schedule(context, scheduleTime, AlarmAlertBroadcastReceiver.class);
        } else {
            // Fires the prepare receiver ALARM_DELAY (one minute) early. When less than that
            // remains, the alert receiver is scheduled directly.
            long dateDiff = scheduleTime - PrepareAlarmService.ALARM_DELAY;
            if (dateDiff > System.currentTimeMillis()) {
                schedule(context, dateDiff, PrepareBroadcastReceiver.class);
            } else {
                schedule(context, scheduleTime, AlarmAlertBroadcastReceiver.class);
            }
        }
    }

    /**
     * @param context : to get the string from the strings.xml file.
     * @return a string which contains the time remaining until the alarm goes off
     */
    public String getTimeUntilNextAlarmMessage(Context context) {
        // A time already passed is shown as zero rather than as negative values.
        long timeDifference = getImmediateAlarmTime().getTimeInMillis() - System.currentTimeMillis();
        if (timeDifference < 0) {
            timeDifference = 0;
        }
        // Example: 90061000 ms splits into 1 day, 1 hour, 1 minute and 1 second.
        int days = (int) (timeDifference / (24 * 60 * 60 * 1000));
        int hours = (int) (timeDifference / (60 * 60 * 1000) - days * 24);
        int minutes = (int) (timeDifference / (60 * 1000) - days * 24 * 60 - hours * 60);
        int seconds = (int) (timeDifference / 1000 - days * 24 * 60 * 60 - hours * 60 * 60
                - minutes * 60);
        String alert = context.getString(R.string.alarm_will_sound);
        alert += " ";
        String comma = context.getString(R.string.comma);
        String and = context.getString(R.string.and);
        boolean isText = false;
        if (days > 0) {
            alert += context.getResources().getQuantityString(R.plurals.ddays, days, days);
            alert += comma;
            isText = true;
        }
        // Once a larger unit is shown, every smaller one follows even when zero, e.g. "1 day, 0
        // hours, 5 minutes and 0 seconds". Seconds are always shown.
        if (isText || hours > 0) {
            alert += context.getResources().getQuantityString(R.plurals.hhours, hours, hours);
            alert += comma;
            isText = true;
        }
        if (isText || minutes > 0) {
            alert += context.getResources().getQuantityString(R.plurals.mminutes, minutes, minutes);
            alert += and;
        }
        alert += context.getResources().getQuantityString(R.plurals.sseconds, seconds, seconds);
        return alert;
    }

    public enum Day {
        SUNDAY, MONDAY, TUESDAY, WEDNESDAY,
        THURSDAY, FRIDAY, SATURDAY;

        public String toString(Context ctx) {
            // R.array.week_days must list days in enum order, starting with Sunday.
            return ctx.getResources().getStringArray(R.array.week_days)[ordinal()];
        }
    }
}
