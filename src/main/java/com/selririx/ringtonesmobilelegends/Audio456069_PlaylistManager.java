/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. setStatus keeps the
 * progress both in the volatile status field and in a private SharedPreferences file. Other
 * components can therefore poll it through readStatus and the isXxx helpers without binding. The
 * static loadedPlaylist holds the result of the last load or expand. EXPAND uses it as its source
 * and SAVE writes it out, so a LOAD or setLoadedPlaylist has to come first. CANCEL is handled in
 * onStartCommand, ahead of the queue: it flags the service, cancels the current loader and
 * expander, and stops the service.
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

public class Audio456069_PlaylistManager extends IntentService
{
        /**
         * Set by a CANCEL intent on the main thread and read on the worker thread, hence volatile.
         * Nothing in this class resets it, so it stays set for the rest of this service instance.
         */
        private volatile boolean cancelled;
        /**
         * Static, so it outlives any one service instance and is shared with callers of
         * getLoadedPlaylist and setLoadedPlaylist. It is replaced after a fresh load or a
         * successful expand.
         */
        private static Playlist loadedPlaylist;
        /**
         * Assigned in onCreate; every broadcast goes through it.
         */
        private LocalBroadcastManager broadcaster;
        /**
         * The expander of the latest EXPAND, volatile so that onStartCommand and onDestroy on the
         * main thread can cancel it while the worker thread runs it.
         */
        private volatile Playlist.PlaylistExpander expander;
        /**
         * The loader of the latest load or save, volatile for the same cross-thread cancelling as
         * the expander.
         */
        private volatile Playlist.PlaylistLoader loader;
        /**
         * In-memory copy of the last status. broadcastError and the not-loaded broadcast send its
         * name, so the status must be set before those are sent.
         */
        private volatile PlaylistStatus status;

        /**
         * Builds a LOAD intent for this service with a maximum age of 0, which accepts a playlist
         * of any age. Without that extra, onHandleIntent would default to one day.
         */
        static Intent createLoadIntent(Context context, String filename)
        {
                Intent intent = new Intent("com.selririx.ringtonesmobilelegends.Audio456069.PlaylistManager.action.LOAD", null, context, Audio456069_PlaylistManager.class);
                intent.putExtra("com.selririx.ringtonesmobilelegends.PlaylistManager.extra.FILENAME", filename);
                intent.putExtra("com.selririx.ringtonesmobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
                return intent;
        }

        /**
         * Returns a playlist only when it is fresh. It returns null when the loader is cancelled
         * or failed, or when the playlist is stale, missing or unreadable. A cancel leaves the
         * status unchanged, so it stays LOADING; a failure gives ERROR_LOADING.
         */
        private Playlist loadPlaylist(String filename, long maxAgeMillis)
        {
                // Each load replaces the loader, so a CANCEL or onDestroy reaches the load in
                // progress.
                this.loader = new Playlist.PlaylistLoader();
                PlaylistStatus errorStatus;
                // Only the two catch blocks leave this block by break, and each sets errorStatus
                // first. Every other path returns inside the block, so the status write after it
                // always has a value.
                loadFailed:
                {
                        if (this.loader != null)
                        {
                                try
                                {
                                        // The clock is read before open, so the time spent opening
                                        // counts toward the age. After open this becomes now minus
                                        // lastModified, e.g. 1,000,000 - 400,000 = 600,000 ms.
                                        long age = System.currentTimeMillis();
                                        this.loader.open(this, filename);
                                        // Checked right after open because onStartCommand or
                                        // onDestroy can set the loader's state to CANCELLED from
                                        // the main thread at any time.
                                        if (this.loader.isCancelled() || this.loader.hasFailed())
                                        {
                                                if (this.loader.hasFailed())
                                                {
                                                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                                                }
                                                return null;
                                        }

                                        // Example: with the default 86,400,000 ms, an age of
                                        // 600,000 is fresh. A negative age, from a lastModified
                                        // later than the clock, counts as stale unless the maximum
                                        // is 0 or less.
                                        age -= this.loader.lastModified;
                                        // A non-positive maximum age accepts a playlist of any age
                                        if (maxAgeMillis <= 0l || age >= 0l && age <= maxAgeMillis)
                                        {
                                                // The playlist is read only after the freshness
                                                // check. AudioService is told before this returns,
                                                // and so before onHandleIntent broadcasts
                                                // PLAYLIST_LOADED.
                                                Playlist playlist = this.loader.read(this);
                                                this.setStatus(PlaylistStatus.FRESH);
                                                AudioService.onPlaylistLoaded(playlist);
                                                return playlist;
                                        }

                                        // A stale file is never read: the status becomes STALE and
                                        // the call returns null.
                                        this.setStatus(PlaylistStatus.STALE);
                                }
                                catch (FileNotFoundException e)
                                {
                                        // A missing file gives NOT_FOUND, while other IO errors
                                        // give ERROR_LOADING; the caller then sends
                                        // PLAYLIST_NOT_LOADED with that status.
                                        errorStatus = PlaylistStatus.NOT_FOUND;
                                        break loadFailed;
                                }
                                catch (IOException e)
                                {
                                        e.printStackTrace();
                                        errorStatus = PlaylistStatus.ERROR_LOADING;
                                        break loadFailed;
                                }

                                return null;
                        }

                        return null;
                }

                this.setStatus(errorStatus);
                return null;
        }

        /**
         * Reads the status that any service instance last committed, or UNKNOWN if none was ever
         * stored. valueOf throws IllegalArgumentException for a stored string that is not a
         * constant name.
         */
        static PlaylistStatus readStatus(ContextWrapper wrapper)
        {
                PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
                // This uses the same preferences file and STATUS key as setStatus.
                SharedPreferences preferences = wrapper.getSharedPreferences("com.selririx.ringtonesmobilelegends.Audio456069.PlaylistManager", Context.MODE_PRIVATE);

                // The contains check makes a missing key return the default directly.
                if (preferences != null && preferences.contains("STATUS")) {
                    return PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
                }

                return defaultStatus;
        }

        /**
         * Common prefix of the action strings this class handles; its broadcast actions also start
         * with it, followed by "broadcast.".
         */
        public static String getActionPrefix()
        {
                return "com.selririx.ringtonesmobilelegends.Audio456069.PlaylistManager.";
        }

        /**
         * Lets a caller supply the source for EXPAND and SAVE without running a LOAD.
         */
        static void setLoadedPlaylist(Playlist playlist)
        {
                loadedPlaylist = playlist;
                return;
        }

        /**
         * A null playlist, or a null or empty filename, skips the write and falls through to
         * ERROR_SAVING and an ERROR broadcast. A write that succeeds ends in SAVED and
         * PLAYLIST_SAVED, with the filename.
         */
        private void savePlaylist(Playlist playlist, String filename)
        {
                saveFailed:
                {
                        if (playlist != null && filename != null && !"".equals(filename))
                        {
                                this.setStatus(PlaylistStatus.SAVING);
                                // With status SAVING, onDestroy leaves this loader alone, so a
                                // write in progress is not cancelled. A CANCEL intent still sets
                                // its state.
                                this.loader = new Playlist.PlaylistLoader(playlist);

                                if (this.loader == null)
                                {
                                        return;
                                }

                                try
                                {
                                        this.loader.write(this, filename);
                                        this.setStatus(PlaylistStatus.SAVED);
                                        Intent savedIntent = new Intent();
                                        savedIntent.setAction("com.selririx.ringtonesmobilelegends.Audio456069.PlaylistManager.broadcast.PLAYLIST_SAVED");
                                        savedIntent.addCategory("android.intent.category.DEFAULT");
                                        savedIntent.putExtra("com.selririx.ringtonesmobilelegends.PlaylistManager.extra.FILENAME", filename);
                                        this.broadcaster.sendBroadcast(savedIntent);
                                        return;
                                }
                                catch (IOException e)
                                {
                                        e.printStackTrace();
                                        break saveFailed;
                                }
                        }
                }

                this.setStatus(PlaylistStatus.ERROR_SAVING);
                this.broadcastError(filename, null);
        }

        /**
         * Every state change goes through here, so the field and the stored value match once it
         * returns.
         */
        private void setStatus(PlaylistStatus newStatus)
        {
                this.status = newStatus;
                SharedPreferences preferences = this.getSharedPreferences("com.selririx.ringtonesmobilelegends.Audio456069.PlaylistManager", Context.MODE_PRIVATE);

                if (preferences != null)
                {
                        SharedPreferences.Editor editor = preferences.edit();

                        if (editor != null)
                        {
                                editor.putString("STATUS", newStatus.name());
                                // commit writes synchronously, so the new status is stored before
                                // any broadcast that follows it on this thread.
                                editor.commit();
                        }
                }
        }

        /**
         * Sends the ERROR broadcast with the current status name; filename and playlist id are
         * added only when non-null. Each caller sets a specific error or cancel status just before
         * calling this.
         */
        private void broadcastError(String filename, String playlistId)
        {
                Intent errorIntent = new Intent();
                errorIntent.setAction("com.selririx.ringtonesmobilelegends.Audio456069.PlaylistManager.broadcast.ERROR");
                errorIntent.addCategory("android.intent.category.DEFAULT");
                // The status field starts as UNKNOWN and is never set to null, so name() always
                // has a value.
                errorIntent.putExtra("com.selririx.ringtonesmobilelegends.PlaylistManager.extra.STATUS", this.status.name());

                if (filename != null)
                {
                        errorIntent.putExtra("com.selririx.ringtonesmobilelegends.PlaylistManager.extra.FILENAME", filename);
                }

                if (playlistId != null)
                {
                        errorIntent.putExtra("com.selririx.ringtonesmobilelegends.PlaylistManager.extra.PLAYLIST_ID", playlistId);
                }

                this.broadcaster.sendBroadcast(errorIntent);
        }

        static Playlist getLoadedPlaylist()
        {
                return loadedPlaylist;
        }

        /**
         * True only while the last stored status is EXPANDING. Like the two helpers below, it
         * reads the stored value, so it reflects any instance, including one that has stopped.
         */
        static boolean isExpanding(ContextWrapper wrapper)
        {
                if (Audio456069_PlaylistManager.readStatus(wrapper) == PlaylistStatus.EXPANDING)
                {
                        return true;
                }
                else
                {
                        return false;
                }
        }

        static boolean isLoadingOrExpanding(ContextWrapper wrapper)
        {
                PlaylistStatus current = readStatus(wrapper);
                return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
        }

        static boolean isSavingOrExpanding(ContextWrapper wrapper)
        {
                PlaylistStatus current = Audio456069_PlaylistManager.readStatus(wrapper);
                return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
        }

        /**
         * The name given to IntentService labels its worker thread. The status field starts as
         * UNKNOWN, while readStatus may still return a value stored by an earlier instance.
         */
        public Audio456069_PlaylistManager()
        {
                super("Audio456069_PlaylistManager");
                this.status = PlaylistStatus.UNKNOWN;
        }

        @Override
        public void onCreate()
        {
                super.onCreate();
                // onCreate runs before any intent is handled, so broadcaster is ready for every
                // broadcast in onHandleIntent.
                this.broadcaster = LocalBroadcastManager.getInstance(this);
        }

        @Override
        public void onDestroy()
        {
                // The loader's state is set to CANCELLED directly, and only if it is pending or
                // running and no save is in progress.
                if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning()))
                {
                        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                // An expander that is pending or running is cancelled through its cancel method.
                if (this.expander != null && (this.expander.isPending() || this.expander.isRunning()))
                {
                        this.expander.cancel();
                }

                super.onDestroy();
        }

        @Override
        protected void onHandleIntent(Intent intent)
        {
                if (intent != null)
                {
                        String action = intent.getAction();

                        // LOAD sets LOADING first, so readStatus and isLoadingOrExpanding report
                        // it while the file is read.
                        if ("com.selririx.ringtonesmobilelegends.Audio456069.PlaylistManager.action.LOAD".equals(action))
                        {
                                this.setStatus(PlaylistStatus.LOADING);
                                String filename = intent.getStringExtra("com.selririx.ringtonesmobilelegends.PlaylistManager.extra.FILENAME");
                                // The default maximum age is one day in milliseconds (24 * 60 * 60
                                // * 1000 = 86,400,000).
                                long maxAgeMillis = intent.getLongExtra("com.selririx.ringtonesmobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000l);

                                if (filename != null && !"".equals(filename))
                                {
                                        Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);

                                        // A result is broadcast only if the service flag is clear
                                        // and neither the loader nor the expander is cancelled.
                                        // Otherwise the status becomes CANCELLED_LOADING and an
                                        // ERROR broadcast follows, even when a playlist was read.
                                        if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled()))
                                        {
                                                if (playlist != null)
                                                {
                                                        if (playlist != null)
                                                        {
                                                                Intent loadedIntent = new Intent();
                                                                loadedIntent.setAction("com.selririx.ringtonesmobilelegends.Audio456069.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                                                loadedIntent.addCategory("android.intent.category.DEFAULT");
                                                                // The static field is updated before the broadcast
                                                                // is sent, so receivers that call getLoadedPlaylist
                                                                // get this playlist.
                                                                loadedPlaylist = playlist;
                                                                loadedIntent.putExtra("com.selririx.ringtonesmobilelegends.PlaylistManager.extra.FILENAME", filename);
                                                                loadedIntent.putExtra("com.selririx.ringtonesmobilelegends.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                                                this.broadcaster.sendBroadcast(loadedIntent);
                                                        }
                                                }
                                                else
                                                {
                                                        Intent notLoadedIntent = new Intent();
                                                        notLoadedIntent.setAction("com.selririx.ringtonesmobilelegends.Audio456069.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                                                        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                                                        // The status here is STALE, NOT_FOUND or
                                                        // ERROR_LOADING. It is still LOADING when the loader
                                                        // was cancelled without the service flag.
                                                        notLoadedIntent.putExtra("com.selririx.ringtonesmobilelegends.PlaylistManager.extra.STATUS", this.status.name());
                                                        notLoadedIntent.putExtra("com.selririx.ringtonesmobilelegends.PlaylistManager.extra.FILENAME", filename);
                                                        this.broadcaster.sendBroadcast(notLoadedIntent);
                                                }
                                        }
                                        else
                                        {
                                                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                                                this.broadcastError(filename, null);
                                        }
                                }
                                else
                                {
                                        // A missing or empty filename never reaches the loader; it
                                        // is reported as ERROR_LOADING.
                                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                                        this.broadcastError(filename, null);
                                }
                        }
                        else if ("com.selririx.ringtonesmobilelegends.Audio456069.PlaylistManager.action.EXPAND".equals(action))
                        {
                                // EXPAND starts from the loaded playlist; without one it ends in
                                // ERROR_EXPANDING with no id.
                                this.setStatus(PlaylistStatus.EXPANDING);
                                Playlist source = loadedPlaylist;

                                if (source != null)
                                {
                                        String playlistId = source.id;
                                        // The caller must supply all four array ids. A missing
                                        // extra gives 0, which is not a valid resource id, so
                                        // getStringArray throws Resources.NotFoundException.
                                        int filesResId = intent.getIntExtra("com.selririx.ringtonesmobilelegends.PlaylistManager.extra.FILES_RES_ID", 0);
                                        int titlesResId = intent.getIntExtra("com.selririx.ringtonesmobilelegends.PlaylistManager.extra.TITLES_RES_ID", 0);
                                        int descriptionsResId = intent.getIntExtra("com.selririx.ringtonesmobilelegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                                        int trackTypesResId = intent.getIntExtra("com.selririx.ringtonesmobilelegends.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                                        String saveFilename = intent.getStringExtra("com.selririx.ringtonesmobilelegends.PlaylistManager.extra.FILENAME");
                                        boolean saveAfterExpanding;

                                        // Saving needs the flag and a filename other than "". A
                                        // null filename passes this test, but savePlaylist then
                                        // rejects it with ERROR_SAVING.
                                        if (!"".equals(saveFilename) && intent.getBooleanExtra("com.selririx.ringtonesmobilelegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                                        {
                                                saveAfterExpanding = true;
                                        }
                                        else
                                        {
                                                saveAfterExpanding = false;
                                        }

                                        Playlist expanded = null;

                                        // A service already flagged by CANCEL reports
                                        // CANCELLED_EXPANDING before any arrays are read.
                                        if (this.cancelled)
                                        {
                                                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                                                this.broadcastError(null, source.id);
                                                return;
                                        }
                                        else if (source != null)
                                        {
                                                Resources resources = this.getResources();

                                                if (resources != null)
                                                {
                                                        // A new expander replaces the previous one, so a
                                                        // CANCEL reaches this expansion. It copies the
                                                        // source's id, title, and path and suffix settings.
                                                        this.expander = new Playlist.PlaylistExpander(source.id, source.title);

                                                        if (this.expander != null)
                                                        {
                                                                String[] files = resources.getStringArray(filesResId);
                                                                String[] titles = resources.getStringArray(titlesResId);
                                                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                                                this.expander.basePath = source.basePath;
                                                                this.expander.fileSuffix = source.fileSuffix;
                                                                this.expander.artworkPath = source.artworkPath;
                                                                this.expander.artworkSuffix = source.artworkSuffix;
                                                                // A non-null result is what leads to EXPANDED below;
                                                                // a null result gives ERROR_EXPANDING.
                                                                expanded = this.expander.withResources(this, files, titles, descriptions, trackTypes).build();
                                                        }
                                                }
                                        }

                                        // Cancellation is checked before the result, so a
                                        // cancelled expansion reports CANCELLED_EXPANDING even if
                                        // build returned a playlist.
                                        if (this.expander != null && this.expander.isCancelled())
                                        {
                                                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                                                this.broadcastError(null, playlistId);
                                        }
                                        else if (expanded != null)
                                        {
                                                this.setStatus(PlaylistStatus.EXPANDED);
                                                // AudioService gets the expanded playlist before the
                                                // static field is replaced and PLAYLIST_EXPANDED is
                                                // broadcast.
                                                AudioService.onPlaylistExpanded(expanded);

                                                if (expanded != null)
                                                {
                                                        Intent expandedIntent = new Intent();
                                                        expandedIntent.setAction("com.selririx.ringtonesmobilelegends.Audio456069.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                                        expandedIntent.addCategory("android.intent.category.DEFAULT");
                                                        // Replacing the static field means a later SAVE
                                                        // writes the expanded playlist, not the one that was
                                                        // loaded.
                                                        loadedPlaylist = expanded;
                                                        expandedIntent.putExtra("com.selririx.ringtonesmobilelegends.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                                                        this.broadcaster.sendBroadcast(expandedIntent);
                                                }

                                                if (saveAfterExpanding)
                                                {
                                                        // Saving runs inside the same intent, after
                                                        // PLAYLIST_EXPANDED is sent. The status moves
                                                        // EXPANDED, SAVING, then SAVED or ERROR_SAVING.
                                                        savePlaylist(expanded, saveFilename);
                                                }
                                        }
                                        else
                                        {
                                                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                                                this.broadcastError(null, playlistId);
                                        }
                                }
                                else
                                {
                                        // No playlist was loaded, so no id is available for the
                                        // ERROR broadcast.
                                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                                        this.broadcastError(null, null);
                                }
                        }
                        else if ("com.selririx.ringtonesmobilelegends.Audio456069.PlaylistManager.action.SAVE".equals(action))
                        {
                                // With no loaded playlist, savePlaylist goes straight to
                                // ERROR_SAVING.
                                this.setStatus(PlaylistStatus.SAVING);
                                this.savePlaylist(loadedPlaylist, intent.getStringExtra("com.selririx.ringtonesmobilelegends.PlaylistManager.extra.FILENAME"));
                        }
                        else
                        {
                                "com.selririx.ringtonesmobilelegends.Audio456069.PlaylistManager.action.CANCEL".equals(action);
                        }
                }
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId)
        {
                // onStartCommand runs on the main thread before IntentService queues the intent.
                // That lets CANCEL act on a load or expansion already running instead of waiting
                // behind it.
                if (intent != null && "com.selririx.ringtonesmobilelegends.Audio456069.PlaylistManager.action.CANCEL".equals(intent.getAction()))
                {
                        this.cancelled = true;

                        if (this.loader != null)
                        {
                                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                        }

                        if (this.expander != null)
                        {
                                this.expander.cancel();
                        }

                        // stopSelf leads to onDestroy, which checks the loader and expander again.
                        this.stopSelf();
                }

                // Every intent, CANCEL included, is still passed to IntentService to be queued.
                return super.onStartCommand(intent, flags, startId);
        }
}
