/*
 * Plain JUnit tests of PlaylistService.getPlaylistData. It parses a tone value of the form
 * ":type:id" into a type constant and an id string. ":all" carries no id, and both an unknown type
 * word and an ordinary file path fall back to TYPE_MUSIC with a null id.
 */
package com.zalvavo.ringstop.service;

import org.junit.Test;

import java.util.AbstractMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;

public class PlaylistDataTest {

    private static Map.Entry<Integer, String> entry(int type, String id) {
        // SimpleEntry follows the Map.Entry equality contract, comparing key and value only, so it
        // equals any entry type getPlaylistData may return.
        return new AbstractMap.SimpleEntry<>(type, id);
    }

    @Test
    public void musicValuesParseIntoTypeAndId() {
        assertEquals(entry(PlaylistService.TYPE_PLAYLIST, "7"), PlaylistService.getPlaylistData(":playlist:7"));
        assertEquals(entry(PlaylistService.TYPE_ALBUM, "42"), PlaylistService.getPlaylistData(":album:42"));
        assertEquals(entry(PlaylistService.TYPE_ARTIST, "3"), PlaylistService.getPlaylistData(":artist:3"));
        assertEquals(entry(PlaylistService.TYPE_ALL, null), PlaylistService.getPlaylistData(":all"));
        assertEquals("unknown type word", entry(PlaylistService.TYPE_MUSIC, null), PlaylistService.getPlaylistData(":genre:1"));
        assertEquals(entry(PlaylistService.TYPE_MUSIC, null), PlaylistService.getPlaylistData("/sdcard/a.mp3"));
    }
}
