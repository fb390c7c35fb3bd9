/*
 * Exercises choosing an alarm's sound under Robolectric. The editor opens the tone selector for a
 * result, and the selector may open the music browser for a result. Each result is handed back
 * with receiveResult, so the next screen reacts as it would on a device. Before each test
 * FakeMedia installs tones, tracks, an album, an artist and playlists, makes Bell the default
 * alarm tone and takes the players list. The tests read the last entry of that list as the newest
 * MediaPlayer.
 */
package com.zalvavo.ringstop;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zalvavo.ringstop.database.Alarm;
import com.zalvavo.ringstop.database.Database;
import com.zalvavo.ringstop.preferences.AlarmPreferencesActivity;
import com.zalvavo.ringstop.preferences.AlarmSelectorActivity;
import com.zalvavo.ringstop.preferences.BrowseMusicActivity;
import com.zalvavo.ringstop.preferences.GenericPreference;
import com.zalvavo.ringstop.service.PlaylistService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.zalvavo.ringstop.AlarmsTabTest.clickPreference;
import static com.zalvavo.ringstop.AlarmsTabTest.openEditor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shared with FakeMedia.playEverything; lastPlayer reads its final entry as the player made by
     * the latest click.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private FakeMedia media;
    private Uri bell;
    private Uri morning;

    @Before
    public void device() {
        // These ids recur in the paths below: playlist 30 yields track 1, /music/Rain.mp3,
        // playlist 31 yields nothing local, and album 10 and artist 20 yield Rain or Alpha. Beep
        // is passed false where the other tracks get true, and no music list or pick is expected
        // to include it.
        media = FakeMedia.install();
        morning = media.tone(1, "Morning");
        bell = media.tone(2, "Bell");
        RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM, bell);
        media.track(1, "Rain", 10, 20, true);
        media.track(2, "Alpha", 10, 20, true);
        media.track(3, "Beep", 11, 21, false);
        media.album(10, "Blue", "Ann");
        media.artist(20, "Ann");
        media.playlist(30, "Road", true, 1);
        media.playlist(31, "Cloud", false, 2);
        FakeMedia.playEverything(players);
    }

    @After
    public void closeDatabase() {
        Database.deactivate();
    }

    /**
     * Clicks the editor row at index 2, the tone row that choose reads back, and returns the
     * launch record. The selector is built from its intent, and the selector's result is later
     * sent back through the same record.
     */
    private ShadowActivity.IntentForResult openSelector(AlarmPreferencesActivity editor) {
        clickPreference(editor, 2);
        return shadowOf(editor).getNextStartedActivityForResult();
    }

    private static AlarmSelectorActivity selector(ShadowActivity.IntentForResult started) {
        return Robolectric.buildActivity(AlarmSelectorActivity.class, started.intent).setup().get();
    }

    /**
     * Index 0 is Silent and the tones follow it, as pickAToneOrSilence checks.
     */
    private static RadioButton option(Activity activity, int index) {
        return (RadioButton) ((RadioGroup) activity.findViewById(R.id.ringtones_select)).getChildAt(index);
    }

    /**
     * Clicks OK or Cancel and forwards the selector's result code and intent to the editor as if
     * the selector had finished. It then returns the summary line (text2) of the editor's tone
     * row.
     */
    private static String choose(AlarmPreferencesActivity editor, ShadowActivity.IntentForResult started,
                                 AlarmSelectorActivity selector, int viewId) {
        selector.findViewById(viewId).performClick();
        shadowOf(editor).receiveResult(started.intent, shadowOf(selector).getResultCode(),
                shadowOf(selector).getResultIntent());
        ListView list = editor.getListView();
        return ((TextView) list.getAdapter().getView(2, null, list).findViewById(android.R.id.text2)).getText().toString();
    }

    /**
     * Reads the value of the GenericPreference at row 7, which the tests take as the alarm's
     * vibrate setting.
     */
    private static boolean vibrates(AlarmPreferencesActivity editor) {
        return (Boolean) ((GenericPreference) editor.getListView().getAdapter().getItem(7)).getValue();
    }

    private MediaPlayer lastPlayer() {
        return players.get(players.size() - 1);
    }

    /**
     * Rebuilds the DataSource that ShadowMediaPlayer records, so a test can compare what was
     * played; anything not starting with a slash is parsed as a URI.
     */
    private DataSource source(String path) {
        // A plain path reaches the player as a file path.
        return path.startsWith("/") ? DataSource.toDataSource(path) : DataSource.toDataSource(app, Uri.parse(path));
    }

    @Test
    public void pickAToneOrSilence() {
        AlarmPreferencesActivity editor = openEditor(new Intent(app, AlarmPreferencesActivity.class));
        ShadowActivity.IntentForResult started = openSelector(editor);
        AlarmSelectorActivity selector = selector(started);
        assertEquals("Silent", option(selector, 0).getText().toString());
        assertEquals("Bell", option(selector, 1).getText().toString());
        assertEquals("Morning", option(selector, 2).getText().toString());
        assertTrue("the device's default", option(selector, 1).isChecked());

        // Each click on a tone previews it. A second click on the entry already playing stops it,
        // another tone starts a new player, and Silent stops the newest one.
        option(selector, 2).performClick();
        MediaPlayer preview = lastPlayer();
        assertEquals(source(morning.toString()), shadowOf(preview).getDataSource());
        assertTrue(preview.isPlaying());
        option(selector, 2).performClick();
        assertFalse("checking the playing entry again stops it", preview.isPlaying());
        option(selector, 1).performClick();
        assertTrue(lastPlayer().isPlaying());
        option(selector, 0).performClick();
        assertFalse("silent stops the preview", lastPlayer().isPlaying());

        // Silent confirmed with OK becomes the summary and switches vibrate on for this new alarm.
        assertEquals("Silent", choose(editor, started, selector, R.id.ringtone_ok));
        assertTrue("a new silent alarm vibrates", vibrates(editor));

        // Reopening checks the saved choice, Silent, instead of the device default; confirming
        // Morning switches vibrate back off.
        started = openSelector(editor);
        selector = selector(started);
        assertTrue(option(selector, 0).isChecked());
        option(selector, 2).performClick();
        assertEquals("Morning", choose(editor, started, selector, R.id.ringtone_ok));
        assertFalse(vibrates(editor));

        // Checking Bell and then cancelling must leave Morning as the summary.
        started = openSelector(editor);
        selector = selector(started);
        option(selector, 1).performClick();
        assertEquals("cancel changes nothing", "Morning", choose(editor, started, selector, R.id.ringtone_cancel));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(selector).getResultCode());
    }

    @Test
    public void okWaitsForAChoice() {
        // A null path extra leaves every option unchecked, so OK starts disabled and a click on an
        // option enables it.
        AlarmSelectorActivity selector = Robolectric.buildActivity(AlarmSelectorActivity.class,
                new Intent(app, AlarmSelectorActivity.class).putExtra("path", (String) null)).setup().get();
        assertFalse(selector.findViewById(R.id.ringtone_ok).isEnabled());
        option(selector, 1).performClick();
        assertTrue(selector.findViewById(R.id.ringtone_ok).isEnabled());

        // With the device default cleared, a new Alarm's tone path is handed to the selector, and
        // Bell at index 1 is expected to stay unchecked.
        RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM, null);
        selector = Robolectric.buildActivity(AlarmSelectorActivity.class, new Intent(app, AlarmSelectorActivity.class)
                .putExtra("path", new Alarm(app).getAlarmTonePath())).setup().get();
        assertFalse("no default tone on the device: nothing is checked", option(selector, 1).isChecked());
    }

    /**
     * Moves the pager to page list and idles the main looper so the page gets built. It then
     * returns the music_select group of the fragment whose list argument matches; an
     * AssertionError means no such fragment was created.
     */
    private static RadioGroup page(BrowseMusicActivity browser, int list) {
        ((ViewPager) browser.findViewById(R.id.pager)).setCurrentItem(list);
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : browser.getSupportFragmentManager().getFragments())
            if (fragment.getArguments().getInt("list") == list)
                return fragment.getView().findViewById(R.id.music_select);
        throw new AssertionError("no page " + list);
    }

    /**
     * Keeps only visible buttons, in child order, because the search field hides entries that do
     * not match instead of removing them.
     */
    private static List<String> shown(RadioGroup group) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++)
            if (group.getChildAt(i).getVisibility() == View.VISIBLE)
                texts.add(((RadioButton) group.getChildAt(i)).getText().toString());
        return texts;
    }

    @Test
    public void browseMusicAndPickAPlaylist() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        AlarmPreferencesActivity editor = openEditor(new Intent(app, AlarmPreferencesActivity.class));
        ShadowActivity.IntentForResult started = openSelector(editor);
        AlarmSelectorActivity selector = selector(started);
        selector.findViewById(R.id.browse_ringtone).performClick();
        ShadowActivity.IntentForResult browse = shadowOf(selector).getNextStartedActivityForResult();
        BrowseMusicActivity browser = Robolectric.buildActivity(BrowseMusicActivity.class, browse.intent).setup().get();

        assertFalse(browser.getSupportActionBar().isShowing());
        TabLayout tabs = browser.findViewById(R.id.tabs);
        // Page 0 lists tracks, 1 playlists, 2 albums and 3 artists, as the checks below read them.
        assertEquals(4, tabs.getTabCount());
        assertEquals("Playlist", tabs.getTabAt(1).getText().toString());
        RadioGroup tracks = page(browser, 0);
        // Alpha comes before Rain although Rain has the lower id; albums read as the name with the
        // artist in brackets.
        assertEquals(Arrays.asList("Alpha", "Rain"), shown(tracks));
        assertEquals(Arrays.asList("Blue (Ann)"), shown(page(browser, 2)));
        assertEquals(Arrays.asList("Ann"), shown(page(browser, 3)));

        tracks = page(browser, 0);
        // The search field sits two levels above the radio group. RAI matches Rain regardless of
        // case, and a search that matches nothing shows the no_music view.
        View trackPage = (View) tracks.getParent().getParent();
        ((EditText) trackPage.findViewById(R.id.search)).setText("RAI");
        assertEquals(Arrays.asList("Rain"), shown(tracks));
        ((EditText) trackPage.findViewById(R.id.search)).setText("zzz");
        assertEquals(View.VISIBLE, trackPage.findViewById(R.id.no_music).getVisibility());

        RadioGroup playlists = page(browser, 1);
        // The playlist page opens with an All musics entry, and Cloud is absent; OK stays disabled
        // until an entry is clicked.
        assertEquals(Arrays.asList("All musics", "Road"), shown(playlists));
        assertFalse(browser.findViewById(R.id.music_ok).isEnabled());
        playlists.getChildAt(1).performClick();
        assertTrue(browser.findViewById(R.id.music_ok).isEnabled());
        page(browser, 3);
        assertTrue("a page built later keeps OK on", browser.findViewById(R.id.music_ok).isEnabled());
        browser.findViewById(R.id.music_ok).performClick();
        // A playlist comes back as :playlist: followed by its id, here 30.
        assertEquals(":playlist:30", shadowOf(browser).getResultIntent().getStringExtra("music"));

        // The browser's result fills the selector's custom button with the playlist name, checks
        // it and previews the track the playlist picks, Rain. OK then returns the same path under
        // the ringtone extra.
        shadowOf(selector).receiveResult(browse.intent, Activity.RESULT_OK, shadowOf(browser).getResultIntent());
        RadioButton custom = selector.findViewById(R.id.custom_ringtone);
        assertEquals("Road", custom.getText().toString());
        assertTrue(custom.isChecked());
        assertEquals(source("/music/Rain.mp3"), shadowOf(lastPlayer()).getDataSource());
        assertEquals("Road", choose(editor, started, selector, R.id.ringtone_ok));
        assertEquals(":playlist:30", shadowOf(selector).getResultIntent().getStringExtra("ringtone"));
    }

    @Test
    public void storagePermissionIsAskedFirst() {
        AlarmSelectorActivity selector = selector(openSelector(openEditor(new Intent(app, AlarmPreferencesActivity.class))));
        // Without storage permission the browse button starts the permission request; a grant
        // delivered for BROWSE_EXTERNAL_STORAGE then starts the browser.
        selector.findViewById(R.id.browse_ringtone).performClick();
        assertEquals("the permission prompt, not the browser", PackageManager.ACTION_REQUEST_PERMISSIONS,
                shadowOf(selector).getNextStartedActivityForResult().intent.getAction());
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
                shadowOf(selector).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        selector.onRequestPermissionsResult(AlarmSelectorActivity.BROWSE_EXTERNAL_STORAGE,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(BrowseMusicActivity.class.getName(),
                shadowOf(selector).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // With the permission denied, Morning's source is made to throw IOException, so its
        // preview fails and the selector is expected to ask for storage with
        // REQUEST_EXTERNAL_STORAGE.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowMediaPlayer.addException(source(morning.toString()), new IOException("no access"));
        option(selector, 2).performClick();
        assertEquals(AlarmSelectorActivity.REQUEST_EXTERNAL_STORAGE,
                shadowOf(selector).getLastRequestedPermission().requestCode);
        // resetStaticState clears the registered exception along with other shadow player state.
        // playEverything is therefore applied again before the grant makes the selector retry
        // Morning's preview.
        ShadowMediaPlayer.resetStaticState();
        FakeMedia.playEverything(players);
        selector.onRequestPermissionsResult(AlarmSelectorActivity.REQUEST_EXTERNAL_STORAGE,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(source(morning.toString()), shadowOf(lastPlayer()).getDataSource());
        assertTrue(lastPlayer().isPlaying());
    }

    @Test
    public void namesAndPicks() {
        // Names: a file path gives its track title, an album its name with the artist in brackets,
        // an artist its name, :all a fixed label, and a tone URI the tone's title.
        assertEquals("Rain", PlaylistService.getPlaylistName(app, "/music/Rain.mp3"));
        assertEquals("Blue (Ann)", PlaylistService.getPlaylistName(app, ":album:10"));
        assertEquals("Ann", PlaylistService.getPlaylistName(app, ":artist:20"));
        assertEquals("All musics", PlaylistService.getPlaylistName(app, ":all"));
        assertEquals("Bell", PlaylistService.getPlaylistName(app, bell.toString()));

        // A plain file path is picked unchanged. An album, an artist or :all yields one of its
        // music tracks, so only membership is checked. A playlist with no local member, or an
        // unknown album, yields null.
        assertEquals("/sdcard/x.mp3", PlaylistService.pickMusic(app, "/sdcard/x.mp3"));
        List<String> album = Arrays.asList("/music/Rain.mp3", "/music/Alpha.mp3");
        assertTrue(album.contains(PlaylistService.pickMusic(app, ":album:10")));
        assertTrue(album.contains(PlaylistService.pickMusic(app, ":artist:20")));
        assertTrue("only music", album.contains(PlaylistService.pickMusic(app, ":all")));
        assertEquals("/music/Rain.mp3", PlaylistService.pickMusic(app, ":playlist:30"));
        assertNull("no local member", PlaylistService.pickMusic(app, ":playlist:31"));
        assertNull("empty album", PlaylistService.pickMusic(app, ":album:99"));

        // After the shadow state is reset, a path that is neither a known track nor a tone is
        // returned as its own name.
        ShadowMediaPlayer.resetStaticState();
        assertEquals("not a tone either", "/nowhere.mp3", PlaylistService.getPlaylistName(app, "/nowhere.mp3"));
    }
}
