/*
 * Runs once per screen, opening it on a saved list after a local HTTP server is started. setUp
 * starts the server, whose /7.html handler counts requests and returns the page field. It then
 * writes a four-item saved list whose live item points at that server, registers a cache map whose
 * remote entry names a file that does not exist, and opens the screen from the launcher through
 * Host. Tests pick rows by position and context-menu group, let Host idle and run services, then
 * read rows, dialogs, toasts or the shared intent. tearDown stops the server.
 */
package com.selririx.ringtonesmobilelegends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The screens whose list goes through their playlist manager, opened on a saved list that holds a
 * live stream served by this test on 127.0.0.1.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ExpandableScreenTest {
    /**
     * Each row is a screen id and a tone bundled in that screen's assets; the runner builds one
     * test instance per row, named by the id.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {{"456074", "skill_ready.ogg"}, {"456076", "triumph.ogg"}});
    }

    /**
     * The remote item's address and the cache map's key for it; the share test expects it verbatim
     * in the shared text.
     */
    private static final String REMOTE = "http://127.0.0.1:1/remote.ogg";
    private final String id;
    /** A bundled tone of the screen's own assets folder. */
    private final String tone;
    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    /**
     * Counts hits on /7.html, so a test can show that the info page was fetched once and not
     * again.
     */
    private final AtomicInteger pageRequests = new AtomicInteger();
    private HttpServer server;
    /**
     * Served as the body of /7.html. The track-info test expects 12, 9, 30, 100 and 128 as the
     * dialog's figures, and everything after the sixth comma, commas kept, as the song title. A
     * test may replace it before the first fetch.
     */
    private String page = "<html><body>12,1,30,100,9,128,Song, with a comma</body></html>";
    private Activity screen;

    public ExpandableScreenTest(String id, String tone) {
        this.id = id;
        this.tone = tone;
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress() when
        // the live item's address is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            pageRequests.incrementAndGet();
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The items are in this order so tests can pick them by position: 0 is the live stream, 1
        // the bundled tone, 2 the remote tone, 3 an asset name the screen does not bundle.
        Playlist saved = new Playlist.PlaylistExpander("Audio" + id + "/playlist_882967_495624_" + id, "Saved")
                .withResources(app, new String[] {"http://127.0.0.1:" + server.getAddress().getPort() + "/live", tone, REMOTE, "missing.ogg"},
                        new String[] {"Live", "Tone", "Remote", "Missing"},
                        new String[] {"A live stream", "A tone", "A remote tone", "A missing tone"},
                        new String[] {"stream", "asset", "url", "asset"})
                .build();
        // Only the tone gets an artist and a year, which the share test expects in parentheses
        // after its title.
        saved.getItem(1).artist = "Selririx";
        saved.getItem(1).year = "2026";
        // Written under the file name the screen's manager loads from, so opening the screen finds
        // these four items instead of expanding its arrays.
        new Playlist.PlaylistLoader(saved).write(app, "Audio" + id + "_playlist.json");
        // The cache holds the remote tone, but its file is gone.
        AudioCacheMap cache = new AudioCacheMap(null);
        cache.setPath(REMOTE, new File(app.getCacheDir(), "gone.ogg").getPath());
        cache.setCached(REMOTE, true);
        cache.setState(REMOTE, CacheItem.CacheState.DOWNLOADED);
        AudioCacheService.registerMap("audio_cache.dat", cache);
        // Opening through Host also runs the services the screen starts, so the saved list is
        // loaded by the time setUp returns.
        screen = host.open(host.launch(), "Audio" + id);
    }

    @After
    public void tearDown() {
        // Stopping with no delay frees the port before the next parameterized run.
        server.stop(0);
    }

    private int rows() {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    private String dialogText(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void aFreshSavedListIsLoadedAndRefreshExpandsItAgain() {
        // Four rows are the saved items; after refresh the manager expands the screen's own
        // arrays, which PlaylistManagerTest counts as five tracks for both screens here.
        assertEquals(4, rows());
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // idle() delivers the menu's work and runServices() then runs the manager intent it
        // started, before the rows are counted.
        host.idle();
        host.runServices();
        assertEquals(5, rows());
    }

    @Test
    public void theCacheSyncMarksATrackWhoseFileIsGoneAsNotCached() {
        // Holds only if the sync ran during setUp and found gone.ogg absent despite the DOWNLOADED
        // state.
        assertFalse(AudioCacheService.findMap("audio_cache.dat").isCached(REMOTE));
    }

    @Test
    public void trackInfoOnALiveStreamShowsItsShoutcastFigures() {
        // Group 6 of the row's context menu is track info; row 0 is the live stream.
        host.pickFromContextMenu(screen, 0, 6);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog joins its lines with the platform separator, so the expected text is built
        // with it too.
        String eol = System.getProperty("line.separator");
        assertEquals("Live" + eol + eol + "Song, with a comma", dialogText(dialog, R.id.title_text));
        assertEquals(app.getString(R.string.metadata_status_online) + eol + app.getString(R.string.metadata_current_listeners, 12, 9)
                + eol + app.getString(R.string.metadata_peak_listeners, 30) + eol + app.getString(R.string.metadata_max_listeners, 100)
                + eol + app.getString(R.string.metadata_bitrate, 128), dialogText(dialog, R.id.shoutcast_text));
        assertEquals("A live stream", dialogText(dialog, R.id.description_text));
    }

    @Test
    public void aStreamWithoutItsPageIsRememberedAndNotFetchedAgain() {
        // This page has no figures, so the lookup fails; the request count shows the failure is
        // kept and the second pick uses it instead of fetching again.
        page = "<html><body>Not a SHOUTcast server</body></html>";
        host.pickFromContextMenu(screen, 0, 6);
        assertEquals(1, pageRequests.get());
        assertEquals("Live", dialogText(ShadowDialog.getLatestDialog(), R.id.title_text));
        ShadowDialog.getLatestDialog().dismiss();
        host.pickFromContextMenu(screen, 0, 6);
        assertEquals(1, pageRequests.get());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void trackInfoOnAMissingAssetShowsWhatTheListKnows() {
        host.pickFromContextMenu(screen, 3, 6);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Missing", dialogText(dialog, R.id.title_text));
        assertEquals("A missing tone", dialogText(dialog, R.id.description_text));
        // No artist is known for the missing asset, so that view is hidden rather than left empty.
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void aScreenRecreatedWhileATracksInfoLoadsShowsThatTrack() {
        // The tag lookup never finishes before the screen is recreated, and the list then loads again.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        host.pickFromContextMenu(screen, 1, 6);
        // recreate() idles and runs services, so the reloaded list is in place before the dialog
        // is read.
        screen = host.recreate();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Tone", dialogText(dialog, R.id.title_text));
        assertEquals("A tone", dialogText(dialog, R.id.description_text));
    }

    @Test
    public void theSharedTextNamesTheTagsThereAreAndARemoteTracksUrl() {
        // Group 4 is share; each pick starts one intent, which sharedText() takes off the queue
        // before the next pick.
        host.pickFromContextMenu(screen, 1, 4);
        assertEquals(app.getString(R.string.listening_to, "Tone (Selririx, 2026)"), host.sharedText(screen));
        host.pickFromContextMenu(screen, 2, 4);
        assertEquals(app.getString(R.string.listening_to, "Remote " + REMOTE), host.sharedText(screen));
    }

    @Test
    public void aLiveStreamCannotBeSetAsASound() {
        // Storage is mounted, write-settings is allowed and the storage permission is granted, so
        // the only refusal left for group 2 on the live row is the live-stream one shown in the
        // toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(),
                app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.pickFromContextMenu(screen, 0, 2);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
    }
}
