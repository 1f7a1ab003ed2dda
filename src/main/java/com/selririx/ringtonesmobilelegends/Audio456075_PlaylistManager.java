/*
 * Runs playlist requests one at a time on the IntentService worker thread: LOAD reads a playlist
 * file and checks its age, EXPAND rebuilds the static currentPlaylist from four string-array
 * resources, and SAVE writes currentPlaylist to a file. Each step records its status both in a
 * field and in a private preferences file, so other components can poll it through readStatus,
 * isLoading and isBusy without a service instance. Results go out as local broadcasts. CANCEL is
 * acted on in onStartCommand on the main thread, so it can flag the running loader or expander
 * while onHandleIntent is still busy. EXPAND and SAVE only work after a successful LOAD or
 * setCurrentPlaylist has filled currentPlaylist.
 */
package com.selririx.ringtonesmobilelegends;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio456075_PlaylistManager extends IntentService {

	private static final String PACKAGE_NAME_PREFIX = "com.selririx.ringtonesmobilelegends.Audio456075";
	private static final String ACTION_PROLOGUE = PACKAGE_NAME_PREFIX + ".PlaylistManager.action.";
	private static final String BROADCAST_PROLOGUE = PACKAGE_NAME_PREFIX + ".PlaylistManager.broadcast.";
	private static final String EXTRA_PROLOGUE = "com.selririx.ringtonesmobilelegends.PlaylistManager.extra.";

	/**
	 * Public so other components can open the same preferences file; the status is stored under
	 * the key "STATUS".
	 */
	public static final String STATE_PREFS_FILE_NAME = PACKAGE_NAME_PREFIX + ".PlaylistManager";
    
    static final String ACTION_LOAD = ACTION_PROLOGUE + "LOAD";
    static final String ACTION_EXPAND = ACTION_PROLOGUE + "EXPAND";
    static final String ACTION_SAVE = ACTION_PROLOGUE + "SAVE";
    static final String ACTION_CANCEL = ACTION_PROLOGUE + "CANCEL";

    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PROLOGUE + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PROLOGUE + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PROLOGUE + "PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PROLOGUE + "PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = BROADCAST_PROLOGUE + "ERROR";

    static final String EXTRA_STATUS = EXTRA_PROLOGUE + "STATUS";
    static final String EXTRA_FILENAME = EXTRA_PROLOGUE + "FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PROLOGUE + "MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PROLOGUE + "PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PROLOGUE + "SAVE_AFTER_EXPANDING";
    static final String EXTRA_FILES_RES_ID = EXTRA_PROLOGUE + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PROLOGUE + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PROLOGUE + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PROLOGUE + "TRACK_TYPES_RES_ID";

    /**
     * Used only when a LOAD intent has no EXTRA_MAX_AGE_MILLISECS extra, which makes files older
     * than one day load as STALE.
     */
    private static final long DEFAULT_STALENESS_MAX_MILLISECONDS = AlarmManager.INTERVAL_DAY;
    
    /**
     * Volatile because the worker thread writes it while onDestroy on the main thread reads it;
     * setStatus mirrors every change into preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced for each load and save; onStartCommand and onDestroy on the main thread may mark it
     * CANCELLED while the worker thread is using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Static, so it is shared by every instance of the service and outlives a stopped service; it
     * is the input for EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
	/**
	 * Set only by ACTION_CANCEL and never cleared, so every later LOAD or EXPAND handled by the
	 * same instance ends as cancelled.
	 */
	private volatile boolean cancelled;

    public Audio456075_PlaylistManager() {
		// The string names the IntentService worker thread.
		super("Audio456075_PlaylistManager");
	}
    
    static Intent buildLoadIntent(Context context, String filename) {
		
		Intent loadPlaylistIntent = new Intent(Audio456075_PlaylistManager.ACTION_LOAD, null, context,
    			Audio456075_PlaylistManager.class);
    	loadPlaylistIntent.putExtra(Audio456075_PlaylistManager.EXTRA_FILENAME, filename);
    	// A maximum age of 0 turns off the staleness check in loadPlaylist, so a file loads
    	// however old it is.
    	loadPlaylistIntent.putExtra(Audio456075_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long)0);
		return loadPlaylistIntent;
	}

	/**
	 * Returns null unless the playlist was loaded. Status ends as FRESH, STALE, NOT_FOUND or
	 * ERROR_LOADING. If the loader is cancelled after open, status stays as set by the caller.
	 */
	private Playlist loadPlaylist(String filename, long stalenessMaxMilliseconds) {
    	
    	Playlist playlist = null;
    	
    	// A new loader is made on each call, so a cancel from onStartCommand reaches the load that
    	// is currently running.
    	this.loader = new Playlist.PlaylistLoader();

    	if (this.loader != null) {
    		
    		try {
    			
    			// Example: with a one-day maximum (86,400,000 ms) and a file modified two hours
    			// before now, age is 7,200,000 and the playlist loads as FRESH. A lastModified
    			// later than now gives a negative age, which counts as STALE unless the check is
    			// off.
    			long now = System.currentTimeMillis();
    			this.loader.open(this, filename);
    			if (!this.loader.isCancelled() && !this.loader.hasFailed()) {

    				long age = now - this.loader.lastModified;
    				
    				// A non-positive maximum age disables the staleness check.
    	    		if (stalenessMaxMilliseconds <= 0L || age >= 0L && age <= stalenessMaxMilliseconds) {
    	    		
    	    			playlist = this.loader.read(this);
    	    			this.setStatus(PlaylistStatus.FRESH);
    	    			// AudioService hears about the playlist here, before onHandleIntent sets
    	    			// currentPlaylist and broadcasts.
    	    			AudioService.onPlaylistLoaded(playlist);
    	    		}
    	    		else {
    	    			
    	    			this.setStatus(PlaylistStatus.STALE);
    	    		}
    			}
    			else if (this.loader.hasFailed()) {
    				
    				this.setStatus(PlaylistStatus.ERROR_LOADING);
    			}
    		}
    		catch (FileNotFoundException e) {
    			
    			this.setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException e) {
    			
    			e.printStackTrace();
    			this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	
    	return playlist;
    }



	/**
	 * Reads the stored status rather than the field, so it works from any component. It returns
	 * UNKNOWN when nothing has been stored yet, and valueOf throws IllegalArgumentException if the
	 * stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
    	
    	PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    	SharedPreferences statePrefsFile = context.getSharedPreferences(Audio456075_PlaylistManager.STATE_PREFS_FILE_NAME, Context.MODE_PRIVATE);
    	if (statePrefsFile != null && statePrefsFile.contains("STATUS"))
    		playlistStatus = PlaylistStatus.valueOf(statePrefsFile.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	return playlistStatus;
    }

	static Playlist getCurrentPlaylist() {
    	
		return Audio456075_PlaylistManager.currentPlaylist;
    }

	/**
	 * Returns the part that the ACTION_ and BROADCAST_ strings share, up to and including
	 * "PlaylistManager.".
	 */
	public static String getActionPrefix() {
		
		return Audio456075_PlaylistManager.PACKAGE_NAME_PREFIX + ".PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {

		Audio456075_PlaylistManager.currentPlaylist = playlist;
	}

    static boolean isExpanding(ContextWrapper context) {
    	
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here, but SAVING does not.
     */
    static boolean isLoading(ContextWrapper context) {
    	
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * SAVING and EXPANDING count as busy, but plain LOADING does not.
     */
    static boolean isBusy(ContextWrapper context) {
    	
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private void savePlaylist(Playlist playlist, String filename) {
    	
    	// A null playlist, for example a SAVE with no currentPlaylist, or a null or empty name
    	// gives ERROR_SAVING without touching any file.
    	if (playlist == null || filename == null || "".equals(filename)) {
    		
    		this.setStatus(PlaylistStatus.ERROR_SAVING);
    		this.broadcastError(filename, null);
    		return;
    	}

		this.setStatus(PlaylistStatus.SAVING);
		// The loader wraps the playlist to write it. Because status is SAVING for the whole write,
		// onDestroy leaves this loader uncancelled.
		this.loader = new Playlist.PlaylistLoader(playlist);
		if (this.loader != null) {

			try {

				this.loader.write(this, filename);
	    		// SAVED is set before the broadcast, so receivers that call readStatus see the
	    		// final state.
	    		this.setStatus(PlaylistStatus.SAVED);
	    		Intent playlistSavedIntent = new Intent();
	    		playlistSavedIntent.setAction(Audio456075_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
	    		playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    		playlistSavedIntent.putExtra(Audio456075_PlaylistManager.EXTRA_FILENAME, filename);
	    		this.broadcastManager.sendBroadcast(playlistSavedIntent);
			}
			catch (IOException e) {
				
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_SAVING);
				this.broadcastError(filename, null);
			}
		}
    }
	
	/**
	 * commit writes synchronously, so a readStatus in another component sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		
		this.status = status;
    	SharedPreferences statePrefsFile = this.getSharedPreferences(Audio456075_PlaylistManager.STATE_PREFS_FILE_NAME, Context.MODE_PRIVATE);
    	if (statePrefsFile != null) {
    		
    		SharedPreferences.Editor statePrefsEditor = statePrefsFile.edit();
    		if (statePrefsEditor != null) {
    			
    			statePrefsEditor.putString("STATUS", status.name());
    			statePrefsEditor.commit();
    		}
    	}
	}

    /**
     * Reports whatever status is current, so callers set the specific error or cancel status
     * before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
    	
		Intent errorIntent = new Intent();
		errorIntent.setAction(Audio456075_PlaylistManager.BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(Audio456075_PlaylistManager.EXTRA_STATUS, this.status.name());
		if (filename != null)
			errorIntent.putExtra(Audio456075_PlaylistManager.EXTRA_FILENAME, filename);
		if (playlistId != null)
			errorIntent.putExtra(Audio456075_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		this.broadcastManager.sendBroadcast(errorIntent);
    }

    @Override
    public void onCreate() {
    	super.onCreate();
		// Every broadcast in this class goes through this manager, so it must be set before any
		// intent is handled.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

		// A running or pending load is cancelled unless a save is in progress, so a write that has
		// started is allowed to finish.
		if (this.status != PlaylistStatus.SAVING && this.loader != null
				&& (this.loader.isPending() || this.loader.isRunning())) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
    	super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // This runs on the main thread before the intent is queued, so CANCEL takes effect at once
        // instead of waiting behind the request being handled.
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio456075_PlaylistManager.ACTION_CANCEL.equals(action)) {
            	
        		this.cancelled = true;
        		if (this.loader != null) {
        			
    				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        		}
        		if (this.expander != null) {
        			
        			this.expander.cancel();
        		}
        		// super.onStartCommand still queues the CANCEL intent afterwards, and it reaches
        		// onHandleIntent, which ignores it.
        		this.stopSelf();
            }
        }

    	return super.onStartCommand(intent, flags, startId);
    }

	@Override
	protected void onHandleIntent(Intent intent) {

		Playlist playlist;
		
		if (intent != null) {
		    final String action = intent.getAction();
			if (Audio456075_PlaylistManager.ACTION_LOAD.equals(action)) {
				
				// LOADING is stored first; if loadPlaylist returns early because of a cancel, this
				// is the status that remains until the cancel branch replaces it.
				this.setStatus(PlaylistStatus.LOADING);
	    		String filename = intent.getStringExtra(Audio456075_PlaylistManager.EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(Audio456075_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, Audio456075_PlaylistManager.DEFAULT_STALENESS_MAX_MILLISECONDS);
				if (filename != null && !"".equals(filename)) {
					
					playlist = this.loadPlaylist(filename, maxAge);
					// Cancellation is checked only after loading returns. A cancel flag on the
					// service, the loader or the expander discards the result, even a successfully
					// read playlist.
					if (!(this.cancelled
							|| this.loader != null && this.loader.isCancelled()
							|| this.expander != null && this.expander.isCancelled())) {
	
						if (playlist != null) {
			        		if (playlist != null) {
			        			Intent playlistLoadedIntent = new Intent();
			        			playlistLoadedIntent.setAction(Audio456075_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
			        			playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        			// currentPlaylist changes only on a successful, uncancelled load.
			        			Audio456075_PlaylistManager.currentPlaylist = playlist;
			        			playlistLoadedIntent.putExtra(Audio456075_PlaylistManager.EXTRA_FILENAME, filename);
			        			playlistLoadedIntent.putExtra(Audio456075_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
			        			this.broadcastManager.sendBroadcast(playlistLoadedIntent);
			        		}
		        		}
				        else {
				        	
		        			// Status here is STALE, NOT_FOUND or ERROR_LOADING.
		        			Intent playlistNotLoadedIntent = new Intent();
		        			playlistNotLoadedIntent.setAction(Audio456075_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		        			playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        			playlistNotLoadedIntent.putExtra(Audio456075_PlaylistManager.EXTRA_STATUS, this.status.name());
		        			playlistNotLoadedIntent.putExtra(Audio456075_PlaylistManager.EXTRA_FILENAME, filename);
		        			this.broadcastManager.sendBroadcast(playlistNotLoadedIntent);
				        }
					}
					else {
						
						// CANCELLED_LOADING replaces whatever status loadPlaylist left.
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
			    		this.broadcastError(filename, null);
					}
				}
				else {
					
					// A missing or empty filename is reported as a load error without creating a
					// loader.
					this.setStatus(PlaylistStatus.ERROR_LOADING);
		    		this.broadcastError(filename, null);
				}
			}
			else if (Audio456075_PlaylistManager.ACTION_EXPAND.equals(action)) {
				
				this.setStatus(PlaylistStatus.EXPANDING);
				
				// EXPAND works on the playlist left by an earlier LOAD or setCurrentPlaylist; with
				// none, the error broadcast has no playlist id.
				Playlist sourcePlaylist = Audio456075_PlaylistManager.currentPlaylist;
				String playlistId = null;
				if (sourcePlaylist != null) {
					
					playlistId = sourcePlaylist.id;

					int filesResId = intent.getIntExtra(Audio456075_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(Audio456075_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(Audio456075_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(Audio456075_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
		    		String filename = intent.getStringExtra(Audio456075_PlaylistManager.EXTRA_FILENAME);
		    		// Only an empty string turns the save off. A null filename passes this test,
		    		// and the later save fails with ERROR_SAVING.
		    		boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra(Audio456075_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false) : false;		

					// A cancel that arrived before expansion started skips building the expander
					// entirely.
					if (this.cancelled) {
						
						playlist = null;
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, sourcePlaylist.id);
						return;
					}
					else if (sourcePlaylist != null) {
		
						Resources resources = this.getResources();
						if (resources != null) {
							
							// The expander is stored in the field before building, so
							// onStartCommand can cancel it while build runs.
							this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							if (this.expander != null) {
		
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
		
								this.expander.title = sourcePlaylist.title;
								this.expander.author = sourcePlaylist.author;
								this.expander.description = sourcePlaylist.description;
								this.expander.category = sourcePlaylist.category;
		
								// The four arrays are passed in resource order, and the build
								// result becomes the new playlist; the source metadata was copied
								// across just above.
								playlist = this.expander.withResources(this, files, titles, descriptions, trackTypes).build();
							}
							else {
								
								playlist = null;
							}
						}
						else {
							
							playlist = null;
						}
		
					}
					else {
						
						playlist = null;
					}
					
					// A cancel during building wins over a playlist that was built, so
					// currentPlaylist keeps the source playlist.
					if ((this.expander != null) && this.expander.isCancelled()) {
						
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    		this.broadcastError(null, playlistId);
					}
					else if (playlist != null) {
		
						// Order: the status becomes EXPANDED, AudioService is told,
						// currentPlaylist is replaced and the broadcast is sent. An optional save
						// then moves the status on to SAVING and then SAVED or ERROR_SAVING.
						this.setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
		        		if (playlist != null) {
		        			Intent playlistExpandedIntent = new Intent();
		        			playlistExpandedIntent.setAction(Audio456075_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		        			playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        			Audio456075_PlaylistManager.currentPlaylist = playlist;
		        			playlistExpandedIntent.putExtra(Audio456075_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
		        			this.broadcastManager.sendBroadcast(playlistExpandedIntent);
		        		}
		        		if (saveAfterExpanding)
		                    this.savePlaylist(playlist, filename);
					}
					else {
		
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
			    		this.broadcastError(null, playlistId);
					}
				}
				else {
					
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		this.broadcastError(null, null);
				}
			}
			else if (Audio456075_PlaylistManager.ACTION_SAVE.equals(action)) {
				
				// savePlaylist sets SAVING again, or ERROR_SAVING if currentPlaylist is null or
				// the filename is missing.
				this.setStatus(PlaylistStatus.SAVING);
				this.savePlaylist(Audio456075_PlaylistManager.currentPlaylist, intent.getStringExtra(Audio456075_PlaylistManager.EXTRA_FILENAME));
			}
			else if (Audio456075_PlaylistManager.ACTION_CANCEL.equals(action)) {
				
				// Cancellation is handled in onStartCommand.
				;
			}
		}
	}
}
