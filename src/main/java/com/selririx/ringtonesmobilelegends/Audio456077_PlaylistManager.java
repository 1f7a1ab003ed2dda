/*
 * Loads, expands and saves playlists on the worker thread of an IntentService, reporting each
 * outcome through local broadcasts and a status that is also persisted in SharedPreferences. LOAD
 * opens a file through a Playlist.PlaylistLoader and rejects it when too old, EXPAND feeds the
 * current playlist and four string-array resources through a Playlist.PlaylistExpander and can
 * save the result, and SAVE writes the current playlist. The static currentPlaylist is the shared
 * state: successful load and expand set it, while expand and save read it, so they need a prior
 * load or setCurrentPlaylist. CANCEL is intercepted in onStartCommand, which runs on the main
 * thread, so it can flag and cancel work while onHandleIntent is busy.
 */
package com.selririx.ringtonesmobilelegends;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio456077_PlaylistManager extends IntentService {
    /**
     * onHandleIntent dispatches on these action strings; callers must start the service with one
     * of them or the intent is ignored.
     */
    private final static String ACTION_PREFIX = "com.selririx.ringtonesmobilelegends.Audio456077.PlaylistManager.";
    private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private final static String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private final static String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private final static String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private final static String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private final static String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Extra keys use a prefix without the Audio456077 segment, so receivers must read extras with
     * exactly these constants rather than building keys from ACTION_PREFIX.
     */
    private final static String EXTRA_PREFIX = "com.selririx.ringtonesmobilelegends.PlaylistManager.extra.";
    private final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Static so the playlist outlives each service instance, which IntentService destroys once its
     * queue is empty.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because onStartCommand and onDestroy touch the loader and expander on the main
     * thread while onHandleIntent creates them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * In-memory copy used by this instance; readStatus reads the persisted copy instead, so it
     * also works from other components.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a CANCEL intent and never reset, so once cancelled this instance reports every
     * later LOAD or EXPAND it handles as cancelled.
     */
    private volatile boolean cancelled;

    // SharedPreferences name for storing PlaylistManager state
    private static final String SHARED_PREFS = "com.selririx.ringtonesmobilelegends.Audio456077.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";


    /**
     * These status checks go through readStatus, so callers can ask about progress without a
     * reference to the running service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }



    public Audio456077_PlaylistManager() {
        super("Audio456077_PlaylistManager");
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; stored names come only from setStatus, so
     * valueOf gets an existing constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * commit writes synchronously, so the persisted status is in place before the broadcast that
     * usually follows any status change.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A loader that is still pending or running is marked cancelled, except during SAVING,
        // where the write is left alone.
        if (status != PlaylistStatus.SAVING &&
                playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isFinished())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // days * hours * minutes * seconds * milliseconds
                final long max_age_millisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1 * 24 * 60 * 60 * 1000);
                // A null filename gives an error broadcast without a filename extra; an empty one
                // is still included because broadcastError only skips null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, max_age_millisecs);
                // Cancellation can come from the CANCEL flag or from the loader or expander being
                // cancelled in onDestroy or onStartCommand; any one of them turns a finished load
                // into CANCELLED_LOADING.
                if (!cancelled &&
                        (playlistStore == null || !playlistStore.isCancelled()) &&
                        (playlistExpander == null || !playlistExpander.isCancelled())) {
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent response = new Intent();
                            response.setAction(BROADCAST_PLAYLIST_LOADED);
                            response.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is assigned before the broadcast, so a receiver
                            // calling getCurrentPlaylist sees the new playlist.
                            currentPlaylist = playlist;
                            response.putExtra(EXTRA_FILENAME, filename);
                            response.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(response);
                        }
                    } else {
                        Intent notAvailable = new Intent();
                        notAvailable.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notAvailable.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here status is whatever loadPlaylist left behind: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        notAvailable.putExtra(EXTRA_STATUS, status.name());
                        notAvailable.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(notAvailable);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever the last load, expand or setCurrentPlaylist left in
                // the static field.
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = playlist.id;
                // All four resource ids must be supplied; the default 0 is not a valid resource
                // id, so getStringArray throws Resources.NotFoundException for it.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving happens only when the flag is true and the filename is not empty; a null
                // filename with the flag set still reaches savePlaylist, which ends in
                // ERROR_SAVING.
                final boolean save = "".equals(filename) ? false :
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;
                // Checked before any resource loading so an early CANCEL skips the expansion
                // entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The expander starts from the current playlist's files, titles,
                        // descriptions and track types, takes the four resource arrays through
                        // withResources, and build yields the new playlist.
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (playlistExpander != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            playlistExpander.files = playlist.files;
                            playlistExpander.titles = playlist.titles;
                            playlistExpander.descriptions = playlist.descriptions;
                            playlistExpander.trackTypes = playlist.trackTypes;
                            expandedPlaylist = playlistExpander.withResources(this, files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Cancellation is tested before the result, so a playlist built after a cancel is
                // discarded and reported as CANCELLED_EXPANDING.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told about the new playlist before the broadcast goes out to
                    // other listeners.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent response = new Intent();
                        response.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        response.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        response.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(response);
                    }
                    // Saving comes after the expanded broadcast, so status moves on from EXPANDED
                    // to SAVING and then SAVED or ERROR_SAVING.
                    if (save) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // A null currentPlaylist or a null or empty filename makes savePlaylist report
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final Playlist playlist = currentPlaylist;
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // IntentService queues intents and handles them one at a time, so a CANCEL must act
            // here, before queueing, to reach work already in onHandleIntent; it is still queued
            // by super and is then ignored there.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf ends the service, so onDestroy runs its own cancellation of loader and
                // expander.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Max age 0 disables the staleness check, so this load accepts a file of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio456077_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null for a stale, missing, failed or cancelled load and leaves the matching status
     * behind. Example: lastModified two days ago with the one-day default gives age 172,800,000 >
     * 86,400,000, so STALE; a negative age, with lastModified in the future, is also STALE.
     */
    private Playlist loadPlaylist(final String filename, final long max_age_millisecs) {
        playlistStore = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        final Playlist.PlaylistLoader loader = playlistStore;
        if (loader != null) {
            try {
                // The time is taken before open, so time spent opening does not count toward the
                // file's age.
                final long now = System.currentTimeMillis();
                loader.open(this, filename);
                // If the loader was cancelled without failing, status stays LOADING and null is
                // returned; onHandleIntent then sees isCancelled and sets CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age_millisecs = now - loader.lastModified;
                    if (max_age_millisecs > 0 &&
                            (age_millisecs < 0 || age_millisecs > max_age_millisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        // FRESH is set only after read succeeds; an IOException from read lands in
                        // the catch below as ERROR_LOADING.
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Success returns early after the SAVED broadcast; every invalid input or IOException falls
     * through to the single ERROR_SAVING report at the end.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The new loader replaces playlistStore, which keeps onDestroy from cancelling it
            // while status is SAVING.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent response = new Intent();
                response.setAction(BROADCAST_PLAYLIST_SAVED);
                response.addCategory(Intent.CATEGORY_DEFAULT);
                response.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(response);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The broadcast carries the current status name, so a receiver tells cancel, load, expand and
     * save errors apart; filename and playlist id are added only when not null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent response = new Intent();
        response.setAction(BROADCAST_ERROR);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            response.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            response.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(response);
    }

}
