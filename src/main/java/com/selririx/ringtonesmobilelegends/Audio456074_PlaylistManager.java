/*
 * Runs playlist load, expand and save commands one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. A load opens a playlist file with a
 * PlaylistLoader, rejects it when it is older than an age limit, then reads it. An expand rebuilds
 * the current playlist from string-array resources with a PlaylistExpander. A save writes a
 * playlist through a loader. The current playlist sits in a static field that outlives each
 * service instance, and every status change is copied into shared preferences so the static
 * queries can read it from any context.
 */
package com.selririx.ringtonesmobilelegends;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio456074_PlaylistManager extends IntentService {

  /**
   * Current playlist, set after a successful load or expand; it is what ACTION_SAVE writes and
   * what ACTION_EXPAND starts from, and being static it stays in place after this service is
   * destroyed.
   */
  private static Playlist loadedPlaylist;

  private LocalBroadcastManager broadcastManager;

  /**
   * Set on the main thread by a cancel intent and read on the worker thread, hence volatile; both
   * the load and expand paths check it.
   */
  private volatile boolean cancelled;
  /**
   * Worker in use; savePlaylist also puts a writing loader here, so this may refer to a save
   * rather than a load.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Last value given to setStatus; broadcastError sends this value, so callers must set the status
   * before broadcasting an error.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  private static final String SERVICE_NAME = "Audio456074_PlaylistManager";
  private static final String PREFERENCES_NAME =
      "com.selririx.ringtonesmobilelegends.Audio456074.PlaylistManager";
  private static final String ACTION_PREFIX =
      "com.selririx.ringtonesmobilelegends.Audio456074.PlaylistManager.";
  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  private static final String BROADCAST_PREFIX =
      "com.selririx.ringtonesmobilelegends.Audio456074.PlaylistManager.broadcast.";
  private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
      + "PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
      + "PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
      + "PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
      + "PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR =
      BROADCAST_PREFIX + "ERROR";
  private static final String EXTRA_PREFIX =
      "com.selririx.ringtonesmobilelegends.PlaylistManager.extra.";

  // File name of current playlist
  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  /**
   * Age limit for a loaded file; without this extra a load uses one day, and a value of zero or
   * less turns the age check off.
   */
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
      + "MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

  // ID of the playlist
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

  // Files resources IDs
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
      + "FILES_RES_ID";

  // Titles resources IDs
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
      + "TITLES_RES_ID";

  // Descriptions resources IDs
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
      + "DESCRIPTIONS_RES_ID";

  // Track types resources IDs
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
      + "TRACK_TYPES_RES_ID";

  // Save playlist after expanding?
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
      + "SAVE_AFTER_EXPANDING";

  public Audio456074_PlaylistManager() {
    super(SERVICE_NAME);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Must be ready before any command runs, since every broadcast goes through it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Need to stop applicable threads
    if (status != PlaylistStatus.SAVING) {
      if (loader != null
          && (loader.isPending() || loader.isRunning())) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if (expander != null
        && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Handle cancellation directly, before the intent is queued
    if (intent != null) {
      String action = intent.getAction();
      // IntentService runs queued intents one at a time, so a queued cancel would wait until the
      // running load or expand had finished; acting here, on the main thread, lets the worker see
      // the flags at its next check.
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    // The cancel intent is still queued, and onHandleIntent does nothing with it.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Handle an incoming command. Recognized actions are defined
   * by the ACTION_xxx members.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // This will be set below in one place if the loaded playlist
        // is good and broadcast out only if not null
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        long maxAgeMillisecs =
            intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
        Playlist playlist = null;
        // A null or empty name fails at once with ERROR_LOADING, and no loader is created.
        if ((filename != null) && (!"".equals(filename))) {
          // Load the playlist. It sets the status
          playlist = loadPlaylist(filename, maxAgeMillisecs);
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        // Exit if playlist load was cancelled
        if (cancelled
            || (loader != null && loader.isCancelled())
            || (expander != null && expander.isCancelled())) {
          // A cancelled loader makes loadPlaylist return null without setting a status, so
          // CANCELLED_LOADING is set here, and it wins even over a playlist that was read.
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        if (playlist != null) {
          if (playlist != null) {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before the broadcast goes out, so receivers that call getLoadedPlaylist get
            // the new playlist.
            setLoadedPlaylist(playlist);
            loadedIntent.putExtra(EXTRA_FILENAME, filename);
            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(loadedIntent);
          }
        } else {
          Intent notLoadedIntent = new Intent();
          notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // STALE, NOT_FOUND or ERROR_LOADING.
          notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
          notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(notLoadedIntent);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion starts from the current playlist; with none there is nothing to expand.
        final Playlist oldPlaylist = getLoadedPlaylist();
        if (oldPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String loadedId = oldPlaylist.id;
        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int composersResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A null filename passes the empty-string test, so with the save flag set savePlaylist
        // still runs and ends in ERROR_SAVING with an error broadcast, while an empty name skips
        // saving.
        boolean saveAfterExpanding = ((!"".equals(filename)) && (intent
            .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
        Playlist playlist = null;
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, oldPlaylist.id);
          return;
        } else {
          Resources res = getResources();
          if (res != null) {
            // Expand tracks from resources
            expander = new Playlist.PlaylistExpander(
                oldPlaylist.id, oldPlaylist.title
            );
            if (expander != null) {
              String[] files = res.getStringArray(filesResId);
              String[] titles = res.getStringArray(titlesResId);
              String[] composers = res.getStringArray(composersResId);
              String[] trackTypes = res.getStringArray(trackTypesResId);
              // Copies the old playlist's metadata, so only the tracks come from the resources.
              expander.type = oldPlaylist.type;
              expander.source = oldPlaylist.source;
              expander.description = oldPlaylist.description;
              expander.version = oldPlaylist.version;
              playlist = expander.withResources(
                  this, files, titles, composers, trackTypes
              ).build();
            }
          }
        } // End of check for ! cancelled
        // The expander can be cancelled from onStartCommand while build runs, so this is checked
        // before any result is published.
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, loadedId);
          return;
        }
        if (playlist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService is told about the playlist before it becomes current and before the
          // broadcast goes out.
          AudioService.onPlaylistExpanded(playlist);
          if (playlist != null) {
            Intent expandedIntent = new Intent();
            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist becomes current
            setLoadedPlaylist(playlist);
            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(expandedIntent);
          }
          if (saveAfterExpanding) {
            savePlaylist(playlist, filename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, loadedId);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever playlist is current; with none, savePlaylist reports ERROR_SAVING.
        Playlist playlist = getLoadedPlaylist();
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand()
      }
    }
  }

  /**
   * Opens the file, checks its age, then reads it. Only a successful read returns a playlist.
   * Other outcomes return null with the status set to the reason, except a cancel, which leaves
   * the status at LOADING for the caller to replace.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // Keep UTC time as base time for computing
        // the file's age
        long timeNow = System.currentTimeMillis();
        loader.open(this, filename);
        // Returns null; the caller detects the cancel, and a failure or timeout gives
        // ERROR_LOADING.
        if (loader.isCancelled() || loader.hasFailed()) {
          if (loader.hasFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
          return playlist;
        }
        // Example: with the default limit of 86,400,000 ms and a file changed 25 hours earlier,
        // the age is 90,000,000 ms and the load ends STALE; a modification time later than now
        // gives a negative age, which is also STALE.
        long ageMillisecs =
            timeNow - loader.lastModified;
        // Reject the playlist if it is older than the maximum age
        if ((maxAgeMillisecs > 0L) && ((ageMillisecs < 0L) || (ageMillisecs > maxAgeMillisecs))) {
          setStatus(PlaylistStatus.STALE);
          return null;
        }
        playlist = loader.read(this);
        setStatus(PlaylistStatus.FRESH);
        // Listeners hear only about a playlist that passed the age check and was read.
        AudioService.onPlaylistLoaded(playlist);
      } catch (FileNotFoundException fnfe) {
        // FileNotFoundException is caught ahead of IOException, of which it is a subclass, so a
        // missing file becomes NOT_FOUND rather than ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Writes the playlist and broadcasts PLAYLIST_SAVED. Every other outcome falls through to
   * ERROR_SAVING and an error broadcast: a null playlist, a null or empty name, or an IOException
   * from the write.
   */
  private void savePlaylist(Playlist playlist,
                            String filename) {
    if (playlist != null && filename != null && (!"".equals(filename))) {
      setStatus(PlaylistStatus.SAVING);
      // Replaces the loader field, which onDestroy then leaves alone because the status is SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try {
        loader.write(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
        return;
      } catch (IOException ioe) {
        ioe.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Sends the status field as it stands, so it reports whatever setStatus stored last.
   */
  private void broadcastError(String filename, String id) {
    Intent errorIntent = new Intent();
    errorIntent.setAction(BROADCAST_ERROR);
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    errorIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      errorIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (id != null) {
      errorIntent.putExtra(EXTRA_PLAYLIST_ID, id);
    }
    broadcastManager.sendBroadcast(errorIntent);
  }

  private void setStatus(PlaylistStatus status) {
    this.status = status;
    // Store in shared preferences so other components can read it
    SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    if (prefs == null) return;
    SharedPreferences.Editor prefsEdit = prefs.edit();
    if (prefsEdit != null) {
      prefsEdit.putString("STATUS", status.name());
      // commit writes synchronously, so getStatus sees the new value once setStatus returns.
      prefsEdit.commit();
    }
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  static Intent createLoadIntent(
      Context ctx, String filename) {
    Intent loadIntent = new Intent(ACTION_LOAD,
            null, ctx, Audio456074_PlaylistManager.class);
    loadIntent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 turns off the staleness check, so a load started through this intent accepts
    // a file of any age.
    loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return loadIntent;
  }

  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }

  static void setLoadedPlaylist(Playlist playlist) {
    Audio456074_PlaylistManager.loadedPlaylist = playlist;
  }

  static boolean isExpanding(ContextWrapper ctx) {
    return getStatus(ctx) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper ctx) {
    PlaylistStatus status = getStatus(ctx);
    return status == PlaylistStatus.LOADING
        || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper ctx) {
    PlaylistStatus status = getStatus(ctx);
    return status == PlaylistStatus.SAVING
        || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Reads the status saved by setStatus; until one has been stored it returns UNKNOWN.
   */
  static PlaylistStatus getStatus(ContextWrapper ctx) {
    PlaylistStatus ret = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = ctx.getSharedPreferences(
        PREFERENCES_NAME, Context.MODE_PRIVATE);
    if ((prefs != null) && prefs.contains("STATUS")) {
      ret = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return ret;
  }
}
