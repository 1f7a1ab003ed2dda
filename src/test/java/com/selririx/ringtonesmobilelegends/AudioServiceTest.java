/*
 * Drives AudioService under Robolectric with intents, using a three-track playlist built from the
 * Audio456069 resource arrays. Each test checks the player state, the playlist's current index and
 * the broadcasts a screen would receive. send() starts the service and runs it to completion.
 * playFor() moves the main looper's clock forward, which moves the shadow player's playback along.
 */
package com.selririx.ringtonesmobilelegends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.selririx.ringtonesmobilelegends.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private List<Intent> broadcasts;
    private AudioService service;
    private Playlist list;

    @Before
    public void setUp() {
        // Only these four broadcast actions are recorded, and received() reads them.
        broadcasts = host.record(P + "broadcast.", "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR");
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        // The id is set before build(), and the load test uses it again as the PLAYLIST_ID extra.
        expander.id = "Audio456069/playlist_882967_495624_456069";
        list = expander.withResources(app, R.array.Audio456069_track_files, R.array.Audio456069_track_titles,
                R.array.Audio456069_track_descriptions, R.array.Audio456069_track_types).build();
        service = host.service(AudioService.class);
        service.setPlaylist(list);
    }

    /** The broadcasts as action:extra, with the extra that a screen reads. */
    private List<String> received() {
        // Each broadcast becomes "action" or "action:extra". STATE wins over NOW_PLAYING_TEXT,
        // which wins over ERROR_MESSAGE, e.g. "STATE_CHANGED:Playing", and a plain "TRACK_CHANGED"
        // when there is no extra.
        List<String> received = new ArrayList<>();
        for (Intent intent : broadcasts) {
            String action = intent.getAction().substring((P + "broadcast.").length());
            String extra = intent.getStringExtra(P + "extra.STATE");
            for (String key : new String[] {"NOW_PLAYING_TEXT", "ERROR_MESSAGE"}) {
                // Keeps the first non-null extra and only tries the next key while none has been
                // found.
                extra = extra == null ? intent.getStringExtra(P + "extra." + key) : extra;
            }
            received.add(extra == null ? action : action + ":" + extra);
        }
        return received;
    }

    private void send(String action, Integer index) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (index != null) {
            // A null index sends no extra, as for pause, next and prev.
            intent.putExtra(P + "extra.TRACK_INDEX", index);
        }
        app.startService(intent);
        host.runServices();
    }

    private void playFor(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playingAnAssetReachesPlayingWithTheBroadcastsAScreenReads() {
        send(service.getPlayAction(), 1);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // The required order: the title is sent first, then Preparing, the track change and
        // Playing.
        assertEquals("[NOW_PLAYING_TEXT_CHANGED:Short Chime, STATE_CHANGED:Preparing, TRACK_CHANGED, STATE_CHANGED:Playing]",
                received().toString());
        assertEquals(1, list.currentIndex());
        assertEquals(AudioService.PlaybackState.Playing, list.playbackState);
        // The duration is the track length that the test host sets for each track.
        assertEquals(Host.TRACK_MILLIS, service.getDuration());
        assertEquals("Short Chime", service.getNowPlayingText());
    }

    @Test
    public void pauseThenPlayOfTheSameTrackResumes() {
        send(service.getPlayAction(), 0);
        playFor(600);
        send(service.getPauseAction(), null);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        send(service.getPlayAction(), 0);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // At least 600 ms shows that the play resumed from the paused position and did not
        // restart.
        assertTrue(service.getPosition() >= 600);
    }

    @Test
    public void nextAndPrevStopAtTheEndsUnlessAllTracksRepeat() {
        send(service.getPlayAction(), 2);
        // Index 2 is the last track, so next with repeat OFF stays there.
        send(service.getNextAction(), null);
        assertEquals(2, list.currentIndex());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getNextAction(), null);
        // With ALL_TRACKS, next wraps from 2 to 0, and prev (629) wraps from 0 back to 2.
        assertEquals(0, list.currentIndex());
        assertEquals("Rising Call", service.getNowPlayingText());
        send(service.getPrevAction(), null);
        assertEquals(2, list.currentIndex());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 0);
        send(service.getPrevAction(), null);
        // With repeat OFF, prev on the first track stays at 0.
        assertEquals(0, list.currentIndex());
    }

    @Test
    public void aTrackThatEndsRepeatsAdvancesOrStopsByTheRepeatMode() {
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1);
        // 100 ms past the end. ONE_TRACK replays index 1, so it is still playing.
        playFor(Host.TRACK_MILLIS + 100);
        assertEquals(1, list.currentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // About 100 ms of the replay have already played, so this crosses its end and, with repeat
        // OFF, moves on to index 2.
        playFor(Host.TRACK_MILLIS);
        assertEquals(2, list.currentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        playFor(Host.TRACK_MILLIS + 100);
        // Index 2 is the last track, so its end stops playback.
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    @Test
    public void aPlayForAnotherListLoadsItThroughItsManagerThenPlays() throws Exception {
        new Playlist.PlaylistLoader(list).write(app, "saved.json");
        // The service has no playlist, so it must load the one that the intent names.
        service.setPlaylist(null);
        // Wraps the manager's load intent for saved.json, which the service can start to get the
        // list.
        PendingIntent load = PendingIntent.getService(app, 1, Audio456069_PlaylistManager.createLoadIntent(app, "saved.json"), 0);
        app.startService(new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 2).putExtra(P + "extra.PLAYLIST_ID", list.id)
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", load));
        host.runServices();
        assertEquals(list.id, service.getPlaylist().id);
        assertEquals(2, service.getPlaylist().currentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }

    @Test
    public void aDataSourceThatFailsSendsError() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.id = "remote/list";
        Playlist remote = expander.withResources(app, new String[] {"http://127.0.0.1:1/none.ogg"}, new String[] {"None"},
                new String[] {""}, new String[] {"url"}).build();
        // The shadow player throws this IOException when given this data source.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:1/none.ogg"), new IOException("refused"));
        service.setPlaylist(remote);
        send(service.getPlayAction(), 0);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        // The ERROR broadcast carries the exception's toString() as its message.
        assertEquals("ERROR:java.io.IOException: refused", received().get(received().size() - 1));
    }
}
