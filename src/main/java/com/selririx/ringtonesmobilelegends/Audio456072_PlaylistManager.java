/*
 * Background service that loads a playlist from a file, expands the current playlist with track
 * data from string-array resources, and saves it, reporting each outcome as a local broadcast.
 * Intents are handled one at a time on the IntentService worker thread. A CANCEL intent is caught
 * in onStartCommand on the main thread, so it can flag the running loader or expander at once.
 * Every step records a PlaylistStatus both in a volatile field and in shared preferences, where
 * the static is... helpers read it; the static current playlist is replaced by LOAD and EXPAND and
 * read by EXPAND and SAVE.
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

public class Audio456072_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives a single service instance; a successful LOAD or EXPAND and
     * setCurrentPlaylist write it, while EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread in onStartCommand and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * The expander and the loader below hold the operation in progress so onStartCommand and
     * onDestroy can cancel it from the main thread; each load and each save replaces the loader.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Last value passed to setStatus; error and not-loaded broadcasts send its name.
     */
    private volatile PlaylistStatus status;
    
    public Audio456072_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio456072_PlaylistManager");
        // Only the field starts as UNKNOWN; preferences keep whatever an earlier instance stored
        // until the first setStatus call.
        this.status = PlaylistStatus.UNKNOWN;
    }
    
    // A max age of 0 disables the staleness check when loading.
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent("com.selririx.ringtonesmobilelegends.Audio456072.PlaylistManager.action.LOAD", null, context, Audio456072_PlaylistManager.class);
        intent.putExtra("com.selririx.ringtonesmobilelegends.PlaylistManager.extra.FILENAME", filename);
        // This explicit 0 overrides the 86400000 ms (24 hour) limit that onHandleIntent uses when
        // the extra is absent.
        intent.putExtra("com.selririx.ringtonesmobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Returns null when the file is stale, missing or unreadable, or when the loader was cancelled
     * or failed without throwing. A cancel leaves the status as the caller set it; a failure gives
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader != null) {
            PlaylistStatus playlistStatus;
            try {
                // The clock is read before open, so age is measured from when loading began.
                final long currentTimeMillis = System.currentTimeMillis();
                this.loader.open(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    final long ageMillis = currentTimeMillis - this.loader.lastModified;
                    // Stale only with a positive limit, when the file is dated in the future
                    // (negative age) or is older than the limit; e.g. a limit of 86400000 and a
                    // file written 25 hours ago gives an age of 90000000, so STALE and null.
                    if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
                        this.setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = this.loader.read(this);
                    // FRESH is stored before AudioService is told, so a status read during that
                    // call already shows success.
                    this.setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                if (this.loader.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            catch (FileNotFoundException ex) {
                playlistStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException ex) {
                ex.printStackTrace();
                playlistStatus = PlaylistStatus.ERROR_LOADING;
            }
            this.setStatus(playlistStatus);
        }
        return playlist;
    }
    
    /**
     * Falls back to UNKNOWN when preferences are absent or hold no STATUS; valueOf throws
     * IllegalArgumentException for a string naming no constant, which setStatus avoids by storing
     * name().
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.selririx.ringtonesmobilelegends.Audio456072.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    /**
     * Shared prefix of the action and broadcast names used here, though not of the extra keys.
     */
    public static String getActionPrefix() {
        return "com.selririx.ringtonesmobilelegends.Audio456072.PlaylistManager.";
    }
    
    /**
     * Lets other code set the playlist that EXPAND and SAVE work on.
     */
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio456072_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    private void savePlaylist(final Playlist playlist, final String filename) {
        // Checked before any change to SAVING: a null playlist or a null or empty filename gives
        // ERROR_SAVING and an error broadcast, and nothing is written.
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        // Keeping the saver in the loader field exposes it to onDestroy, which leaves it running
        // while status is SAVING.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.write(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            final Intent intent = new Intent();
            // PLAYLIST_SAVED goes out only after write returns; an IOException instead leads to
            // ERROR_SAVING and an error broadcast with the filename.
            intent.setAction("com.selririx.ringtonesmobilelegends.Audio456072.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.selririx.ringtonesmobilelegends.PlaylistManager.extra.FILENAME", filename);
            this.broadcastManager.sendBroadcast(intent);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }
    
    private void setStatus(final PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        // The field is set first, then the value is committed to preferences synchronously, so the
        // static readers in other components see it as soon as this returns.
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.selririx.ringtonesmobilelegends.Audio456072.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", playlistStatus.name());
                editor.commit();
            }
        }
    }
    
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.selririx.ringtonesmobilelegends.Audio456072.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        // Sending the status name lets a receiver tell which failure happened; filename and
        // playlist id are added only when non-null.
        intent.putExtra("com.selririx.ringtonesmobilelegends.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.selririx.ringtonesmobilelegends.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.selririx.ringtonesmobilelegends.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() {
        return Audio456072_PlaylistManager.currentPlaylist;
    }
    
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING also counts as loading.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent reaches onHandleIntent, so every handler can broadcast.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A pending or running load is cancelled by marking its state, but not while a save is in
        // progress, so a write is left to finish; an unfinished expansion is cancelled too.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }
    
    /**
     * Runs on the worker thread, one queued intent at a time; CANCEL does nothing here because
     * onStartCommand already acted on it.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.selririx.ringtonesmobilelegends.Audio456072.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is recorded before the filename is checked, so isLoading reports true
                // while the file is read.
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.selririx.ringtonesmobilelegends.PlaylistManager.extra.FILENAME");
                // A missing extra means a 24 hour limit; 0 or less turns the age check off.
                final long maxAgeMillis = intent.getLongExtra("com.selririx.ringtonesmobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
                    // A cancel flag from onStartCommand or a cancelled loader or expander
                    // overrides whatever loadPlaylist returned: the status becomes
                    // CANCELLED_LOADING and only the error broadcast is sent.
                    if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent loadedIntent = new Intent();
                                loadedIntent.setAction("com.selririx.ringtonesmobilelegends.Audio456072.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                loadedIntent.addCategory("android.intent.category.DEFAULT");
                                // The playlist becomes current before the broadcast, so a receiver
                                // calling getCurrentPlaylist already gets it.
                                Audio456072_PlaylistManager.currentPlaylist = playlist;
                                loadedIntent.putExtra("com.selririx.ringtonesmobilelegends.PlaylistManager.extra.FILENAME", filename);
                                loadedIntent.putExtra("com.selririx.ringtonesmobilelegends.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                this.broadcastManager.sendBroadcast(loadedIntent);
                            }
                        }
                        else {
                            final Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction("com.selririx.ringtonesmobilelegends.Audio456072.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                            // The status is the one loadPlaylist left, such as STALE, NOT_FOUND or
                            // ERROR_LOADING, so the receiver learns why nothing was loaded.
                            notLoadedIntent.putExtra("com.selririx.ringtonesmobilelegends.PlaylistManager.extra.STATUS", this.status.name());
                            notLoadedIntent.putExtra("com.selririx.ringtonesmobilelegends.PlaylistManager.extra.FILENAME", filename);
                            this.broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                }
                else {
                    // A null or empty filename fails without reading anything.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            }
            else if ("com.selririx.ringtonesmobilelegends.Audio456072.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // EXPAND needs a current playlist from an earlier LOAD or setCurrentPlaylist;
                // without one it ends with ERROR_EXPANDING and no ids.
                final Playlist currentPlaylist = Audio456072_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    final String id = currentPlaylist.id;
                    // Each id must name a string-array resource; a missing extra yields 0, for
                    // which getStringArray throws Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra("com.selririx.ringtonesmobilelegends.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.selririx.ringtonesmobilelegends.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.selririx.ringtonesmobilelegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.selririx.ringtonesmobilelegends.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.selririx.ringtonesmobilelegends.PlaylistManager.extra.FILENAME");
                    // Saving needs the SAVE_AFTER_EXPANDING flag and a non-empty filename; a null
                    // filename passes this test, and savePlaylist then ends with ERROR_SAVING.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra("com.selririx.ringtonesmobilelegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expanded;
                    // A cancel that arrived before building stops here and reports the playlist
                    // id.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, currentPlaylist.id);
                        expanded = null;
                        return;
                    }
                    else if (currentPlaylist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (this.expander != null) {
                                // Track data comes from the string-array resources named in the intent.
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Artist, description, album and image are copied over so the
                                // expanded playlist keeps the current playlist's metadata along
                                // with its id and title.
                                this.expander.artist = currentPlaylist.artist;
                                this.expander.description = currentPlaylist.description;
                                this.expander.album = currentPlaylist.album;
                                this.expander.image = currentPlaylist.image;
                                expanded = this.expander.withResources(this, files, titles, descriptions, trackTypes).build();
                            }
                            else {
                                expanded = null;
                            }
                        }
                        else {
                            expanded = null;
                        }
                    }
                    else {
                        expanded = null;
                    }
                    // Cancellation during build is checked before the result is used, so a
                    // cancelled expansion never replaces the current playlist.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, id);
                        return;
                    }
                    if (expanded != null) {
                        // Order: status, AudioService, current playlist and broadcast, then the
                        // optional save, which moves the status on to SAVED or ERROR_SAVING.
                        this.setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.selririx.ringtonesmobilelegends.Audio456072.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            Audio456072_PlaylistManager.currentPlaylist = expanded;
                            expandedIntent.putExtra("com.selririx.ringtonesmobilelegends.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }
                        if (save) {
                            this.savePlaylist(expanded, filename);
                        }
                        return;
                    }
                    // Reached when build gave null or the resources or expander were unavailable.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, id);
                    return;
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if ("com.selririx.ringtonesmobilelegends.Audio456072.PlaylistManager.action.SAVE".equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again and rejects a null current playlist or a null or
                // empty filename.
                this.savePlaylist(Audio456072_PlaylistManager.currentPlaylist, intent.getStringExtra("com.selririx.ringtonesmobilelegends.PlaylistManager.extra.FILENAME"));
            }
            else {
                "com.selririx.ringtonesmobilelegends.Audio456072.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL reaches the loader and
        // expander while the worker is still busy instead of waiting its turn.
        if (intent != null && "com.selririx.ringtonesmobilelegends.Audio456072.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // The flag is never cleared, so any LOAD or EXPAND this instance handles later ends as
            // cancelled.
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // stopSelf ends the service, and onDestroy then cancels any unfinished expansion and
            // any unfinished load other than a save.
            this.stopSelf();
        }
        // The CANCEL intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
