/*
 * Plays one track at a time from a shared Playlist, with a fresh MediaPlayer for each track.
 * Commands arrive as started-service intents, while bound clients call the getters, seekTo and
 * setRepeatMode directly. A PLAY that names a playlist other than the current one stores the
 * wanted index and id, sends the supplied load PendingIntent, and waits for onPlaylistLoaded to
 * adopt the list and play it. Every state change and now-playing text is mirrored onto the
 * playlist and sent as a local broadcast. The static instance lets static callbacks reach the
 * running service.
 */
package com.selririx.ringtonesmobilelegends;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the current track of a screen's playlist with MediaPlayer. The screens bind to it and
 * send it PLAY, PAUSE, STOP, PREV and NEXT intents; it reports its state through local
 * broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * The STATE extra carries name() of these constants, so renaming one changes what receivers
     * get.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.selririx.ringtonesmobilelegends.";
    /**
     * Clients get these strings through the get...Action methods, so the intents they build match
     * the checks in onStartCommand.
     */
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

    /** The running instance, which the playlist managers' static calls reach. */
    private static AudioService instance;

    /** The track to play once the playlist that a PLAY intent named has been loaded. */
    public int startIndex;
    /**
     * Set together with pendingPlaylistId when a PLAY waits for another list, and cleared once
     * that list is adopted.
     */
    private boolean autoStart;
    private String pendingPlaylistId;

    private Playlist playlist;
    private MediaPlayer player;
    /**
     * hasTrack and pause rely on this to know whether player exists and has been prepared.
     */
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    private LocalBroadcastManager broadcasts;

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored for the static onPlaylistLoaded; onDestroy clears it so that callback finds no
        // service rather than a destroyed one.
        instance = this;
        broadcasts = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        release();
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder, which holds this service only weakly.
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action matches no branch and just returns.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            // Without a TRACK_INDEX extra, the current track is used, or 0 when no list is set.
            // For example, with current index 3 a bare PLAY resumes or restarts track 3.
            int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", playlist == null ? 0 : playlist.currentIndex());
            String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
            // Only a non-null id that differs from the current list's id starts a load; otherwise
            // the track plays at once.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Another list: load it through its manager, then play the track (onPlaylistLoaded).
                startIndex = index;
                autoStart = true;
                pendingPlaylistId = playlistId;
                PendingIntent load = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
                try {
                    if (load != null) {
                        load.send();
                    }
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled PendingIntent is reported as an ERROR broadcast and the Stopped
                    // state.
                    fail(e.toString());
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            // previous and advance move the shared playlist's index. They return false at an end
            // without ALL_TRACKS, and then nothing plays.
            if (playlist != null && playlist.previous()) {
                play(playlist.currentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.currentIndex());
            }
        }
        // START_NOT_STICKY: after the process is killed, the system does not recreate the service
        // to redeliver nothing.
        return START_NOT_STICKY;
    }

    /** A playlist manager loaded a list: if a PLAY waits for it, it is adopted and played. */
    static void onPlaylistLoaded(final Playlist loaded) {
        // Posting to the main looper lets any thread call this, while the service's fields are
        // read and changed only on the main thread, as in onStartCommand.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // Loads of other lists are ignored. autoStart is reset first, so a second load of
                // the same list does not restart playback.
                if (service != null && service.autoStart && loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                    service.autoStart = false;
                    service.setPlaylist(loaded);
                    service.play(service.startIndex);
                }
            }
        });
    }

    /** A playlist manager expanded a list: as with a loaded one, a PLAY that waits for it plays it. */
    static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    /** Plays the track at that index; a paused current track resumes. */
    private void play(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // A paused player resumes without preparing again only for the same index; any other case
        // builds a new player.
        if (state == PlaybackState.Paused && index == playlist.currentIndex()) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        // The old player is released before the index moves, so only one player exists at a time.
        release();
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        // An item without a title shows its URL; for example, title "" with url "a/b.mp3" shows
        // "a/b.mp3".
        setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.url);
        setState(PlaybackState.Preparing);
        send(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Asset urls are joined with the playlist's folder. The descriptor's offset and
                // length select the entry, and the descriptor is closed once setDataSource has it.
                AssetFileDescriptor afd = getAssets().openFd(item.assetPath(playlist.folder));
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                player.setDataSource(item.url);
            }
            // Playback starts in onPrepared, and later failures arrive through onError.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Both I/O errors and runtime ones from setDataSource or prepareAsync end here, with
            // ERROR and Stopped.
            fail(e.toString());
        }
    }

    private void pause() {
        // A pause is taken only while Playing, so player is non-null here; in Preparing it is
        // ignored.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        release();
        // The state changes before the text is cleared, so receivers see Stopped first.
        setState(PlaybackState.Stopped);
        setNowPlayingText("");
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void fail(String message) {
        // Order: the player is released, the state becomes Stopped, then ERROR carries the
        // message.
        release();
        setState(PlaybackState.Stopped);
        send(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** At a track's end: the same track again, the next one, or a stop, by the repeat mode. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // ONE_TRACK rewinds the same player instead of preparing it again. Otherwise advance
        // follows shuffle and the ALL_TRACKS wrap, and false at the end stops and clears the text.
        if (playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            mp.seekTo(0);
            mp.start();
        } else if (playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            play(playlist.currentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        AudioItem item = playlist.getCurrentItem();
        // For example, title "Intro" with what 1 gives "Intro: error 1".
        fail((item == null ? "" : item.title + ": ") + "error " + what);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The shared playlist carries the state as well, so a screen holding the same instance
            // can read it without a broadcast.
            playlist.playbackState = newState;
        }
        // PLAYER_TYPE is always 0, the ordinal of PlayerType.STREAM.
        send(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", 0));
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        send(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", text));
    }

    private void send(Intent intent) {
        broadcasts.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public PlaybackState getState() {
        return state;
    }

    /** Whether a track is prepared, playing or paused. */
    public boolean hasTrack() {
        // Preparing is excluded, since position, duration and seeking need a prepared player.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    /** The position in ms, or -1 without a track. */
    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** The duration in ms, or -1 when it is unknown. */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        if (hasTrack()) {
            player.seekTo(millis);
            // POSITION_CHANGED is sent only when a seek actually happened.
            send(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", millis));
        }
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Whether the current track plays from the network. */
    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        // Remote covers both URL and STREAM sources.
        return hasTrack() && item != null && item.isRemote();
    }

    public AudioItem getCurrentItem() {
        return playlist == null ? null : playlist.getCurrentItem();
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist the defaults OFF and SEQUENTIAL are reported, and setRepeatMode does
        // nothing.
        return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist == null ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
