package com.selririx.ringtonesmobilelegends;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

/** The offline cache, driven by the intents that the screens send, against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.selririx.ringtonesmobilelegends.";
    /**
     * The tests compare the cached file with these bytes, byte for byte.
     */
    private static final byte[] TONE = "OggS not really a tone, but bytes to keep".getBytes();
    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private HttpServer server;
    private AudioCacheService service;
    private List<Intent> broadcasts;

    @Before
    public void setUp() throws Exception {
        // Storage is marked mounted before the service is created.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port, and url() reads back the one it chose.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tone.ogg", exchange -> serve(exchange, "audio/ogg", TONE));
        // An HTML body under an .ogg name. The error test shows that the content type, not the
        // name, makes the download fail.
        server.createContext("/page.ogg", exchange -> serve(exchange, "text/html; charset=utf-8", "<html></html>".getBytes()));
        server.start();
        broadcasts = host.record(P + "AudioCache.broadcast.", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR");
        service = host.service(AudioCacheService.class);
        service.switchFile("audio_cache.dat");
        host.runServices();
    }

    private static void serve(com.sun.net.httpserver.HttpExchange exchange, String type, byte[] body) throws java.io.IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // Sends a fixed Content-Length equal to the body's size.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void send(String action, String uri) {
        // host.runServices() follows the start so the intent has been handled before the test
        // checks anything.
        app.startService(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class).putExtra(P + "extra.FROM_URI", uri));
        host.runServices();
    }

    private String last() {
        // Keeps only the action's last part, e.g. "…AudioCache.broadcast.DOWNLOADED" gives
        // "DOWNLOADED".
        return broadcasts.get(broadcasts.size() - 1).getAction().substring((P + "AudioCache.broadcast.").length());
    }

    @Test
    public void aDownloadEndsInTheCacheAndTheMapIsSavedAndLoadsBack() throws Exception {
        String uri = url("/tone.ogg");
        send("DOWNLOAD", uri);
        assertEquals("DOWNLOADED", last());
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(uri).state);
        assertArrayEquals(TONE, Files.readAllBytes(new File(service.getFilePath(uri)).toPath()));
        assertTrue(shadowOf(service).isForegroundStopped());

        // Clears the map held under this name before AudioCacheLoader runs, so the checks that
        // follow look at the map read back from the saved file.
        AudioCacheService.registerMap("audio_cache.dat", null);
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(P + "extra.FILENAME", "audio_cache.dat"));
        host.runServices();
        AudioCacheMap loaded = AudioCacheService.findMap("audio_cache.dat");
        assertTrue(loaded.isCached(uri));
        assertEquals(service.getFilePath(uri), loaded.getPath(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, loaded.getState(uri));
    }

    @Test
    public void aSecondDownloadOfACachedTrackLeavesNoDownloadRunning() {
        String uri = url("/tone.ogg");
        send("DOWNLOAD", uri);
        send("DOWNLOAD", uri);
        // The same uri a second time answers ALREADY_IN_CACHE, and the foreground state still
        // ends.
        assertEquals("ALREADY_IN_CACHE", last());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        String uri = url("/tone.ogg");
        send("DOWNLOAD", uri);
        File file = new File(service.getFilePath(uri));
        send("DELETE", uri);
        // Lets work queued after the delete run before the checks.
        host.idle();
        assertEquals("DELETED", last());
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void aRefusedContentTypeEndsInErrorWithNoFile() {
        String uri = url("/page.ogg");
        send("DOWNLOAD", uri);
        assertEquals("ERROR", last());
        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(uri).state);
        // A refused download leaves no file at the track's cache path.
        assertFalse(new File(service.getFilePath(uri)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
