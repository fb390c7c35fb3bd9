/*
 * Interprets a stored music setting that is either a plain sound location or a ':type:id' selector
 * for a playlist, album, artist or the whole library. getPlaylistData parses the selector into a
 * type constant and an id, and the other methods build on it. getPlaylistName turns the setting
 * into a display title through media content queries, and pickMusic resolves a selector to one
 * randomly chosen track path. Any string that is not a recognised selector is handled as a single
 * sound.
 */
package com.zalvavo.ringstop.service;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import com.zalvavo.ringstop.R;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PlaylistService {

    /**
     * Type constants returned by getPlaylistData; TYPE_MUSIC also covers every unparsed or unknown
     * value.
     */
    public static final int TYPE_MUSIC = 0;

    public static final int TYPE_PLAYLIST = 1;

    public static final int TYPE_ALBUM = 2;

    public static final int TYPE_ARTIST = 3;

    public static final int TYPE_ALL = 4;

    // Matches ":type" or ":type:id"
    private static final Pattern pattern = Pattern.compile("^:(\\w+)(?::(.+))?$");

    /**
     * Returns the type and the id part. For example ':album:42' gives TYPE_ALBUM with '42', ':all'
     * gives TYPE_ALL with a null id, and a file path or ':genre:7' gives TYPE_MUSIC with a null
     * id.
     */
    public static Map.Entry<Integer, String> getPlaylistData(String music) {
        Matcher m = pattern.matcher(music);

        if (!m.find())
            return new AbstractMap.SimpleEntry<>(TYPE_MUSIC, null);

        int itemType;
        switch (m.group(1)) {
            case "playlist":
                itemType = TYPE_PLAYLIST;
                break;
            case "album":
                itemType = TYPE_ALBUM;
                break;
            case "artist":
                itemType = TYPE_ARTIST;
                break;
            case "all":
                itemType = TYPE_ALL;
                break;
            default:
                // An unknown type word is mapped to a sentinel so that it falls back to a plain
                // sound below.
                itemType = -1;
        }
        if (itemType == -1)
            return new AbstractMap.SimpleEntry<>(TYPE_MUSIC, null);
        return new AbstractMap.SimpleEntry<>(itemType, m.group(2));
    }

    public static int getPlaylistType(String music) {
        return getPlaylistData(music).getKey();
    }

    /**
     * Builds a readable name. A plain sound gets the media title whose stored file path equals the
     * setting, a playlist the name of the row with the matching id, an album a formatted album and
     * artist string, and an artist its name. When none is found, it falls back to the ringtone
     * title for the setting parsed as a URI, and finally to the raw setting itself.
     */
    public static String getPlaylistName(Context context, String music) {
        Cursor cur = null;
        ContentResolver cr = context.getContentResolver();
        String res = null;
        Map.Entry<Integer, String> musicData = getPlaylistData(music);
        int musicType = musicData.getKey();
        String musicId = musicData.getValue();

        switch (musicType) {
            case TYPE_MUSIC:
                // Lookup failures for a plain sound are ignored so the ringtone fallback below can
                // still produce a name.
                try {
                    cur = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                            new String[]{MediaStore.Audio.Media.TITLE}, MediaStore.Audio.Media.DATA + "=?",
                            new String[]{music}, null);

                    if (cur != null && cur.moveToFirst())
                        res = cur.getString(0);
                } catch (Exception e) {
                }
                break;
            case TYPE_PLAYLIST:
                cur = cr.query(Uri.parse("content://com.google.android.music.MusicContent/playlists"),
                        new String[]{"_id", "playlist_name"}, null, null, null);
                // The query has no selection, so the playlists are scanned row by row and the loop
                // stops at the first id match.
                if (cur != null && cur.moveToFirst())
                    do {
                        if (musicId.equals(cur.getString(0))) {
                            res = cur.getString(1);
                            break;
                        }
                    }
                    while (cur.moveToNext());
                break;
            case TYPE_ALBUM:
                cur = cr.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Audio.AlbumColumns.ALBUM, MediaStore.Audio.AlbumColumns.ARTIST},
                        MediaStore.Audio.Albums._ID + "=?", new String[]{musicId}, null);
                if (cur != null && cur.moveToFirst())
                    res = context.getResources().getString(R.string.album_selection, cur.getString(0), cur.getString(1));
                break;
            case TYPE_ARTIST:
                cur = cr.query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Audio.ArtistColumns.ARTIST},
                        MediaStore.Audio.Artists._ID + "=?", new String[]{musicId}, null);
                if (cur != null && cur.moveToFirst())
                    res = cur.getString(0);
                break;
            // Needs no query, so it returns at once; no cursor has been opened on this path.
            case TYPE_ALL:
                res = context.getResources().getString(R.string.all_musics);
                return res;

        }
        // The single cursor opened by a branch is closed here, before the fallbacks run.
        if (cur != null)
            cur.close();
        if (res != null)
            return res;
        Ringtone sound = RingtoneManager.getRingtone(context, Uri.parse(music));
        if (sound != null)
            return sound.getTitle(context);
        else return music;
    }

    /**
     * Returns a track path to play. A plain sound setting comes back unchanged. Otherwise it
     * returns the data path of one random music row for the album, artist or whole library, or of
     * one random locally available playlist member. It returns null when the selection yields no
     * track or no cursor.
     */
    public static String pickMusic(Context context, String music) {
        Cursor cur = null;
        ContentResolver cr = context.getContentResolver();
        String res = null;
        Map.Entry<Integer, String> musicData = getPlaylistData(music);
        int musicType = musicData.getKey();
        String musicId = musicData.getValue();

        switch (musicType) {
            case TYPE_MUSIC:
                return music;
            case TYPE_PLAYLIST:
                // If the playlist member query throws, the user gets a toast and cur stays null,
                // so the method returns null.
                try {
                    cur = cr.query(Uri.parse("content://com.google.android.music.MusicContent/playlists/" + musicId + "/members"),
                            new String[]{"SourceId", "hasLocal"}, null, null, null);
                } catch (Exception e) {
                    Toast.makeText(context, R.string.feature_not_supported, Toast.LENGTH_SHORT).show();
                }
                break;
            case TYPE_ALBUM:
                cur = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Audio.Media.DATA}, MediaStore.Audio.Media.IS_MUSIC + "!=0 AND "
                                + MediaStore.Audio.Media.ALBUM_ID + "=?", new String[]{musicId}, null, null);
                break;
            case TYPE_ARTIST:
                cur = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Audio.Media.DATA}, MediaStore.Audio.Media.IS_MUSIC + "!=0 AND "
                                + MediaStore.Audio.Media.ARTIST_ID + "=?", new String[]{musicId}, null);
                break;
            case TYPE_ALL:
                cur = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Audio.Media.DATA}, MediaStore.Audio.Media.IS_MUSIC + "!=0", null, null, null);
                break;
        }
        if (cur != null) {
            int nb = cur.getCount();
            if (nb > 0) {
                Random rng = new Random();
                if (musicType != TYPE_PLAYLIST) {
                    // Jumps to a uniformly random row, for example a position from 0 to 9 when ten
                    // tracks match.
                    cur.moveToPosition(rng.nextInt(nb));
                    res = cur.getString(0);
                } else {
                    // Only keep playlist members that are available locally
                    ArrayList<String> options = new ArrayList<>();
                    cur.moveToFirst();
                    do {
                        // Column 0 is the member's source id and column 1 its local flag; only
                        // flagged members are kept as options.
                        if (cur.getInt(1) != 0)
                            options.add(cur.getString(0));
                    }
                    while (cur.moveToNext());
                    if (!options.isEmpty()) {
                        String option = options.get(rng.nextInt(options.size()));
                        // The chosen source id is used as a media store row id to find the track's
                        // file path.
                        Cursor c = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                new String[]{MediaStore.Audio.Media.DATA}, MediaStore.Audio.Media._ID + "=?", new String[]{option}, null);
                        if (c != null) {
                            if (c.moveToFirst())
                                res = c.getString(0);
                            c.close();
                        }
                    }
                }
            }
            cur.close();
        }

        return res;
    }
}
