/*
 * Stores alarms, voice commands and one pending snooze in a local SQLite database through static
 * helpers that share one open-helper instance. init must run first to create the helper and record
 * the context. getDatabase then lazily opens one writable connection, which every read and write
 * reuses until deactivate closes it and forgets both. Alarm rows keep their repeat days as a
 * Java-serialized array in a blob and are rebuilt into Alarm objects on read, and the stored
 * next-fire time is written back when setNextAlarmTime returns false. The snooze table is cleared
 * before each insert and is returned as an Alarm with id -1, so callers can handle it like any
 * alarm.
 */
package com.zalvavo.ringstop.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalvavo.ringstop.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Database extends SQLiteOpenHelper {
    /**
     * Set by both init and the constructor; it is used to build every Alarm read back and to load
     * the seed phrases in onCreate.
     */
    private static Context context;

    /**
     * Both fields stay null until init and getDatabase run; calling getDatabase before init throws
     * a NullPointerException because instance is dereferenced.
     */
    static Database instance = null;
    static SQLiteDatabase database = null;

    static final String DATABASE_NAME = "DB";
    static final int DATABASE_VERSION = 1;

    public static final String ALARM_TABLE = "alarm";
    public static final String COLUMN_ALARM_ID = "_id";
    public static final String COLUMN_ALARM_ACTIVE = "alarm_active";
    public static final String COLUMN_ALARM_TIME = "alarm_time";
    public static final String COLUMN_ALARM_NEXT = "alarm_next";
    public static final String COLUMN_ALARM_DAYS = "alarm_days";
    public static final String COLUMN_ALARM_TONE = "alarm_tone";
    public static final String COLUMN_ALARM_VIBRATE = "alarm_vibrate";
    public static final String COLUMN_ALARM_NAME = "alarm_name";
    public static final String COLUMN_ALARM_WIFI = "alarm_wifi";
    public static final String COLUMN_ALARM_FADEIN = "alarm_fadein";

    public static final String COMMAND_TABLE = "command";
    public static final String COLUMN_COMMAND_ID = "_id";
    public static final String COLUMN_COMMAND_ACTIVE = "command_active";
    public static final String COLUMN_COMMAND_PHRASE = "command_phrase";
    public static final String COLUMN_COMMAND_EFFECT = "command_effect";
    public static final String COLUMN_COMMAND_DELAY = "command_delay";

    public static final String SNOOZE_TABLE = "snooze";
    /**
     * The snooze columns reuse the alarm column strings, but the snooze table has no _id column,
     * so a snooze row cannot be addressed by id.
     */
    public static final String COLUMN_SNOOZE_TIME = "alarm_time";
    public static final String COLUMN_SNOOZE_TONE = "alarm_tone";
    public static final String COLUMN_SNOOZE_VIBRATE = "alarm_vibrate";
    public static final String COLUMN_SNOOZE_NAME = "alarm_name";
    public static final String COLUMN_SNOOZE_FADEIN = "alarm_fadein";
    /**
     * Grace period used by removeTime: anything due more than 100 seconds ago counts as missed.
     */
    public static final int SECONDS_BEFORE_MISSED = 100;

    /**
     * Only the first call takes effect; later calls, even with another context, are ignored until
     * deactivate resets instance to null.
     */
    public static void init(Context context) {
        if (instance == null) {
            Database.context = context;
            instance = new Database(context);
        }
    }

    public static SQLiteDatabase getDatabase() {
        if (database == null) {
            database = instance.getWritableDatabase();
        }
        return database;
    }

    /**
     * Clearing both fields lets a later init and getDatabase build a fresh helper and connection
     * instead of reusing a closed one.
     */
    public static void deactivate() {
        if (database != null && database.isOpen()) {
            database.close();
        }

        database = null;
        instance = null;
    }

    /**
     * Returns the new row id, or -1 if SQLiteDatabase.insert fails. If serializing the days
     * throws, the days column is left out, and because that column is NOT NULL without a default
     * the insert fails.
     */
    public static long createAlarm(Alarm alarm) {
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_ALARM_ACTIVE, alarm.getAlarmActive());
        cv.put(COLUMN_ALARM_TIME, alarm.getAlarmTimeString());
        // The next fire time is stored as epoch milliseconds, so getAlarm can rebuild it with
        // Calendar.setTimeInMillis.
        cv.put(COLUMN_ALARM_NEXT, alarm.getImmediateAlarmTime().getTimeInMillis());
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(alarm.getDays());
            byte[] buff = bos.toByteArray();
            cv.put(COLUMN_ALARM_DAYS, buff);
        } catch (Exception e) { e.printStackTrace(); }

        cv.put(COLUMN_ALARM_TONE, alarm.getAlarmTonePath());
        cv.put(COLUMN_ALARM_VIBRATE, alarm.getVibrate());
        cv.put(COLUMN_ALARM_NAME, alarm.getAlarmName());
        cv.put(COLUMN_ALARM_WIFI, alarm.getAlarmWifi());
        cv.put(COLUMN_ALARM_FADEIN, alarm.getAlarmFadeIn());

        return getDatabase().insert(ALARM_TABLE, null, cv);
    }

    /**
     * The public form uses the shared connection. The private form takes the database explicitly
     * so onCreate can seed rows into the database it is handed, since getDatabase cannot be used
     * while that database is still being created.
     */
    public static long createCommand(Command command) {
        return Database.createCommand(Database.getDatabase(), command);
    }

    private static long createCommand(SQLiteDatabase db, Command command) {
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_COMMAND_ACTIVE, command.isActive());
        cv.put(COLUMN_COMMAND_PHRASE, command.getPhrase());
        // The effect is stored as its integer code and turned back into an enum by
        // Command.Effect.fromInt in getCommands.
        cv.put(COLUMN_COMMAND_EFFECT, command.getEffect().toInt());
        cv.put(COLUMN_COMMAND_DELAY, command.getDelay());

        return db.insert(COMMAND_TABLE, null, cv);
    }

    /**
     * Returns how many rows changed, which is 0 when no row has the alarm's id. If serializing the
     * days fails, the days column is simply not updated and keeps its old blob.
     */
    public static int updateAlarm(Alarm alarm) {
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_ALARM_ACTIVE, alarm.getAlarmActive());
        cv.put(COLUMN_ALARM_TIME, alarm.getAlarmTimeString());
        cv.put(COLUMN_ALARM_NEXT, alarm.getImmediateAlarmTime().getTimeInMillis());
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(alarm.getDays());
            byte[] buff = bos.toByteArray();
            cv.put(COLUMN_ALARM_DAYS, buff);
        } catch (Exception e) { }

        cv.put(COLUMN_ALARM_TONE, alarm.getAlarmTonePath());
        cv.put(COLUMN_ALARM_VIBRATE, alarm.getVibrate());
        cv.put(COLUMN_ALARM_NAME, alarm.getAlarmName());
        cv.put(COLUMN_ALARM_WIFI, alarm.getAlarmWifi());
        cv.put(COLUMN_ALARM_FADEIN, alarm.getAlarmFadeIn());

        return getDatabase().update(ALARM_TABLE, cv, COLUMN_ALARM_ID + "=" + alarm.getId(), null);
    }

    /**
     * Rewrites only the next-fire column; setAlarmTime uses it to store a new time without
     * touching the other settings.
     */
    public static int updateAlarmTime(Alarm alarm) {
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_ALARM_NEXT, alarm.getImmediateAlarmTime().getTimeInMillis());

        return getDatabase().update(ALARM_TABLE, cv, COLUMN_ALARM_ID + "=" + alarm.getId(), null);
    }

    public static int updateCommand(Command command) {
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_COMMAND_ACTIVE, command.isActive());
        cv.put(COLUMN_COMMAND_PHRASE, command.getPhrase());
        cv.put(COLUMN_COMMAND_EFFECT, command.getEffect().toInt());
        cv.put(COLUMN_COMMAND_DELAY, command.getDelay());

        return getDatabase().update(COMMAND_TABLE, cv, COLUMN_COMMAND_ID + "=" + command.getId(), null);
    }

    public static int deleteAlarm(Alarm alarm) {
        return deleteAlarm(alarm.getId());
    }

    /**
     * A snoozed alarm lives in the snooze table rather than the alarm table, so deleting it
     * empties that table instead of deleting by id.
     */
    public static void deleteAlarmOrSnooze(Alarm alarm) {
        if (alarm.isSnoozed()) {
            removeSnooze();
        } else {
            deleteAlarm(alarm);
        }
    }

    public static int deleteAlarm(int id) {
        return getDatabase().delete(ALARM_TABLE, COLUMN_ALARM_ID + "=" + id, null);
    }

    public static int deleteCommand(Command command) {
        return deleteCommand(command.getId());
    }

    public static int deleteCommand(int id) {
        return getDatabase().delete(COMMAND_TABLE, COLUMN_COMMAND_ID + "=" + id, null);
    }

    public static int deleteAll() {
        // The where clause "1" is true for every row, so every alarm is deleted and the count is
        // returned; commands and the snooze entry are kept.
        return getDatabase().delete(ALARM_TABLE, "1", null);
    }

    /**
     * Rebuilds a Calendar from the stored milliseconds and passes it, along with the missed cutoff
     * from removeTime, to the alarm. When setNextAlarmTime returns false, the time from
     * getImmediateAlarmTime is written back, so a plain read can also update the database.
     */
    private static void setAlarmTime(Alarm alarm, long ms) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(ms);
        if (!alarm.setNextAlarmTime(cal, Database.removeTime())) {
            Database.updateAlarmTime(alarm);
        }
    }

    // The snooze entry is addressed with id -1
    public static Alarm getAlarmOrSnooze(int id) {
        // getAlarm returns null for an unknown id and getSnooze returns null when no snooze is
        // stored, so callers must check for null.
        return (id == -1 ? Database.getSnooze() : Database.getAlarm(id));
    }

    public static Alarm getAlarm(int id) {
        // The order of this array fixes the cursor indexes 0 to 9 read below, and getAlarms relies
        // on the same order through getAlarmsCursor.
        String columns[] = {
                COLUMN_ALARM_ID,
                COLUMN_ALARM_ACTIVE,
                COLUMN_ALARM_TIME,
                COLUMN_ALARM_NEXT,
                COLUMN_ALARM_DAYS,
                COLUMN_ALARM_TONE,
                COLUMN_ALARM_VIBRATE,
                COLUMN_ALARM_NAME,
                COLUMN_ALARM_WIFI,
                COLUMN_ALARM_FADEIN
        };

        Cursor c = getDatabase().query(ALARM_TABLE, columns, COLUMN_ALARM_ID + "=" + id, null, null, null, null);
        Alarm alarm = null;
        // With no matching row the method returns null.
        if (c.moveToFirst()) {
            alarm = new Alarm(context);
            alarm.setId(c.getInt(0));
            // Booleans are stored as 0 or 1 integers; any value other than 1 reads back as false.
            alarm.setAlarmActive((c.getInt(1) == 1));
            alarm.setScheduleHour(c.getString(2));
            setAlarmTime(alarm, c.getLong(3));

            byte[] repeatDaysBytes = c.getBlob(4);
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(repeatDaysBytes);
            try {
                ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream);
                Object object = objectInputStream.readObject();

                // If the blob holds some other type, or reading it throws, setDays is never called
                // and the alarm keeps its default days; the stack trace is printed and loading
                // continues.
                if (object instanceof Alarm.Day[]) {
                    Alarm.Day[] repeatDays = (Alarm.Day[]) object;
                    alarm.setDays(repeatDays);
                }
            } catch (StreamCorruptedException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }

            alarm.setAlarmTonePath(c.getString(5));
            alarm.setVibrate(c.getInt(6) == 1);
            alarm.setAlarmName(c.getString(7));
            alarm.setAlarmWifi(c.getInt(8) == 1);
            alarm.setAlarmFadeIn(c.getInt(9) == 1);
        }

        c.close();

        return alarm;
    }

    /**
     * The caller owns the returned cursor and must close it; its columns come back in the order
     * listed.
     */
    public static Cursor getAlarmsCursor() {
        String columns[] = {
                COLUMN_ALARM_ID,
                COLUMN_ALARM_ACTIVE,
                COLUMN_ALARM_TIME,
                COLUMN_ALARM_NEXT,
                COLUMN_ALARM_DAYS,
                COLUMN_ALARM_TONE,
                COLUMN_ALARM_VIBRATE,
                COLUMN_ALARM_NAME,
                COLUMN_ALARM_WIFI,
                COLUMN_ALARM_FADEIN
        };

        return getDatabase().query(ALARM_TABLE, columns, null, null, null, null, null);
    }

    public static Cursor getSnoozeCursor() {
        String columns[] = {
                COLUMN_SNOOZE_TIME,
                COLUMN_SNOOZE_TONE,
                COLUMN_SNOOZE_VIBRATE,
                COLUMN_SNOOZE_NAME,
                COLUMN_SNOOZE_FADEIN
        };

        return getDatabase().query(SNOOZE_TABLE, columns, null, null, null, null, null);
    }

    public static Cursor getCommandsCursor() {
        String columns[] = {
                COLUMN_COMMAND_ID,
                COLUMN_COMMAND_ACTIVE,
                COLUMN_COMMAND_PHRASE,
                COLUMN_COMMAND_EFFECT,
                COLUMN_COMMAND_DELAY
        };

        return getDatabase().query(COMMAND_TABLE, columns, null, null, null, null, null);
    }

    public Database(Context context) {
        // The helper opens the database named DB at version 1; onCreate runs the first time that
        // database is opened.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        Database.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Creates the three tables and seeds two commands: STOP with the shut_up phrase and SNOOZE
        // with the later phrase. Their active flag and delay are whatever a new Command holds.
        String CREATE_ALARM_TABLE = "CREATE TABLE IF NOT EXISTS " + ALARM_TABLE + " ("
                + " " + COLUMN_ALARM_ID + " INTEGER primary key autoincrement, "
                + COLUMN_ALARM_ACTIVE + " INTEGER NOT NULL, "
                + COLUMN_ALARM_TIME + " TEXT NOT NULL, "
                + COLUMN_ALARM_NEXT + " INTEGER NOT NULL, "
                + COLUMN_ALARM_DAYS + " BLOB NOT NULL, "
                + COLUMN_ALARM_TONE + " TEXT NOT NULL, "
                + COLUMN_ALARM_VIBRATE + " TINYINT NOT NULL, "
                + COLUMN_ALARM_NAME + " TEXT NOT NULL, "
                + COLUMN_ALARM_WIFI + " TINYINT NOT NULL, "
                + COLUMN_ALARM_FADEIN + " TINYINT NOT NULL)";

        db.execSQL(CREATE_ALARM_TABLE);

        String CREATE_COMMAND_TABLE = "CREATE TABLE IF NOT EXISTS " + COMMAND_TABLE + " ("
                + " " + COLUMN_COMMAND_ID + " INTEGER primary key autoincrement, "
                + COLUMN_COMMAND_ACTIVE + " INTEGER NOT NULL, "
                + COLUMN_COMMAND_PHRASE + " TEXT NOT NULL, "
                + COLUMN_COMMAND_EFFECT + " INTEGER NOT NULL, "
                + COLUMN_COMMAND_DELAY + " INTEGER NOT NULL)";

        db.execSQL(CREATE_COMMAND_TABLE);
        Command tmp = new Command();
        tmp.setEffect(Command.Effect.STOP);
        tmp.setPhrase(context.getString(R.string.shut_up));
        // Inserts through the db parameter because this runs inside database creation, before the
        // shared field holds a connection.
        Database.createCommand(db, tmp);

        tmp = new Command();
        tmp.setEffect(Command.Effect.SNOOZE);
        tmp.setPhrase(context.getString(R.string.later));
        Database.createCommand(db, tmp);

        String CREATE_SNOOZE_TABLE = "CREATE TABLE IF NOT EXISTS " + SNOOZE_TABLE + " ("
                + " " + COLUMN_SNOOZE_TIME + " INTEGER NOT NULL, "
                + COLUMN_SNOOZE_TONE + " TEXT NOT NULL, "
                + COLUMN_SNOOZE_VIBRATE + " TINYINT NOT NULL, "
                + COLUMN_SNOOZE_NAME + " TEXT NOT NULL, "
                + COLUMN_SNOOZE_FADEIN + " TINYINT NOT NULL)";

        db.execSQL(CREATE_SNOOZE_TABLE);
    }

    /**
     * Clearing the table first keeps at most one snooze row. The time stored is the snooze's
     * immediate alarm time in milliseconds, and there is no wifi setting to store.
     */
    public static long saveSnooze(Alarm snooze) {
        Database.removeSnooze();

        ContentValues cv = new ContentValues();
        cv.put(COLUMN_SNOOZE_TIME, snooze.getImmediateAlarmTime().getTimeInMillis());
        cv.put(COLUMN_SNOOZE_TONE, snooze.getAlarmTonePath());
        cv.put(COLUMN_SNOOZE_VIBRATE, snooze.getVibrate());
        cv.put(COLUMN_SNOOZE_NAME, snooze.getAlarmName());
        cv.put(COLUMN_SNOOZE_FADEIN, snooze.getAlarmFadeIn());

        return getDatabase().insert(SNOOZE_TABLE, null, cv);
    }

    /**
     * Rebuilds the single snooze row as an Alarm with id -1 and the snoozed flag set. Its time is
     * set directly with setAlarmTime, so unlike a regular alarm nothing is written back.
     */
    public static Alarm getSnooze() {
        Cursor cursor = Database.getSnoozeCursor();
        Alarm alarm;
        if (cursor.moveToFirst()) {
            alarm = new Alarm(context);
            alarm.setId(-1);
            alarm.setSnoozed(true);

            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(cursor.getLong(0));
            alarm.setAlarmTime(cal);

            alarm.setAlarmTonePath(cursor.getString(1));
            alarm.setVibrate(cursor.getInt(2) == 1);
            alarm.setAlarmName(cursor.getString(3));
            alarm.setAlarmFadeIn(cursor.getInt(4) == 1);
            cursor.close();
        } else {
            alarm = null;
            cursor.close();
        }

        return alarm;
    }

    public static void removeSnooze() {
        // Deletes every snooze row; the table itself stays.
        getDatabase().execSQL("DELETE FROM " + SNOOZE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + ALARM_TABLE);
        onCreate(db);
    }

    /**
     * Returns an empty list when there are no rows. Each row goes through setAlarmTime, so reading
     * the list can also update next-fire times.
     */
    public static List<Alarm> getAlarms() {
        List<Alarm> alarms = new ArrayList<>();
        Cursor cursor = Database.getAlarmsCursor();
        if (cursor.moveToFirst()) {
            do {
                Alarm alarm = new Alarm(context);
                alarm.setId(cursor.getInt(0));
                alarm.setAlarmActive((cursor.getInt(1) == 1));
                alarm.setScheduleHour(cursor.getString(2));
                setAlarmTime(alarm, cursor.getLong(3));

                byte[] repeatDaysBytes = cursor.getBlob(4);
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(repeatDaysBytes);
                try {
                    ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream);
                    Object object = objectInputStream.readObject();

                    if (object instanceof Alarm.Day[]) {
                        Alarm.Day[] repeatDays = (Alarm.Day[]) object;
                        alarm.setDays(repeatDays);
                    }
                } catch (StreamCorruptedException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }

                alarm.setAlarmTonePath(cursor.getString(5));
                alarm.setVibrate((cursor.getInt(6) == 1));
                alarm.setAlarmName(cursor.getString(7));
                alarm.setAlarmWifi(cursor.getInt(8) == 1);
                alarm.setAlarmFadeIn(cursor.getInt(9) == 1);

                alarms.add(alarm);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return alarms;
    }

    // Alarms due before this moment count as missed
    private static Calendar removeTime() {
        // Example: at 08:00:00 this returns 07:58:20, 100 seconds earlier.
        Calendar res = Calendar.getInstance();

        res.add(Calendar.SECOND, -(Database.SECONDS_BEFORE_MISSED));

        return res;
    }

    /**
     * The snooze, if any, comes first, followed by every alarm in cursor order. A snooze not
     * strictly after the cutoff is deleted and left out: with a snooze at 07:58:00 and the time
     * now 08:00:00, the cutoff is 07:58:20, so the snooze is removed.
     */
    public static List<Alarm> getAlarmsWithSnooze() {
        Alarm nextSnooze = Database.getSnooze();
        List<Alarm> res = new ArrayList<>();

        if (nextSnooze != null) {
            if (nextSnooze.getImmediateAlarmTime().after(Database.removeTime())) {
                res.add(nextSnooze);
            } else {
                Database.removeSnooze();
            }
        }

        res.addAll(Database.getAlarms());

        return res;
    }

    /**
     * Rebuilds each command row in cursor order and returns an empty list when the table is empty.
     */
    public static List<Command> getCommands() {
        List<Command> commands = new ArrayList<>();
        Cursor cursor = Database.getCommandsCursor();
        if (cursor.moveToFirst()) {
            do {
                Command command = new Command();
                command.setId(cursor.getInt(0));
                command.setActive(cursor.getInt(1) == 1);
                command.setPhrase(cursor.getString(2));
                command.setEffect(Command.Effect.fromInt(cursor.getInt(3)));
                command.setDelay(cursor.getInt(4));

                commands.add(command);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return commands;
    }

    /**
     * Keeps the order from getCommands and allocates for the full list, since at most all of the
     * commands can be active.
     */
    public static List<Command> getActiveCommands() {
        List<Command> allCommands = getCommands();
        List<Command> res = new ArrayList<>(allCommands.size());
        for (Command command : allCommands) {
            if (command.isActive()) res.add(command);
        }
        return res;
    }
}
