/*
 * Runs playlist work queued as LOAD, EXPAND and SAVE intents one at a time on the IntentService
 * worker thread, while CANCEL is caught on the main thread in onStartCommand, where it only sets a
 * flag and cancels the live loader or expander. Each step records its PlaylistStatus in a volatile
 * field and in private SharedPreferences, so the static getStatus and is* helpers can read
 * progress from any context. A static currentPlaylist links the actions: a fresh load or an
 * expansion sets it, and EXPAND and SAVE read it, so one of those or setCurrentPlaylist must come
 * first. Outcomes go out as local broadcasts carrying filename, playlist id or status extras.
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

public class Audio456076_PlaylistManager extends IntentService
{
	/**
	 * Shared by every instance and by the static callers, so it outlives a single run of the
	 * service while the class stays loaded.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile; the
	 * static queries read the persisted copy in SharedPreferences instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent in onStartCommand; nothing in this class resets it, so it holds
	 * for the rest of this instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Kept so CANCEL and onDestroy can reach the running loader; savePlaylist also stores its
	 * writer here.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	public Audio456076_PlaylistManager()
	{
		super(Audio456076_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Builds a LOAD intent for the given file. The max age of 0 turns off the staleness test in
	 * loadPlaylist, so any existing file is read as fresh; the one-day default in onHandleIntent
	 * applies only when the extra is absent.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		Intent intent =
			new Intent("com.selririx.ringtonesmobilelegends.Audio456076.PlaylistManager.action.LOAD", null,
				context, Audio456076_PlaylistManager.class);

		intent.putExtra("com.selririx.ringtonesmobilelegends.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.selririx.ringtonesmobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Reads the last status any instance persisted, or UNKNOWN when none was written. The stored
	 * string goes through valueOf, so it must be a PlaylistStatus constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
			contextWrapper.getSharedPreferences(
				"com.selririx.ringtonesmobilelegends.Audio456076.PlaylistManager",
				Context.MODE_PRIVATE);

		if ((prefs != null) && (prefs.contains("STATUS")))
		{
			String statusString =
				prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}

		return status;
	}

	/**
	 * Common prefix of this service's action and broadcast names.
	 */
	public static String getActionPrefix()
	{
		return "com.selririx.ringtonesmobilelegends.Audio456076.PlaylistManager.";
	}

	/**
	 * Lets callers supply the playlist that the next EXPAND or SAVE will use.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(final ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING counts as loading too; SAVING does not.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Obtained before any intent is handled, since every result path broadcasts through it.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// don't cancel the save if in progress
		if (this.status != PlaylistStatus.SAVING)
		{
			if (this.playlistLoader != null)
			{
				if (this.playlistLoader.isPending() || this.playlistLoader.isRunning())
				{
					// Only a loader that is still pending or running is marked CANCELLED; a
					// finished one keeps its state.
					this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		// The expander is cancelled whatever the status, unlike the loader above.
		if (this.playlistExpander != null)
		{
			if (this.playlistExpander.isPending() || this.playlistExpander.isRunning())
			{
				this.playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	/* (non-Javadoc)
		* @see android.app.Service#onStartCommand(android.content.Intent, int, int)
		*/
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// Runs on the main thread when the intent arrives, before it is queued for onHandleIntent,
		// so CANCEL can act while the worker is still busy with an earlier intent.
		if (intent != null)
		{
			String action = intent.getAction();

			if ("com.selririx.ringtonesmobilelegends.Audio456076.PlaylistManager.action.CANCEL".equals(action))
			{
				this.cancelled = true;

				if (this.playlistLoader != null)
				{
					this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (this.playlistExpander != null)
				{
					this.playlistExpander.cancel();
				}

				// Asks the service to stop once the live work has been marked cancelled.
				this.stopSelf();
			}
		}

		// CANCEL is still passed on here, so it is queued too and reaches onHandleIntent, where it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();

			if ("com.selririx.ringtonesmobilelegends.Audio456076.PlaylistManager.action.LOAD".equals(action))
			{
				// LOADING is set first so isLoading reports it while the file is read.
				this.setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra("com.selririx.ringtonesmobilelegends.PlaylistManager.extra.FILENAME");
				// Defaults to one day when the extra is missing; createLoadIntent always sends 0,
				// which disables the age check.
				long maxAgeMillis =
					intent.getLongExtra("com.selririx.ringtonesmobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS",
						(DateUtils.DAY_IN_MILLIS * 1));

				// A null or empty filename skips loading and reports ERROR_LOADING.
				if ((filename != null) && !"".equals(filename))
				{
					// Any of three cancel sources counts: the CANCEL flag, or the loader or
					// expander reporting cancelled. A null playlist that was not cancelled is
					// reported as not loaded, with the status loadPlaylist left (STALE, NOT_FOUND
					// or ERROR_LOADING).
					Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);

					// was the loading cancelled?
					if (!this.cancelled
						&&
						((this.playlistLoader == null) || !this.playlistLoader.isCancelled())
						&&
						((this.playlistExpander == null) || !this.playlistExpander.isCancelled()))
					{
						// no the loading wasn't cancelled...
						if (playlist != null)
						{
							this.onPlaylistFreshLoaded(filename, playlist);
						}
						else
						{
							this.onPlaylistNotLoaded(filename);
						}
					}
					else
					{
						// yes the loading was cancelled
						this.onPlaylistCancelledLoading(filename);
					}
				}
				else
				{
					// LOAD fail
					this.onPlaylistErrorLoading(filename);
				}
			}
			else if ("com.selririx.ringtonesmobilelegends.Audio456076.PlaylistManager.action.EXPAND".equals(action))
			{
				// Set before currentPlaylist is read, so isExpanding and isSavingOrExpanding
				// report it.
				this.setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				// The playlist to expand must already be current from a load, an earlier expansion
				// or setCurrentPlaylist; null ends in ERROR_EXPANDING with no id.
				Playlist unexpandedPlaylist = Audio456076_PlaylistManager.currentPlaylist;

				if (unexpandedPlaylist != null)
				{
					String unexpandedPlaylistId = unexpandedPlaylist.id;
					// Each of the four ids must name a string-array resource; 0 is used when an
					// extra is missing.
					int filesResId =
						intent.getIntExtra("com.selririx.ringtonesmobilelegends.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId =
						intent.getIntExtra("com.selririx.ringtonesmobilelegends.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId =
						intent.getIntExtra("com.selririx.ringtonesmobilelegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId =
						intent.getIntExtra("com.selririx.ringtonesmobilelegends.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.selririx.ringtonesmobilelegends.PlaylistManager.extra.FILENAME");
					// Only an empty filename blocks saving here. For example, a null filename with
					// SAVE_AFTER_EXPANDING true gives true, and savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfterExpanding =
						(!"".equals(filename)
							&&
							intent.getBooleanExtra("com.selririx.ringtonesmobilelegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					// was the expanding cancelled?
					if (this.cancelled)
					{
						// yes the expanding was cancelled
						this.onPlaylistCancelledExpanding(unexpandedPlaylist.id);
						// Returning here means no expander is built and nothing is saved.
						return;
					}
					else
					{
						// no the expanding wasn't cancelled...

						if (unexpandedPlaylist != null)
						{
							// If resources are null, playlist stays null and the error path below
							// reports ERROR_EXPANDING.
							Resources resources = this.getResources();

							if (resources != null)
							{
								// Kept in a field so CANCEL or onDestroy can cancel it while
								// tracks are added. Fields other than id and name are copied over
								// before withResources.
								this.playlistExpander =
									new Playlist.PlaylistExpander(
										unexpandedPlaylist.id,
										unexpandedPlaylist.title);

								if (this.playlistExpander != null)
								{
									// The four arrays are read in full and handed to withResources
									// together.
									String[] filesValues =
										resources.getStringArray(filesResId);
									String[] titlesValues =
										resources.getStringArray(titlesResId);
									String[] descriptionsValues =
										resources.getStringArray(descriptionsResId);
									String[] trackTypesValues =
										resources.getStringArray(trackTypesResId);

									this.playlistExpander.description =
										unexpandedPlaylist.description;
									this.playlistExpander.imageUrl =
										unexpandedPlaylist.imageUrl;
									this.playlistExpander.author =
										unexpandedPlaylist.author;
									this.playlistExpander.version =
										unexpandedPlaylist.version;

									// build() yields the expanded playlist that later replaces the
									// current one.
									playlist =
										this.playlistExpander.withResources(
											this, filesValues,
											titlesValues,
											descriptionsValues,
											trackTypesValues).build();
								}
							}
						}
					}

					// Checked again after building, because CANCEL can arrive on the main thread
					// while withResources runs.
					if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
					{
						// expanding cancelled midstream
						this.onPlaylistCancelledExpanding(unexpandedPlaylistId);
					}
					else
					{
						if (playlist != null)
						{
							// The expanded playlist becomes current before the optional save,
							// which writes the same object.
							this.onPlaylistExpanded(unexpandedPlaylist, playlist);

							if (saveAfterExpanding)
							{
								// Status then moves from EXPANDED through SAVING to SAVED or
								// ERROR_SAVING.
								this.savePlaylist(playlist, filename);
							}
						}
						else
						{
							// Reached when no playlist was built, such as when resources are null.
							this.onPlaylistErrorExpanding(unexpandedPlaylistId);
						}
					}
				}
				else
				{
					// could not expand a null playlist
					this.onPlaylistErrorExpanding(null);
				}
			}
			else if ("com.selririx.ringtonesmobilelegends.Audio456076.PlaylistManager.action.SAVE".equals(action))
			{
				// Saves whatever playlist is current; with none, savePlaylist reports
				// ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);

				Playlist playlist = Audio456076_PlaylistManager.currentPlaylist;
				String filename = intent.getStringExtra("com.selririx.ringtonesmobilelegends.PlaylistManager.extra.FILENAME");

				this.savePlaylist(playlist, filename);
			}
			else if ("com.selririx.ringtonesmobilelegends.Audio456076.PlaylistManager.action.CANCEL".equals(action))
			{
				// this is handled by onStartCommand
			}
		}
	}

	/**
	 * Returns the playlist only when it is fresh. Otherwise it returns null with status STALE,
	 * NOT_FOUND or ERROR_LOADING. A cancelled loader also returns null and leaves the status at
	 * LOADING; a failed one gives ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		// A new loader is created for each load, replacing any earlier loader or writer in the
		// field.
		this.playlistLoader = new Playlist.PlaylistLoader();

		if (this.playlistLoader != null)
		{
			try
			{
				// The clock is read before opening, so age is measured from the start of the load.
				long now = System.currentTimeMillis();

				this.playlistLoader.open(this, filename);

				if (!this.playlistLoader.isCancelled() && !this.playlistLoader.hasFailed())
				{
					long modifiedTime = this.playlistLoader.lastModified;
					long age = (now - modifiedTime);

					// With a one-day limit, a file modified two days ago gives age 172800000 ms,
					// over 86400000, so the status is STALE and null is returned. A negative age,
					// from a modification time later than now, is stale too; a maxAgeMillis of 0
					// or less skips the check.
					if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
					{
						this.setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = this.playlistLoader.read(this);
						this.setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist here, before onPlaylistFreshLoaded sends
						// PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (this.playlistLoader.hasFailed())
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is caught before its superclass IOException, so a missing
				// file gets NOT_FOUND rather than ERROR_LOADING.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Writes the playlist to the file and broadcasts PLAYLIST_SAVED; reports ERROR_SAVING with the
	 * filename when the playlist or filename is missing or the write throws IOException.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if ((playlist == null)
			||
			(filename == null)
			||
			"".equals(filename))
		{
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
		else
		{
			this.setStatus(PlaylistStatus.SAVING);
			// The writer replaces the loader field; while the status is SAVING, onDestroy leaves
			// it uncancelled.
			this.playlistLoader = new Playlist.PlaylistLoader(playlist);

			if (this.playlistLoader == null)
			{
				return;
			}

			try
			{
				this.playlistLoader.write(this, filename);
				this.setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction("com.selririx.ringtonesmobilelegends.Audio456076.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.selririx.ringtonesmobilelegends.PlaylistManager.extra.FILENAME", filename);
				this.broadcastManager.sendBroadcast(intent);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_SAVING);
				this.broadcastError(filename, null);
			}
		}
	}

	/**
	 * Makes the loaded playlist current so later EXPAND and SAVE intents work on it, then
	 * broadcasts its filename and id.
	 */
	private void onPlaylistFreshLoaded(final String filename, final Playlist playlist)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction("com.selririx.ringtonesmobilelegends.Audio456076.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			Audio456076_PlaylistManager.currentPlaylist = playlist;
			intent.putExtra("com.selririx.ringtonesmobilelegends.PlaylistManager.extra.FILENAME", filename);
			intent.putExtra("com.selririx.ringtonesmobilelegends.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			this.broadcastManager.sendBroadcast(intent);
		}
	}

	private void onPlaylistExpanded(final Playlist unexpandedPlaylist, final Playlist playlist)
	{
		// Status and AudioService are updated before the null check; onHandleIntent calls this
		// only with a non-null playlist.
		this.setStatus(PlaylistStatus.EXPANDED);
		AudioService.onPlaylistExpanded(playlist);

		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction("com.selririx.ringtonesmobilelegends.Audio456076.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			Audio456076_PlaylistManager.currentPlaylist = playlist;
			intent.putExtra("com.selririx.ringtonesmobilelegends.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			this.broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Each cancel and error helper sets its status before broadcastError, which copies that status
	 * into the ERROR broadcast.
	 */
	private void onPlaylistCancelledExpanding(final String unexpandedPlaylistId)
	{
		this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		this.broadcastError(null, unexpandedPlaylistId);
	}

	private void onPlaylistErrorExpanding(final String unexpandedPlaylistId)
	{
		this.setStatus(PlaylistStatus.ERROR_EXPANDING);
		this.broadcastError(null, unexpandedPlaylistId);
	}

	private void onPlaylistErrorLoading(final String filename)
	{
		this.setStatus(PlaylistStatus.ERROR_LOADING);
		this.broadcastError(filename, null);
	}

	private void onPlaylistCancelledLoading(final String filename)
	{
		this.setStatus(PlaylistStatus.CANCELLED_LOADING);
		broadcastError(filename, null);
	}

	/**
	 * Uses its own PLAYLIST_NOT_LOADED action rather than ERROR and carries the status
	 * loadPlaylist left, so receivers can tell a stale file from a missing one.
	 */
	private void onPlaylistNotLoaded(final String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.selririx.ringtonesmobilelegends.Audio456076.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.selririx.ringtonesmobilelegends.PlaylistManager.extra.STATUS", this.status.name());
		intent.putExtra("com.selririx.ringtonesmobilelegends.PlaylistManager.extra.FILENAME", filename);
		this.broadcastManager.sendBroadcast(intent);
	}

	private void setStatus(PlaylistStatus status)
	{
		// The field is updated first, then the same name is committed synchronously to the
		// preferences file that getStatus reads.
		this.status = status;

		SharedPreferences prefs =
			this.getSharedPreferences("com.selririx.ringtonesmobilelegends.Audio456076.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends one ERROR broadcast with the current status; filename and playlist id extras are added
	 * only when non-null, so a receiver may get one, the other or neither.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.selririx.ringtonesmobilelegends.Audio456076.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.selririx.ringtonesmobilelegends.PlaylistManager.extra.STATUS", this.status.name());

		if (filename != null)
		{
			intent.putExtra("com.selririx.ringtonesmobilelegends.PlaylistManager.extra.FILENAME", filename);
		}

		if (playlistId != null)
		{
			intent.putExtra("com.selririx.ringtonesmobilelegends.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns the shared playlist, which is null until a load, an expansion or setCurrentPlaylist
	 * sets it.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

}
