/*
 * A ContentProvider over an in-memory SQLite database that the tests register under the media
 * store authority and the MUSIC_APP authority. Tests call install, then fill its tables through
 * tone, track, album, artist and playlist. query maps each URI's path onto a table and row and
 * runs the query there. The database is static, so install must run before any filling or query,
 * and every registered instance reads the same tables. playEverything makes Robolectric's media
 * players accept any source and collects each player created.
 */
package com.zalvavo.ringstop;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stands in for the device's media store and the music app's playlists: a provider over an
 * in-memory database that the tests fill, registered for both authorities.
 */
public class FakeMedia extends ContentProvider {
    /**
     * Authority for the music app's playlists; query sends URIs with this authority to the
     * playlists and members tables.
     */
    static final String MUSIC_APP = "com.google.android.music.MusicContent";
    /**
     * Column list shared by the internal and external media tables; the is_* flags default to 0.
     */
    private static final String MEDIA = "(_id INTEGER PRIMARY KEY, title, title_key, _data, mime_type,"
            + " is_music INTEGER DEFAULT 0, is_alarm INTEGER DEFAULT 0, is_ringtone INTEGER DEFAULT 0,"
            + " is_notification INTEGER DEFAULT 0, album_id INTEGER, artist_id INTEGER)";
    /**
     * Shared by every registered instance; install replaces it with a new, empty database.
     */
    private static SQLiteDatabase db;

    /** Registers the provider for the media store and the music app; returns it to be filled. */
    static FakeMedia install() {
        // A null path gives an in-memory database, empty on each install.
        db = SQLiteDatabase.create(null);
        createTables();
        // Registered under both authorities; only the media store instance is returned, and both
        // read the same static tables.
        Robolectric.setupContentProvider(FakeMedia.class, MUSIC_APP);
        return Robolectric.setupContentProvider(FakeMedia.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private static void createTables() {
        // Table names are "<volume>_<kind>", the form query builds from the first and third path
        // segments.
        db.execSQL("CREATE TABLE internal_media " + MEDIA);
        db.execSQL("CREATE TABLE external_media " + MEDIA);
        db.execSQL("CREATE TABLE external_albums (_id INTEGER PRIMARY KEY, album, artist)");
        db.execSQL("CREATE TABLE external_artists (_id INTEGER PRIMARY KEY, artist)");
        db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY, playlist_name, hasLocal INTEGER)");
        db.execSQL("CREATE TABLE members (playlist_id INTEGER, SourceId, hasLocal INTEGER)");
    }

    /** The device plays any source (a ten-minute sound); each player the app makes joins players. */
    public static void playEverything(List<MediaPlayer> players) {
        // The listener ignores the source, so every data source set on any player is accepted with
        // this info.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    /** A system alarm tone; returns its URI. */
    Uri tone(int id, String title) {
        insert("internal_media", "_id", id, "title", title, "title_key", title.toLowerCase(),
                "mime_type", "audio/ogg", "is_alarm", 1);
        // For id 3 the URI ends in internal/audio/media/3, which query reads as table
        // internal_media with _id 3.
        return Uri.parse(MediaStore.Audio.Media.INTERNAL_CONTENT_URI + "/" + id);
    }

    void track(int id, String title, int album, int artist, boolean music) {
        // is_music is stored as 1 or 0, and _data is a path built from the title.
        insert("external_media", "_id", id, "title", title, "title_key", title.toLowerCase(),
                "_data", "/music/" + title + ".mp3", "mime_type", "audio/mpeg", "is_music", music ? 1 : 0,
                "album_id", album, "artist_id", artist);
    }

    void album(int id, String album, String artist) {
        insert("external_albums", "_id", id, "album", album, "artist", artist);
    }

    void artist(int id, String artist) {
        insert("external_artists", "_id", id, "artist", artist);
    }

    void playlist(int id, String name, boolean local, int... tracks) {
        // Each track id becomes a members row carrying the playlist's id and the same hasLocal
        // flag.
        insert("playlists", "_id", id, "playlist_name", name, "hasLocal", local ? 1 : 0);
        for (int track : tracks)
            insert("members", "playlist_id", id, "SourceId", track, "hasLocal", local ? 1 : 0);
    }

    private void insert(String table, Object... pairs) {
        ContentValues values = new ContentValues();
        // pairs alternate column name and value; values must be Integer or String, so callers turn
        // booleans into 1 or 0 first.
        for (int i = 0; i < pairs.length; i += 2)
            if (pairs[i + 1] instanceof Integer)
                values.put((String) pairs[i], (Integer) pairs[i + 1]);
            else
                values.put((String) pairs[i], (String) pairs[i + 1]);
        db.insert(table, null, values);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        List<String> path = uri.getPathSegments();
        String table;
        String id = null;
        // For the music app, one path segment means the playlist list; a second segment is a
        // playlist id, matched against playlist_id in members.
        if (MUSIC_APP.equals(uri.getAuthority())) {
            table = path.size() == 1 ? "playlists" : "members";
            if (path.size() > 1)
                selection = and(selection, "playlist_id=?");
            id = path.size() > 1 ? path.get(1) : null;
        } else {
            // For the media store, segments 0 and 2 name the table, so external/audio/albums reads
            // external_albums; a fourth segment is a row id matched on _id.
            table = path.get(0) + "_" + path.get(2);
            if (path.size() > 3) {
                selection = and(selection, "_id=?");
                id = path.get(3);
            }
        }
        // Copied into a growable list, since Arrays.asList is fixed-size; the id is appended last
        // to fill the "?" that and() adds at the end.
        List<String> args = new ArrayList<>(selectionArgs == null ? new ArrayList<String>() : Arrays.asList(selectionArgs));
        if (id != null)
            args.add(id);
        // The projection is cloned so the caller's array is untouched; double quotes become single
        // quotes, which SQLite reads as string literals rather than column names.
        String[] columns = projection == null ? null : projection.clone();
        for (int i = 0; columns != null && i < columns.length; i++)
            columns[i] = columns[i].replace('"', '\'');
        return db.query(table, columns, selection, args.toArray(new String[0]), null, null, sortOrder);
    }

    private static String and(String selection, String clause) {
        // The parentheses keep an OR in the caller's selection from absorbing the clause: "a=1 OR
        // b=2" becomes "(a=1 OR b=2) AND _id=?".
        return selection == null ? clause : "(" + selection + ") AND " + clause;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
