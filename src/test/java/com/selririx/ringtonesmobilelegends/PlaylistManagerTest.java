/*
 * Drives each screen's playlist manager directly with LOAD, EXPAND and CANCEL intents, which Host
 * runs as started services. It checks the local broadcasts the manager sends, the saved file, its
 * static list and the STATUS it stores in shared preferences. expand() mimics the screen by
 * setting a placeholder list before sending EXPAND, and load() returns the last broadcast's
 * action. Reflection reaches the manager class and its static list accessors by name.
 */
package com.selririx.ringtonesmobilelegends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** LOAD, EXPAND and SAVE of each screen's playlist manager, run from their intents. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String EXTRA = "com.selririx.ringtonesmobilelegends.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // The counts are the lengths of each screen's track arrays, which expansion turns into
        // items.
        return Arrays.asList(new Object[][] {{"456069", 3}, {"456072", 3}, {"456074", 5}, {"456075", 3}, {"456076", 5}, {"456077", 3}});
    }

    private final String screen;
    private final int tracks;
    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private List<Intent> received;
    private String prefix;
    private Class<?> manager;

    public PlaylistManagerTest(String screen, int tracks) {
        this.screen = screen;
        this.tracks = tracks;
    }

    @Before
    public void setUp() throws Exception {
        prefix = "com.selririx.ringtonesmobilelegends.Audio" + screen + ".PlaylistManager.";
        manager = Class.forName("com.selririx.ringtonesmobilelegends.Audio" + screen + "_PlaylistManager");
        // Registered before any intent is sent, so every broadcast from the manager in a test
        // lands in received in the order it was sent.
        received = host.record(prefix + "broadcast.", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR");
    }

    private int array(String kind) {
        // Looks up, for example, Audio456069_track_files; getIdentifier gives 0 when no such array
        // exists.
        return app.getResources().getIdentifier("Audio" + screen + "_track_" + kind, "array", app.getPackageName());
    }

    /** What the screen does: hands over a placeholder list, then asks for its expansion and save. */
    private void expand() throws Exception {
        Playlist.PlaylistExpander placeholder = new Playlist.PlaylistExpander(app);
        placeholder.id = "Audio" + screen + "/playlist_882967_495624_" + screen;
        placeholder.source = Playlist.PlaylistSource.AUTOMATIC;
        // The placeholder carries the playlist id and is set as the manager's static list before
        // EXPAND, as the screen does.
        staticPlaylist("set", placeholder.build());
        app.startService(new Intent(prefix + "action.EXPAND", null, app, manager)
                .putExtra(EXTRA + "FILES_RES_ID", array("files")).putExtra(EXTRA + "TITLES_RES_ID", array("titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions")).putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"))
                .putExtra(EXTRA + "FILENAME", "list.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        host.runServices();
    }

    /** The manager's static list: its get or set(Loaded|Current)Playlist. */
    private Playlist staticPlaylist(String verb, Object... list) throws Exception {
        for (Method method : manager.getDeclaredMethods()) {
            if (method.getName().matches(verb + "(Loaded|Current)Playlist")) {
                method.setAccessible(true);
                // Returns on the first method whose name matches; a get receives an empty argument
                // array from the varargs, and a set receives the one list.
                return (Playlist) method.invoke(null, list);
            }
        }
        throw new NoSuchMethodException(verb);
    }

    private String load() {
        received.clear();
        // A MAX_AGE_MILLISECS of 86400000 is one day; a file modified longer ago than that counts
        // as stale.
        app.startService(new Intent(prefix + "action.LOAD", null, app, manager).putExtra(EXTRA + "FILENAME", "list.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
        host.runServices();
        // Returns the last action with the prefix stripped, for example broadcast.PLAYLIST_LOADED.
        return received.get(received.size() - 1).getAction().substring(prefix.length());
    }

    private String status() {
        // The preferences file is named by the prefix without its trailing dot; an empty string
        // means no STATUS was stored.
        return app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0).getString("STATUS", "");
    }

    @Test
    public void expandBuildsTheListFromTheArraysSavesItAndPlaysItForAPlayThatWaits() throws Exception {
        AudioService service = host.service(AudioService.class);
        // The play request names the playlist before it exists; after expand, the service must
        // hold the expanded list at the last index and be playing.
        app.startService(new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra("com.selririx.ringtonesmobilelegends.extra.PLAYLIST_ID", "Audio" + screen + "/playlist_882967_495624_" + screen)
                .putExtra("com.selririx.ringtonesmobilelegends.extra.TRACK_INDEX", tracks - 1));
        expand();
        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
        assertTrue(app.getFileStreamPath("list.json").exists());
        assertEquals(tracks, staticPlaylist("get").size());
        assertEquals("SAVED", status());
        assertEquals(tracks, service.getPlaylist().size());
        assertEquals(tracks - 1, service.getPlaylist().currentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }

    @Test
    public void anExpandAfterACancelEndsOnceAsCancelled() throws Exception {
        // CANCEL comes first, so the following EXPAND sends a single broadcast whose status is
        // CANCELLED_EXPANDING.
        app.startService(new Intent(prefix + "action.CANCEL", null, app, manager));
        expand();
        assertEquals(1, received.size());
        assertEquals("CANCELLED_EXPANDING", received.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("CANCELLED_EXPANDING", status());
    }

    @Test
    public void aFreshSavedListLoads() throws Exception {
        expand();
        // The cast makes the varargs hold one null rather than being a null array; clearing the
        // static list forces the load to read list.json.
        staticPlaylist("set", (Object) null);
        assertEquals("broadcast.PLAYLIST_LOADED", load());
        assertEquals(tracks, staticPlaylist("get").size());
        assertEquals("FRESH", status());
        assertEquals(1, received.size());
        assertEquals("Audio" + screen + "/playlist_882967_495624_" + screen, received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
    }

    @Test
    public void aStaleListIsNotLoaded() throws Exception {
        expand();
        File file = app.getFileStreamPath("list.json");
        // Two days back is past the one-day limit that load() passes.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        assertEquals("broadcast.PLAYLIST_NOT_LOADED", load());
        assertEquals("STALE", received.get(0).getStringExtra(EXTRA + "STATUS"));
    }
}
