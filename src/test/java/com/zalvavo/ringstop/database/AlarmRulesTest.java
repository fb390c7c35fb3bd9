/*
 * Robolectric tests of Alarm's rules: how setNextAlarmTime picks the next repetition day, how
 * repeat days are added and removed, how they are summarised in locale week order, how the
 * time-left message is worded, and that Database keeps every field. Each test builds a fresh Alarm
 * on the Robolectric application, and restore resets shared static state after every test.
 */
package com.zalvavo.ringstop.database;

import android.app.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Locale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AlarmRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void restore() {
        // Runs after every test, so the database opened by databaseKeepsAnAlarmAndItsDays and the
        // locale switched to France in repeatDaysFollowTheLocaleWeek don't carry into later tests.
        Database.deactivate();
        Locale.setDefault(Locale.US);
    }

    /** A day of December 2026: the 16th is a Wednesday. */
    private static Calendar december(int day, int hour) {
        Calendar cal = Calendar.getInstance();
        // Clearing zeroes the seconds and milliseconds that getInstance took from the clock, so
        // two calendars built with the same day and hour compare equal.
        cal.clear();
        cal.set(2026, Calendar.DECEMBER, day, hour, 0);
        return cal;
    }

    @Test
    public void nextOccurrenceIsTheNextRepetitionDayAtOrAfterNow() {
        Alarm alarm = new Alarm(app);
        Calendar now = december(16, 8);
        Calendar future = december(16, 9);
        // The default alarm repeats every day, so a later time on the same day is kept, and true
        // is expected when the time stays as given.
        assertTrue(alarm.setNextAlarmTime(future, now));
        assertEquals(december(16, 9), alarm.getImmediateAlarmTime());

        alarm.setDays(new Alarm.Day[]{Alarm.Day.MONDAY});
        // Monday only, and 7:00 is already past at 8:00 on Wednesday 16, so the time steps through
        // 17 to 20 to Monday 21 at 7:00, with false returned for the move.
        assertFalse(alarm.setNextAlarmTime(december(16, 7), now));
        assertEquals(december(21, 7), alarm.getImmediateAlarmTime());

        alarm.setSnoozed(true);
        // A snoozed alarm is expected to keep a past time and not move it to a repetition day.
        assertTrue(alarm.setNextAlarmTime(december(16, 7), now));
        assertEquals("a snooze keeps its time", december(16, 7), alarm.getImmediateAlarmTime());
    }

    @Test
    public void timeSeveralDaysOldMovesToItsNextOccurrence() {
        Alarm alarm = new Alarm(app);
        // Three days old at 7:00 while now is the 16th at 8:00: 16 at 7:00 has also passed, so the
        // 17th at 7:00 is the first every-day occurrence not before now.
        alarm.setNextAlarmTime(december(13, 7), december(16, 8));
        assertEquals(december(17, 7), alarm.getImmediateAlarmTime());
    }

    @Test
    public void daysAreAddedOnceAndRemoved() {
        Alarm alarm = new Alarm(app);
        alarm.setDays(new Alarm.Day[]{Alarm.Day.MONDAY});
        // A second MONDAY is expected to be ignored, and the days to stay in the order they were
        // added.
        alarm.addDay(Alarm.Day.MONDAY);
        alarm.addDay(Alarm.Day.FRIDAY);
        assertArrayEquals(new Alarm.Day[]{Alarm.Day.MONDAY, Alarm.Day.FRIDAY}, alarm.getDays());
        alarm.removeDay(Alarm.Day.MONDAY);
        assertArrayEquals(new Alarm.Day[]{Alarm.Day.FRIDAY}, alarm.getDays());
    }

    @Test
    public void repeatDaysFollowTheLocaleWeek() {
        Alarm alarm = new Alarm(app);
        assertEquals("Every day", alarm.getRepeatDaysString(app));
        alarm.setDays(new Alarm.Day[]{Alarm.Day.MONDAY, Alarm.Day.SUNDAY});
        Locale.setDefault(Locale.US);
        // The US week starts on Sunday, so Sunday is listed first; the French week starts on
        // Monday.
        assertEquals("Sun,Mon", alarm.getRepeatDaysString(app));
        Locale.setDefault(Locale.FRANCE);
        assertEquals("Mon,Sun", alarm.getRepeatDaysString(app));
    }

    @Test
    public void timeLeftMessageNamesEachUnit() {
        Alarm alarm = new Alarm(app);
        Calendar time = Calendar.getInstance();
        // 3903 seconds is 1 hour, 5 minutes and 3 seconds; the extra 500 ms keeps the remainder at
        // 3 seconds while the message is built a few milliseconds later.
        time.add(Calendar.MILLISECOND, (3600 + 5 * 60 + 3) * 1000 + 500);
        alarm.setAlarmTime(time);
        assertEquals("Alarm will sound in 1 hour, 5 minutes and 3 seconds",
                alarm.getTimeUntilNextAlarmMessage(app));

        // The test expects changes to time to show in the message without another setAlarmTime
        // call; two hours back leaves a time about 55 minutes past, which reads as 0 seconds
        // rather than a negative count.
        time.add(Calendar.HOUR, -2);
        assertEquals("Alarm will sound in 0 seconds", alarm.getTimeUntilNextAlarmMessage(app));
        // Adding two days makes 48 h − 2 h + 1 h 5 min 3 s = 47 h 5 min 3 s, so 1 day and 23
        // hours.
        time.add(Calendar.DATE, 2);
        assertEquals("Alarm will sound in 1 day, 23 hours, 5 minutes and 3 seconds",
                alarm.getTimeUntilNextAlarmMessage(app));
    }

    @Test
    public void databaseKeepsAnAlarmAndItsDays() {
        Database.init(app);
        Alarm alarm = new Alarm(app);
        // The hour is written unpadded here and expected back as "06:30".
        alarm.setAlarmTime("6:30");
        alarm.setDays(new Alarm.Day[]{Alarm.Day.TUESDAY, Alarm.Day.FRIDAY});
        alarm.setAlarmTonePath("/music/song.mp3");
        alarm.setAlarmName("Gym");
        alarm.setVibrate(true);
        alarm.setAlarmWifi(false);
        alarm.setAlarmFadeIn(false);
        alarm.setAlarmActive(false);
        // createAlarm returns a long id, narrowed for getAlarm.
        int id = (int) Database.createAlarm(alarm);

        Alarm read = Database.getAlarm(id);
        assertEquals("06:30", read.getScheduleHour());
        assertEquals(alarm.getImmediateAlarmTime().getTimeInMillis(), read.getImmediateAlarmTime().getTimeInMillis());
        assertArrayEquals(alarm.getDays(), read.getDays());
        assertEquals("/music/song.mp3", read.getAlarmTonePath());
        assertEquals("Gym", read.getAlarmName());
        assertTrue(read.getVibrate());
        assertFalse(read.getAlarmWifi());
        assertFalse(read.getAlarmFadeIn());
        assertFalse(read.getAlarmActive());
        // Only the one alarm just created is expected in the database.
        assertEquals(1, Database.getAlarms().size());
    }
}
