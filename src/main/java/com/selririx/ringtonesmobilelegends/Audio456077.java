/*
 * Shows a playlist of audio tracks and controls their playback. Commands reach a bound
 * AudioService as started intents, and its state, position, now-playing text and errors come back
 * as local broadcasts; a bound AudioCacheService keeps per-track download records that
 * CacheSyncTask reconciles with the list on a background thread. Audio456077_PlaylistManager
 * loads, expands and saves expandable playlists, and its broadcasts swap in a new playlist.
 * onStart binds the services and registers the receivers, onStop releases them, and the playlist,
 * audioService and cacheService fields are shared by these paths. A context menu also fetches
 * track info into a dialog and sets a track as ringtone, notification or alarm sound after
 * permission checks.
 */
package com.selririx.ringtonesmobilelegends;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport buttons and as the item-click and context-menu
 * listener of PlaylistAdapter; refreshList passes this activity to the adapter for all three
 * roles. Every callback here runs on the main thread, while CacheSyncTask reads playlist,
 * audioService and cacheService from a background thread.
 */
public class Audio456077 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Static, so it is shared by every instance of this activity; isParentReachable is its one
     * caller here.
     */
    private static AndromoActivity.NavHelper navHelper = new AndromoActivity.NavHelper();
    private View trackInfoView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * True while the track info dialog (id 2) is meant to be visible: showTrackInfo sets it, the
     * dialog's OK button and cancel clear it, and onPrepareDialog fills the dialog only when it is
     * set. It is saved across recreation under "ShowingTrackInfo".
     */
    boolean showingTrackInfo;
    /**
     * Stays -1 until onCreate fills it from AppColors.getDefaultSourceId; it only picks the app
     * name used in share text.
     */
    int appSourceId = -1;
    /**
     * Sound type of a set-as request waiting on a permission, using the request-code constants 1,
     * 2 or 3; -1 means no request. It is cleared on every outcome: grant, denial, dialog cancel or
     * negative button.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist position of the track that the pending set-as request applies to; -1 when none. It
     * travels beside pendingPermissionType and is cleared with it.
     */
    private int pendingPermissionTrack = -1;
    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new shuffle or repeat message replaces the shown text
     * instead of queuing another toast behind it.
     */
    private Toast toast = null;
    /**
     * Tint for active controls; applyThemeColors overwrites it at the end of onCreate and again
     * when the toolbar swatch arrives.
     */
    private int accentColor = 0xDFFFFFFF;
    private int toolbarColor;
    /**
     * True when Playlist.isExpandable reports that the track arrays must be expanded by the
     * playlist manager. It decides whether onCreate loads the list from the manager, whether
     * onStop saves it and whether onRestart reloads it, and it is saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * One-shot request to play track 0 once both the playlist and the service are present;
     * onServiceConnected and refreshList consume and clear it.
     */
    private boolean pendingFirstTrackPlay;
    /**
     * Tint for inactive shuffle and repeat indicators; applyThemeColors sets it to a muted form of
     * accentColor when a toolbar theme exists.
     */
    private int dimColor = 0xDFFFFFFF;
    private AudioService audioService;
    /**
     * Set by onServiceConnected and cleared by onServiceDisconnected or onStop; it tells whether
     * audioService came from a live connection.
     */
    private boolean serviceBound = false;
    /**
     * Marks a bindService call still waiting for its connection, so onStart and playTrackAt do not
     * bind twice; onStop unbinds when this or serviceBound is set and clears both.
     */
    private boolean serviceBindRequested = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Blink phase: each blinker tick shows the current time when set, hides it when clear, then
     * flips it.
     */
    private boolean timeTextToggle = false;
    /**
     * The refresh action item, held only when refreshNeeded kept it in the menu; null otherwise,
     * which the spinner methods test before touching it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh spinner was requested while no menu item existed yet;
     * onCreateOptionsMenu starts the spinner when it finds this set. Saved as
     * "StartProgressWhenActionReady".
     */
    private boolean progressActive;
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists and saved as
     * "NeedRefreshAction".
     */
    private boolean refreshNeeded;
    /**
     * The list shown in the RecyclerView. It can be replaced by the service's instance on connect
     * or by the manager's instance on a load or expand broadcast, and CacheSyncTask reads it from
     * its background thread.
     */
    private Playlist playlist;
    /**
     * Set while a configuration change retains state, and cleared again in onPause.
     */
    private boolean retainingConfig;
    /**
     * The three receivers below are non-null exactly while registered with broadcastManager:
     * onStart creates and registers each one, onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheBindingHolder cacheRequest;
    /**
     * Set when cacheConnection connects and cleared on disconnect or in onStop; onStart binds the
     * cache service only while this is false.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    /**
     * Created with the activity on the main thread, so runnables posted to it run there; track
     * info results and lookup failures use it to touch dialogs and toasts.
     */
    private final Handler handler = new Handler();
    /**
     * At most one sync task is tracked; syncCache cancels the previous one before starting a new
     * one, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Last text passed to setTrackTitle. It is saved across recreation, and other code compares it
     * with the no_track string to decide whether a new title may replace it.
     */
    private String statusText;
    /**
     * Scroll offset of the track info dialog, read from its ScrollView when state is saved and
     * reapplied when the dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * These six strings are what the track info dialog shows; showTrackInfo fills them,
     * onPrepareDialog reads them, and all are saved and restored so the dialog can be rebuilt
     * after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means a lookup is pending. It is saved as a
     * parcelable, and a restored value marks a pending lookup in onCreate.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Volatile because it can be written from a lookup callback off the main thread and read on
     * the main thread; isNotLastBadHtml compares a track URL with it to skip a repeat fetch.
     */
    volatile String lastBadHtml;
    /**
     * The running info lookup; the progress dialog's cancel listener and onDestroy cancel it.
     */
    InfoLoadTask trackInfoTask;
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; whichever of
     * onServiceConnected and refreshList finds both playlist and service first plays it and resets
     * this to -1.
     */
    private int autoPlayTrack = -1;
    private static boolean isFirstRun = true;
    /**
     * Wires this activity to AudioService: on connect it reconciles the activity's playlist with
     * the one the service holds and runs any pending autoplay.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName component, IBinder service) {
            // The service comes from the binder's serviceReference and may be null, so the steps
            // below test audioService before using it.
            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
            serviceBound = true;
            // Refreshes the seek bar, times, title and buttons from the service before the
            // playlists are reconciled, and resumes the blink when the service sits paused on this
            // playlist.
            updatePlaybackUi();
            if (audioService != null && isPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks takes this activity's playlist, starting at index 0
                // with auto-start off so nothing plays just because the list was handed over.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else {
                    // When the service already holds the same playlist, the activity adopts the
                    // service's instance so both share one current index and playback state, and
                    // the adapter is pointed at it.
                    Boolean replacePlaylist = playlist.isSamePlaylist(servicePlaylist);
                    if (replacePlaylist) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit autoplay index wins over the first-track request; both are one-shot
                // and cleared once used.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingFirstTrackPlay = false;
                } else if (pendingFirstTrackPlay) {
                    playTrackAt(0);
                    pendingFirstTrackPlay = false;
                }
            }
            // The indicators read the modes from preferences, so they are redrawn after the
            // connection changes the playlists.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
        @Override
        public final void onServiceDisconnected(ComponentName component) {
            // Only the flag is cleared; audioService still holds the last reference.
            serviceBound = false;
        }
    };
    /**
     * Connects to AudioCacheService; switchFile runs before loadAndMerge, so this activity's own
     * cache file is merged into the shared "audio_cache.dat" store, then syncCache reconciles
     * those records with the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName component, IBinder service) {
            cacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
            cacheServiceBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio456077_cache.dat");
            syncCache();
        }
        @Override
        public final void onServiceDisconnected(ComponentName component) {
            // The cacheService reference is left as it was; only the flag and cacheRequest are
            // cleared.
            cacheServiceBound = false;
            cacheRequest = null;
        }
    };
    /**
     * Blink step used while playback is paused: it alternates the current-time text between
     * visible and invisible on each run, and skips when the view has not been found yet.
     */
    private BlinkHandler blinker = new BlinkHandler(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (timeTextToggle)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                timeTextToggle = !timeTextToggle;
            }
        }
    });
    /**
     * Polls the service for its position and reschedules itself every 1000 ms while playing. It
     * stops rescheduling once playback stops or when the service or seekBar is null, and onStop
     * sets seekBar to null, which ends the loop at the next tick.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null || seekBar == null) {
                return;
            }
            int position = audioService.getPosition();
            // A position of -1 means the service has none, so the time text falls back to "0:00".
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }
    };

    /**
     * Handles the return from the system write-settings screen opened by
     * requestWriteSettingsPermission. If the permission is now held, the saved request continues
     * into the storage-permission step; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultFlags, Intent intent) {
        if (requestCode == MY_PERMISSIONS_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                int type = pendingPermissionType;
                int track = pendingPermissionTrack;
                if (type != -1 && track != -1)
                    setAsTypeWithPermission(type, track);
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultFlags, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the music-control buttons by view id; a null view or a play, pause or stop press
     * before the service is bound does nothing.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService == null) {
                return;
            }
            // Play hands this activity's playlist to the service and starts it at the playlist's
            // current index, or at index 0 when there is no playlist, with player type 0.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            Intent playbackIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            int trackIndex = 0;
            if (playlist != null) {
                trackIndex = playlist.currentIndex();
            }
            playbackIntent.putExtra("com.selririx.ringtonesmobilelegends.extra.TRACK_INDEX", trackIndex);
            playbackIntent.putExtra("com.selririx.ringtonesmobilelegends.extra.PLAYER_TYPE", 0);
            startService(playbackIntent);
            getEventName();
            getActivityTitleForAnalytics();
            return;
        }
        if (viewId == R.id.pause) {
            if (audioService == null) {
                return;
            }
            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(pauseIntent);
            return;
        }
        if (viewId == R.id.stop) {
            if (audioService == null) {
                return;
            }
            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);
            return;
        }
        // When the service is playing this playlist, previous and next go to the service;
        // otherwise only the local current index moves and the list is redrawn, without starting
        // playback.
        if (viewId == R.id.prev) {
            if (isPlaylistPlaying()) {
                Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }
        if (viewId == R.id.next) {
            if (isPlaylistPlaying()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }
        if (viewId == R.id.indicator_shuffle) {
            // Shuffle toggles: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL,
            // with a toast naming the new state.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            String message;
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                message = getString(R.string.audio_shuffle_is_on);
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                message = getString(R.string.audio_shuffle_is_off);
            }
            setShuffleMode(shuffleMode, message);
            return;
        }
        if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; setRepeatMode stores
            // each choice and shows its message.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    return;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    return;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    return;
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row no longer bound to an item, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row: the group id selects the action and the item id
     * carries the row position, which onContextItemSelected decodes. Nothing is added for a
     * position outside the playlist.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            // Track info (group 6) is offered only when the row has an item; its title heads the
            // menu, and the generic title is used otherwise.
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a device with a phone radio, as judged by
            // hasTelephony.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches a context-menu choice by group id, with the track position taken from the item
     * id. Groups that end with break reach the analytics calls and return true; group 6 skips the
     * switch and starts a track info lookup.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem audioItem;
        // The menu item id carries the track position within the playlist.
        int menuPosition = item.getItemId();
        if (menuPosition != -1) {
            int menuGroupId = item.getGroupId();
            if (menuGroupId != 6) {
                Intent intent = null;
                switch (menuGroupId) {
                    default:
                        return super.onContextItemSelected(item);
                    // Groups 1 to 3 use the request-code constants as the sound type.
                    // Write-settings access is checked first; setAsTypeWithPermission then checks
                    // storage access before setting the sound.
                    case 1:
                        if (ringtoneMenuEnabled) {
                            if (canWriteSettings()) {
                                setAsTypeWithPermission(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_AS_RINGTONE, menuPosition);
                            } else {
                                requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_AS_RINGTONE, menuPosition);
                            }
                            return true;
                        }
                        return true;
                    case 2:
                        if (notificationMenuEnabled) {
                            if (canWriteSettings()) {
                                setAsTypeWithPermission(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_AS_NOTIFICATION_SOUND, menuPosition);
                            } else {
                                requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_AS_NOTIFICATION_SOUND, menuPosition);
                            }
                            return true;
                        }
                        return true;
                    case 3:
                        if (alarmMenuEnabled) {
                            if (canWriteSettings()) {
                                setAsTypeWithPermission(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_AS_ALARM_SOUND, menuPosition);
                            } else {
                                requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_AS_ALARM_SOUND, menuPosition);
                            }
                            return true;
                        }
                        return true;
                    // Sharing sends the track's formatted now-playing text as plain text through
                    // ACTION_SEND, or a toast when the item or playlist is missing.
                    case 4:
                        if (shareMenuEnabled) {
                            if (playlist != null) {
                                audioItem = playlist.getItem(menuPosition);
                                if (audioItem != null) {
                                    String trackText = getNowPlayingText(audioItem);
                                    if (trackText.length() == 0) {
                                        trackText = getString(R.string.listening_to, AppColors.getAppName(this, appSourceId));
                                    }
                                    intent = new Intent(android.content.Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(android.content.Intent.EXTRA_TEXT, trackText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                            }
                            return true;
                        }
                        return true;
                    // Download-and-play for a cacheable, non-live track: builds a PendingIntent
                    // that starts AudioService on this track with the playlist id, the manager's
                    // action prefix, an optional title and a pending intent that loads the saved
                    // playlist file.
                    case 11:
                        if (playlist != null) {
                            audioItem = playlist.getItem(menuPosition);
                            if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                                // Each PendingIntent gets its own request code from
                                // IdGenerator.next, so the load and play intents are not matched
                                // to one another or to earlier ones by the system and replaced.
                                int autoPlayRequestCode = IdGenerator.next();
                                final Playlist playList = playlist;
                                final String autoPlayTitle = audioItem.title;
                                Intent autoPlayIt = new Intent("com.selririx.ringtonesmobilelegends.audio.action.PLAY", null, this, AudioService.class);
                                autoPlayIt.putExtra("com.selririx.ringtonesmobilelegends.extra.TRACK_INDEX", menuPosition);
                                autoPlayIt.putExtra("com.selririx.ringtonesmobilelegends.extra.PLAYER_TYPE", 0);
                                if (playList != null) {
                                    autoPlayIt.putExtra("com.selririx.ringtonesmobilelegends.extra.PLAYLIST_ID", playList.id);
                                }
                                autoPlayIt.putExtra("com.selririx.ringtonesmobilelegends.extra.PLAYLIST_MANAGER_PREFIX", Audio456077_PlaylistManager.getActionPrefix());
                                if (autoPlayTitle != null && !autoPlayTitle.isEmpty()) {
                                    autoPlayIt.putExtra("com.selririx.ringtonesmobilelegends.extra.TITLE", autoPlayTitle);
                                }
                                Intent loadIntent = Audio456077_PlaylistManager.createLoadIntent(this, "Audio456077_playlist.json");
                                PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                                autoPlayIt.putExtra("com.selririx.ringtonesmobilelegends.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                                PendingIntent autoPlayIntent = PendingIntent.getService(this, autoPlayRequestCode, autoPlayIt, 0);
                                if (autoPlayIntent != null) {
                                    // A bound cache service takes the download directly; otherwise
                                    // a DOWNLOAD intent starts the service with the URL, the
                                    // autoplay flag and the same pending intent as extras.
                                    if (cacheService != null) {
                                        cacheService.download(audioItem.url, false, true, autoPlayIntent);
                                        break;
                                    }
                                    Intent downloadIntent = new Intent("com.selririx.ringtonesmobilelegends.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.selririx.ringtonesmobilelegends.extra.FROM_URI", audioItem.url);
                                    downloadIntent.putExtra("com.selririx.ringtonesmobilelegends.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.selririx.ringtonesmobilelegends.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(downloadIntent);
                                    break;
                                }
                                // Reached only when PendingIntent.getService returned null.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        return true;
                    // Plain download of a cacheable, non-live track, with autoplay off, through
                    // the bound service or a DOWNLOAD intent.
                    case 12:
                        if (playlist != null) {
                            audioItem = playlist.getItem(menuPosition);
                            if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                                if (cacheService != null) {
                                    cacheService.downloadFile(audioItem.url);
                                } else {
                                    Intent downloadIntent = new Intent("com.selririx.ringtonesmobilelegends.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.selririx.ringtonesmobilelegends.extra.FROM_URI", audioItem.url);
                                    downloadIntent.putExtra("com.selririx.ringtonesmobilelegends.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                                return true;
                            }
                        }
                        return true;
                    case 13:
                        // Cancelling needs the bound cache service; there is no intent fallback
                        // for it.
                        if (playlist != null && cacheService != null) {
                            audioItem = playlist.getItem(menuPosition);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.url);
                            }
                        } else {
                            return true;
                        }
                        return true;
                    // Groups 14 and 15 both play the chosen track and then fall to the analytics
                    // tail.
                    case 14:
                    case 15:
                        playTrackAt(menuPosition);
                        break;
                    case 16:
                        // Groups 16 and 17 act only when this playlist is in the service and the
                        // position is the current track.
                        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(menuPosition)) {
                                audioService.startIndex = 0;
                                audioService.setAutoStart(false);
                                // Clearing startIndex and auto-start first keeps the service from
                                // restarting the list on its own once the pause arrives.
                                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        } else {
                            return true;
                        }
                        return true;
                    case 17:
                        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(menuPosition)) {
                                audioService.startIndex = 0;
                                audioService.setAutoStart(false);
                                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        } else {
                            return true;
                        }
                        return true;
                    // Rewind: if the chosen row is the service's current track, playback seeks to
                    // 0; in every case with a bound cache service the stored progress for that URL
                    // is reset to 0. The isPlaying variable is reused to mean something changed,
                    // and the list is redrawn when it did.
                    case 18:
                        if (audioService != null && playlist != null) {
                            Boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuPosition);
                            if (isPlaying) {
                                audioService.startIndex = 0;
                                audioService.setAutoStart(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.urlAt(menuPosition), 0);
                                }
                            } else {
                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.urlAt(menuPosition), 0);
                                    isPlaying = true;
                                }
                            }
                            if (isPlaying) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null)
                                    adapter.notifyDataSetChanged();
                            }
                        } else {
                            return true;
                        }
                        return true;
                    // Deletes the cached copy through the bound service, or starts the cache
                    // service with a DELETE intent carrying the URL.
                    case 19:
                        if (playlist != null) {
                            audioItem = playlist.getItem(menuPosition);
                            if (audioItem != null) {
                                if (cacheService != null) {
                                    cacheService.deleteCachedFile(audioItem.url);
                                } else {
                                    Intent deleteIntent = new Intent("com.selririx.ringtonesmobilelegends.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.selririx.ringtonesmobilelegends.extra.FROM_URI", audioItem.url);
                                    startService(deleteIntent);
                                }
                                return true;
                            }
                        }
                        return true;
                }
                // Reached only through the break statements above: a started download in group 11
                // or a play in groups 14 and 15.
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            // Group 6: the item is stored and the progress dialog shown; onPrepareDialog for that
            // dialog starts the actual lookup.
            if (playlist != null) {
                audioItem = playlist.getItem(menuPosition);
                if (audioItem != null) {
                    audioItem.source.isLive();
                    pendingTrackInfoItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the screen in order: controls, buttons, list, restored state, autoplay request, then
     * the playlist, and finally the theme colors, which need the controls to exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio456077_activity_title);

        // The stub is swapped for the music_controls layout; with NO_ID as inflated id, the
        // inflated root keeps the id from its own layout.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflatedControls = musicControls.inflate();
            if (inflatedControls == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        // Each button is wired only when the layout has it; play and pause are kept in fields
        // because updatePlayPauseButtons toggles them.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Filled only while still -1.
        if (appSourceId == -1)
            appSourceId = AppColors.getDefaultSourceId(this);
        boolean pendingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // pendingTrackInfo is true when the track info dialog was open or a lookup was pending.
            // It makes the playlist load below pass an age of 0.
            pendingTrackInfo = showingTrackInfo;
            // The key "LastBad7Html" must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                pendingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // A restored title is put straight back on the title view.
                setTrackTitle(statusText);
            }
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = this.getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingFirstTrackPlay = false;
        // While the manager is idle this activity starts the load itself; while it is loading or
        // expanding, the receiver registered in onStart delivers the finished list instead, so no
        // second request is sent.
        if (!Audio456077_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio456077_track_types, R.array.Audio456077_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // The maximum age is in milliseconds: 86400000 is 24 hours, and the value is 0
                // instead when the info dialog was open or a lookup was pending.
                loadPlaylist((!showingTrackInfo && !pendingTrackInfo) ? 86400000L : 0L);
            } else {
                // A playlist that needs no expansion is built at once from the four resource
                // arrays, under the same fixed id that expandPlaylist uses and with the stored
                // modes, and refreshList attaches it to the adapter.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio456077/playlist_882967_495624_456077";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Audio456077_track_files,
                        R.array.Audio456077_track_titles, R.array.Audio456077_track_descriptions,
                        R.array.Audio456077_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerName = this.getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // On a fresh start during a manager run the flags are recomputed; after recreation the
            // restored flags are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio456077_track_types, R.array.Audio456077_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio456077_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 is 0xFFFFFFFF as an int, so this call takes the branch that derives the accent from
        // the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Creates the two managed dialogs: id 2 shows track info and keeps its inflated view in
     * trackInfoView for onPrepareDialog; DIALOG_GETTING_TRACK_INFO (3) is an indeterminate
     * progress dialog. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog createdDialog;
        switch(id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both the OK button and cancel clear the flag, so a later
                                // recreation does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                createdDialog = builder.create();
                return createdDialog;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the lookup and removes the dialog, so the next
                        // showDialog builds and prepares a fresh one that starts a new lookup.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                createdDialog = progressDialog;
                return createdDialog;
            }
            default: {
                createdDialog = super.onCreateDialog(id);
                return createdDialog;
            }
        }
    }

    /**
     * Inflates the options menu. Share is forced onto the action bar when enabled and removed
     * otherwise; refresh is kept only when refreshNeeded, and a spinner requested before the menu
     * existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * After the base class's delayed ad load, the ad is placed into the content ad layout again.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info lookup and drops the pending item and the service reference before
     * the base teardown.
     */
    @Override
	protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
		super.onDestroy();
	}

    /**
     * Handles options items. The handled flag decides whether the base class also sees the item;
     * the shuffle items leave it false, so they reach the base class too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String message;
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        switch (item.getItemId()) {
            case R.id.share: {
                // Share text prefers the service's now-playing text wrapped in the listening_to
                // string, followed by the URL for a remote item; with no track in the service it
                // uses this playlist's current item, and with nothing at all the app name.
                message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.url;
                    }
                } else if (playlist != null && playlist.currentIndex() != -1) {
                    message = getNowPlayingText(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppColors.getAppName(this, appSourceId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                message = null;
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, message);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                message = null;
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, message);
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat choices count as handled only when a playlist exists; otherwise the base
                // class gets the item.
                if (playlist != null) {
                    message = null;
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, message);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    message = null;
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, message);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    message = null;
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, message);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.refresh: {
                    // Refresh stores the scroll position first, so refreshList can scroll back to
                    // it once the expanded list arrives.
                    saveListPosition();
                    expandPlaylist();
                    getEventName();
                    getActivityTitleForAnalytics();

                    handled = true;
                    break;
            }
            case R.id.goto_current_track: {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                    break;
            }
        }
        // Unhandled items fall through to the base class, whose answer is returned.
        if (!handled) {
            if (super.onOptionsItemSelected(item))
                return true;
            else {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the first fully visible row and the playlist's state so the list can be scrolled
        // back later.
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Fills a managed dialog each time it is shown: dialog 2 gets the stored track info, and the
     * progress dialog starts the lookup for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled unless the dialog is meant to be visible and its view was
            // inflated.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                String title;
                // An empty or null title shows the track_has_no_title string instead.
                if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                    title = getString(R.string.track_has_no_title);
                } else {
                    title = trackInfoTitle;
                }
                textView.setText(title);
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView trackInfoTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            // Each section (artist, album, year, the trackInfoShoutcast text, description) shows
            // its heading, divider and text only when its value is non-empty, and hides all three
            // otherwise.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null)
                    artistLine.setVisibility(View.VISIBLE);
                if (trackInfoTextView != null) {
                    trackInfoTextView.setText(trackInfoArtist);
                    trackInfoTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.GONE);
                if (artistLine != null)
                    artistLine.setVisibility(View.GONE);
                if (trackInfoTextView != null)
                    trackInfoTextView.setVisibility(View.GONE);
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            trackInfoTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null)
                    albumLine.setVisibility(View.VISIBLE);
                if (trackInfoTextView != null) {
                    trackInfoTextView.setText(trackInfoAlbum);
                    trackInfoTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.GONE);
                if (albumLine != null)
                    albumLine.setVisibility(View.GONE);
                if (trackInfoTextView != null)
                    trackInfoTextView.setVisibility(View.GONE);
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            trackInfoTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null)
                    yearLine.setVisibility(View.VISIBLE);
                if (trackInfoTextView != null) {
                    trackInfoTextView.setText(trackInfoYear);
                    trackInfoTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.GONE);
                if (yearLine != null)
                    yearLine.setVisibility(View.GONE);
                if (trackInfoTextView != null)
                    trackInfoTextView.setVisibility(View.GONE);
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            trackInfoTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.VISIBLE);
                if (trackInfoTextView != null) {
                    trackInfoTextView.setText(trackInfoShoutcast);
                    trackInfoTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.GONE);
                if (trackInfoTextView != null)
                    trackInfoTextView.setVisibility(View.GONE);
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            trackInfoTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.VISIBLE);
                if (trackInfoTextView != null) {
                    trackInfoTextView.setText(trackInfoDescription);
                    trackInfoTextView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the dialog's views are laid out;
                        // scrolling before that would have no content height to move into.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                    return;
                }
            } else {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.GONE);
                if (trackInfoTextView != null)
                    trackInfoTextView.setVisibility(View.GONE);
            }
            return;
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item;
            item = pendingTrackInfoItem;
            if (item != null) {
                // Runs at most once, since each path inside returns: live sources go to
                // ShoutcastInfoTask with the item URL.
                while (item.source.isLive()) {
                    // The fetch is skipped, and an empty result shown, when the URL equals
                    // lastBadHtml, the value recorded by onError. That value is saved across
                    // recreation under "LastBad7Html".
                    if (!isNotLastBadHtml(item.url)) {
                        showTrackInfo(item, ResultItem.empty());
                        return;
                    }
                    pendingTrackInfoItem = item;
                    ShoutcastInfoTask shoutcastInfoTask = new ShoutcastInfoTask(new Audio456077_TrackInfoItemListener(this, item));
                    trackInfoTask = shoutcastInfoTask;
                    shoutcastInfoTask.execute(item.url);
                    return;
                }
                pendingTrackInfoItem = item;
                // Tags fill the artist, album and year rows.
                ResultCallback callbacks = new Audio456077_TrackInfoResultCallback(this, item);
                // Assets are opened as a file descriptor for AssetInfoTask; other items go to
                // PathInfoTask by URL.
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(callbacks);
                    trackInfoTask = assetInfoTask;
                    AssetFileDescriptor assetFileDescriptor = null;
                    try {
                        String url = item.url;
                        String folder = playlist != null ? playlist.folder : null;
                        // An asset inside a playlist folder is opened by the joined path: folder
                        // "sounds" and url "a.mp3" give "sounds/a.mp3". A null or empty folder, or
                        // a list still loading after a restore, leaves the url as it is.
                        if (folder != null && !"".equals(folder)) {
                            url = folder + "/" + url;
                        }
                        assetFileDescriptor = getAssets().openFd(url);
                        assetInfoTask.execute(assetFileDescriptor);
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    Toast.makeText(Audio456077.this, R.string.unable_to_get_track_info, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                        return;
                    }
                }
                PathInfoTask pathInfoTask = new PathInfoTask(callbacks);
                trackInfoTask = pathInfoTask;
                pathInfoTask.execute(item.url);
                return;
            } if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        Toast.makeText(Audio456077.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_SHORT).show();
                    }
                });
                return;
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleSubMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleSubMenu != null) {
            SubMenu subMenu = shuffleSubMenu.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedMenuItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedMenuItem != null) {
                    checkedMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatSubMenu = menu.findItem(R.id.repeat_mode);
        if (repeatSubMenu != null) {
            SubMenu subMenu = repeatSubMenu.getSubMenu();
            if (subMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                MenuItem checkedMenuItem = null;
                switch (getRepeatMode()) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                }
                checkedMenuItem = subMenu.findItem(checkedId);
                if (checkedMenuItem != null) {
                    checkedMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound type from setAsTypeWithPermission. A grant of the storage
     * permission sets the pending track as that sound; a denial does nothing more.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_AS_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_AS_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_AS_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, including codes passed to the base
        // class.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * For expandable playlists, a return to the screen refreshes the ad and follows the manager's
     * stored status: EXPANDED triggers a new expansion and SAVED a load with a 24-hour maximum
     * age.
     */
    @Override
	protected void onRestart() {
		super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus playlistStatus = Audio456077_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
	}

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that state is being retained across a configuration change before the base class
        // builds its retained object.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info state, status text and menu flags for onCreate to restore; the scroll
     * offset is stored only while the info dialog is showing, and onCreate reads 0 when it is
     * absent.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service once per start and the cache service while unbound, then
     * registers the three local receivers, each only when not yet registered; onStop undoes every
     * step.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // The bind intent carries the START action and player type 0, and BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent startIntent = new Intent("com.selririx.ringtonesmobilelegends.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.selririx.ringtonesmobilelegends.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.selririx.ringtonesmobilelegends.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.selririx.ringtonesmobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.selririx.ringtonesmobilelegends.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.selririx.ringtonesmobilelegends.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.selririx.ringtonesmobilelegends.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.selririx.ringtonesmobilelegends.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.selririx.ringtonesmobilelegends.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.selririx.ringtonesmobilelegends.Audio456077.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.selririx.ringtonesmobilelegends.Audio456077.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.selririx.ringtonesmobilelegends.Audio456077.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.selririx.ringtonesmobilelegends.Audio456077.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.selririx.ringtonesmobilelegends.Audio456077.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Draws the controls from whatever service reference is present; onServiceConnected
        // redraws them once the connection arrives.
        updatePlaybackUi();
    }

    /**
     * Releases what onStart acquired, in this order: save the playlist, stop the sync, unbind,
     * unregister. An expandable playlist is saved only while the manager is not already saving or
     * expanding.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio456077_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind still pending is unbound too. The blinking stops; onServiceConnected starts it
        // again.
        stopBlinking();
        if (serviceBound || serviceBindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached title view and seek bar are dropped so later calls find them again; a null
        // seekBar also ends the progressUpdater loop.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * A color other than 0xffffffff becomes the background of the music controls; the swatch is
     * passed on as the accent for applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int swatch) {
        if (color != 0xffffffff) {
            toolbarColor = color;
            LinearLayout musicLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicLayout != null) {
                musicLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatch);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio456077_activity_title);
	}

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent counts as reachable when navHelper reports it for the "material" key.
        return navHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of the parent activity classes come from the activity_000_classes string array.
        String[] classes = getResources().getStringArray(R.array.activity_000_classes);
        return classes;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selririx.ringtonesmobilelegends.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.selririx.ringtonesmobilelegends.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Applies the playlist manager's results to this screen. Loaded and expanded lists replace the
     * current playlist, a failed load starts an expansion, and an expansion error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.selririx.ringtonesmobilelegends.Audio456077.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Boolean replacePlaylist;
                // Computed before playlist is replaced, since it compares the service's list with
                // the old one: true when the service holds nothing or this same playlist.
                replacePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist =  Audio456077_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The manager's list takes over the stored repeat and shuffle modes, is handed
                    // to the service with its current track kept, redrawn and saved, and then
                    // passed to the service when replacePlaylist allows.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (replacePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                            startBlinking();
                    }
                }
            } else if ("com.selririx.ringtonesmobilelegends.Audio456077.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.selririx.ringtonesmobilelegends.Audio456077.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Boolean replacePlaylist;
                // The expanded list goes through the same steps as a loaded one, without the save
                // and the playback refresh, and the refresh spinner stops afterwards.
                replacePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist =  Audio456077_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (replacePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.selririx.ringtonesmobilelegends.Audio456077.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.selririx.ringtonesmobilelegends.Audio456077.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is parsed with PlaylistStatus.valueOf, which throws
                // IllegalArgumentException for a name the enum does not have.
                String statusStr = intent.getStringExtra("com.selririx.ringtonesmobilelegends.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors the playback service's broadcasts on the controls, but only while the service holds
     * this playlist; broadcasts for another playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }
            AudioService.PlaybackState state;
            if ("com.selririx.ringtonesmobilelegends.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.selririx.ringtonesmobilelegends.extra.STATE");
                intent.getIntExtra("com.selririx.ringtonesmobilelegends.extra.PLAYER_TYPE", 0);
                // The state string is parsed with valueOf; a null or unknown name throws.
                state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // Preparing shows the new title and the pause button and resets the seek bar
                    // and time to zero.
                    case Preparing:
                    {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                    }
                    break;
                    case Playing:
                    {
                        // Playing redraws everything, which also restarts the progress polling,
                        // and ends any blink.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                    }
                    break;
                    case Paused:
                    {
                        // Paused shows the play button and starts blinking the current time.
                        updatePlayPauseButtons(false);
                        startBlinking();
                    }
                    break;
                    case Stopped:
                    {
                        // Stopped resets position and buttons, and blanks the title unless it
                        // already shows no_track.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;
                }
                // Row states may have changed with the playback state, so the list is redrawn
                // after any state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.selririx.ringtonesmobilelegends.broadcast.POSITION_CHANGED".equals(action)) {
                int position = 0;
                if (seekBar != null) {
                    // Position updates are applied only while the seek bar has been found.
                    position = intent.getIntExtra("com.selririx.ringtonesmobilelegends.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.selririx.ringtonesmobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.selririx.ringtonesmobilelegends.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; non-empty text while the service is stopped becomes
                // blank, unless the title already shows no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    AudioService.PlaybackState playbackState = audioService.getState();
                    if (playbackState == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.selririx.ringtonesmobilelegends.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.selririx.ringtonesmobilelegends.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.selririx.ringtonesmobilelegends.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's per-URL records with the playlist on a background thread and
     * returns whether any record changed. It reads the activity's fields directly, so it is
     * started only through syncCache.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio456077 activity;

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist currentPlaylist = activity.playlist;
            boolean updated = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // With keepCached false, every available entry is marked unavailable and every
                // downloaded one is reset to NONE; with it true, availability follows whether the
                // file exists on disk.
                boolean keepCached = CacheSettings.keepCached();
                boolean autoDownload = CacheSettings.autoDownload();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, no track can be selected.
                    // AudioItem.empty() only stands in for the match test, and the selected branch
                    // below also requires playingThisPlaylist.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int tracks = activity.playlist.size();
                    for (int i = 0; i < tracks && !isCancelled(); ++i) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.url;
                            boolean isCurrentItem = track.isSameAs(currentItem);
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // An available entry stays available only while keeping cached files
                                // is on and its file is still on disk. Otherwise it is marked
                                // unavailable.
                                if (cacheItem.available) {
                                    // Example: keepCached true and the entry's file deleted from
                                    // disk, so the entry becomes unavailable and updated turns
                                    // true.
                                    if (!(keepCached && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setAvailable(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setAvailable(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState cacheStatus = cacheItem.state;
                                // With auto-download on, a queued cacheable non-live track starts
                                // downloading; otherwise a PLAYING or STREAMING entry that is not
                                // the service's current track of this playlist is set to STOPPED.
                                if (autoDownload && cacheStatus == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.source.isLive())
                                        activity.cacheService.downloadFile(track.url);
                                } else if ((cacheStatus == CacheItem.CacheState.PLAYING || cacheStatus == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrentItem)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The service's current track is marked STREAMING or PLAYING while it
                            // plays and PAUSED while paused; in any other state it is skipped and
                            // nothing counts as changed.
                            if (playingThisPlaylist && isCurrentItem) {
                                AudioCacheService audioCacheService;
                                CacheItem.CacheState status;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        audioCacheService = activity.cacheService;
                                        status = CacheItem.CacheState.STREAMING;
                                    } else {
                                        audioCacheService = activity.cacheService;
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    audioCacheService = activity.cacheService;
                                    status = CacheItem.CacheState.PAUSED;
                                }
                                audioCacheService.setStatus(uri, status);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only availability is reconciled, with the same
                    // rules as above; entries left as they were skip the updated flag through
                    // continue.
                    int tracks = activity.playlist.size();
                    for (int i = 0; i < tracks && !isCancelled(); ++i) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.url;
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.available) {
                                    if (keepCached && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setAvailable(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCached && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setAvailable(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            return updated;
        }

        @Override
        protected final void onPostExecute(Object param) {
            // doInBackground returns a boxed boolean, so the cast holds. The list is redrawn only
            // for a task that was not cancelled and changed something, so a task replaced by
            // syncCache leaves the adapter alone.
            Boolean updated = (Boolean)param;
            if (!isCancelled()
                    && updated.booleanValue()
                    && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Formats a track for sharing and wraps it in the listening_to string. Example: title T with
     * album A, artist R and year Y gives "T (A, R, Y)"; with only the year, "T (Y)"; with none of
     * them, "T". A remote item adds a space and its URL, and a track without title uses its URL
     * alone.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean haveAlbum = true;
                boolean haveArtist = true;
                boolean haveYear = true;
                if (album == null || album.length() <= 0) {
                    haveAlbum = false;
                }
                if (artist == null || artist.length() <= 0) {
                    haveArtist = false;
                }
                if (year == null || year.length() <= 0) {
                    haveYear = false;
                }
                if (haveAlbum || haveArtist || haveYear) {
                    text = "";
                    text += title;
                    text += " (";
                    if (haveAlbum) {
                        text += album;
                        if (haveArtist) {
                            text += ", ";
                            text += artist;
                        }
                        if (haveYear) {
                            text += ", ";
                            text += year;
                        }
                    } else {
                        if (haveArtist) {
                            text += artist;
                            if (haveYear) {
                                text += ", ";
                                text += year;
                            }
                        } else {
                            if (haveYear) {
                                text += year;
                            }
                        }
                    }
                    text += ")";
                } else {
                    text = title;
                }
                if (audioItem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.url;
                }
            } else {
                String url = audioItem.url;
                if (url != null && url.length() > 0) {
                    text = audioItem.url;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Sets the track as the given sound type once storage-write permission is held. The type
     * doubles as the permission request code, so onRequestPermissionsResult can tell which sound
     * was asked for.
     */
    private void setAsTypeWithPermission(int type, int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When Android asks for a rationale, a confirm dialog explains first; its OK requests
            // the permission using the stored type, and cancel or the negative button drops the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio456077.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                return;
                        }
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
                return;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
                return;
            }
        } else {
            // With the permission already held the sound is set at once and the pending request is
            // cleared.
            switch (type) {
                case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_AS_RINGTONE:
                    setTrackAsSound(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_AS_NOTIFICATION_SOUND:
                    setTrackAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_AS_ALARM_SOUND:
                    setTrackAsSound(track, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Shows a plain OK/cancel dialog; both buttons share one click listener, which tells them
     * apart by the which argument, and the cancel listener covers back-press and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, clickListener);
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Asks the playlist manager service to load the saved playlist file no older than maxAge
     * milliseconds; PlaylistManagerReceiver handles the loaded and not-loaded broadcasts that
     * follow.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.selririx.ringtonesmobilelegends.Audio456077.PlaylistManager.action.LOAD", null, this, Audio456077_PlaylistManager.class);
        intent.putExtra("com.selririx.ringtonesmobilelegends.PlaylistManager.extra.FILENAME", "Audio456077_playlist.json");
        intent.putExtra("com.selririx.ringtonesmobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Name of the shared preferences file that stores the shuffle and repeat modes.
     */
    private static final String SETTINGS_NAME = "com.selririx.ringtonesmobilelegends.AudioActivity";
    /**
     * Codes 1 to 3 serve both as permission request codes and as the sound type a set-as request
     * carries; 50 marks the return from the write-settings screen.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_AS_RINGTONE = 1;
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_AS_NOTIFICATION_SOUND = 2;
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_AS_ALARM_SOUND = 3;
    private static final int MY_PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Tints the controls. An argument of 0xFFFFFFFF (-1) resolves the accent from the toolbar
     * theme's text color and keeps the previous accent when no toolbar theme exists; any other
     * value is used as is. dimColor is the theme's muted form of the accent, or the accent itself
     * without a theme.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == 0xFFFFFFFF) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
                this.accentColor = accentColor;
            }
        } else {
            this.accentColor = accentColor;
        }

        this.dimColor = this.accentColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            this.dimColor = ThemeUtils.getMutedColor(ThemeUtils.getThemeStyle(this, toolbarTheme), this.accentColor);
        }
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label string and throws for any other type; the callers
     * here pass only the three ringtone, notification and alarm types.
     */
    private String getSoundTypeLabel(int type) {
        int stringId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    /**
     * Records the title even when the view cannot be found yet, so saved state and the no_track
     * comparisons still see it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Redraws the controls from the service. They are enabled and filled only when the service
     * holds this playlist; otherwise everything is reset to zero, no_track and the play button,
     * and the blink stops.
     */
    private void updatePlaybackUi() {
        // The seek bar is looked up again on every call, because onStop sets the field to null.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    this.seekBar.setMax(audioService.getDuration());
                    // The service's title replaces the shown one only when nothing or no_track is
                    // shown, so an error message already shown is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position;
                    String timeStr;
                    position = this.audioService.getPosition();
                    // A position or duration of -1 shows "0:00"; example: a track 200000 long at
                    // position 30000 gets seek bar max 200000 and progress 30000.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeStr = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeStr = "0:00";
                    }
                    setCurrentTimeText(timeStr);
                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        timeStr = TimeFormatter.format(duration);
                    } else {
                        timeStr = "0:00";
                    }
                    setTotalTimeText(timeStr);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Seeks the service only for user drags (changed true) and only while it plays
                // this playlist; the current time text follows the thumb in both cases.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int position, boolean changed) {
                        if (changed && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(position);
                            }
                            String timeStr = TimeFormatter.format(position);
                            setCurrentTimeText(timeStr);
                        }
                    }
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {

                    }
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reads the repeat mode from "REPEAT_MODE", default OFF; valueOf throws on a stored name the
     * enum lacks. The playlist, service and OFF fallbacks apply only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode;
        repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode for the shuffle mode, stored under "PLAYLIST_MODE" with
     * SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode;
        shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * The manager's static current playlist must be set before the service starts, since the
     * intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.selririx.ringtonesmobilelegends.Audio456077.PlaylistManager.action.SAVE", null, this,
                Audio456077_PlaylistManager.class);
        intent.putExtra("com.selririx.ringtonesmobilelegends.PlaylistManager.extra.FILENAME", "Audio456077_playlist.json");
        Audio456077_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Blinking starts without checks on the time view; the blink step itself skips while the view
     * is missing.
     */
    private void startBlinking() {
        if (this.blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // Stopping also forces the time visible, so a blink halted mid-phase does not leave it
        // hidden.
        if (this.blinker == null || currentTimeView == null) return;
        blinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    private void setTotalTimeText(String timeStr) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeStr);
        }
    }

    private void setCurrentTimeText(String timeStr) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeStr);
        }
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible, along with the
     * playlist's playback state and current index; commit writes synchronously.
     */
    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) {
            listIndex = 0;
        }
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.currentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Starts a manager expansion: an empty playlist shell with the fixed id and current modes is
     * set as the manager's current playlist, the four track arrays are passed by resource id, the
     * result is saved to the playlist file afterwards, and the spinner starts.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.selririx.ringtonesmobilelegends.Audio456077.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio456077_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio456077/playlist_882967_495624_456077";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerName = this.getClass().getName();
        Audio456077_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.selririx.ringtonesmobilelegends.PlaylistManager.extra.FILES_RES_ID", R.array.Audio456077_track_files);
        intent.putExtra("com.selririx.ringtonesmobilelegends.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio456077_track_titles);
        intent.putExtra("com.selririx.ringtonesmobilelegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio456077_track_descriptions);
        intent.putExtra("com.selririx.ringtonesmobilelegends.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio456077_track_types);
        intent.putExtra("com.selririx.ringtonesmobilelegends.PlaylistManager.extra.FILENAME", "Audio456077_playlist.json");
        intent.putExtra("com.selririx.ringtonesmobilelegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /** Reconciles the cache records with this list; it does nothing until both are there. */
    private void syncCache() {
        // Only the newest task counts: the old one is cancelled, and its onPostExecute skips the
        // redraw because isCancelled is then true.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Points the adapter at the current playlist, creating it on first use, restores the saved
     * scroll row and runs any pending autoplay; the cache sync starts first, even when there is no
     * list view.
     */
    private void refreshList() {
        syncCache();

        if (this.recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio456077);
            this.recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        // The same store that saveListPosition writes.
        SharedPreferences storedPrefs = this.getPreferences(MODE_PRIVATE);
        if (storedPrefs != null) {
            int listIndex = storedPrefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        if (playlist != null && audioService != null) {
            boolean samePlaylist;
            if (autoPlayTrack >= 0) {
                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds before ||, so playback starts when the service is stopped, or when it
                // is paused on a different playlist; example: paused on this same playlist,
                // nothing plays and the request is still cleared.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
                pendingFirstTrackPlay = false;
            }
            else if (pendingFirstTrackPlay) {
                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrackAt(0);
                pendingFirstTrackPlay = false;
            }
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(SETTINGS_NAME, MODE_PRIVATE);
    }

    /**
     * Plays one row. The playlist's current index moves even when nothing plays: the item comes
     * from the adapter, and a missing item or service stops after that step.
     */
    private void playTrackAt(int position) {

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(position);
        }
        if (audioItem == null || audioService == null) {
            return;
        }
        Intent playbackIntent;
        // The service gets this playlist with startIndex 0 and auto-start off before the play
        // intent names the track index.
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoStart(false);
        playbackIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playbackIntent.putExtra("com.selririx.ringtonesmobilelegends.extra.TRACK_INDEX", position);
        startService(playbackIntent);
        // The title view is found again on the next setTrackTitle call.
        this.trackTitleView = null;
        // Without a live connection the play intent is reused to bind; onServiceConnected then
        // draws the controls, and otherwise they are drawn now.
        if (!serviceBound) {
            serviceBindRequested = true;
            bindService(playbackIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        } else {
            updatePlaybackUi();
        }
    }

    /**
     * Shows pause only when playback is on and the service holds this playlist, and play in every
     * other case; the buttons are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean playing) {
        Boolean showPauseBtn = false;
        if (playing && isPlaylistPlaying()) {
            showPauseBtn = true;
        } else {
            showPauseBtn = false;
        }
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (showPauseBtn)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPauseBtn)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True when the service holds this playlist, whether or not it is playing, paused or stopped.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * A null URL also counts as bad, so the live lookup is skipped for it.
     */
    private boolean isNotLastBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Needs the cache service to be bound, as well as a non-empty file name that exists on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(fileName).exists();
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new list; when the service list matches neither the
        // current nor the new playlist, it is left in place.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlayList = audioService.getPlaylist();
            if (servicePlayList != null) {
                Playlist.ensureLoaded();
                if (!servicePlayList.matches(playlist)) {
                    if (!servicePlayList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept while it still points at the service's
                    // current item; otherwise the item is searched in the new list, first as an
                    // item and then by URL, and -1 leaves the new list's index as it was.
                    int trackIndex = servicePlayList.currentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlayList.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem servicePlayListItem = audioService.getCurrentItem();
                        if (servicePlayListItem != null) {
                            trackIndex = newPlaylist.indexOf(servicePlayListItem);
                            if (trackIndex == -1)
                                trackIndex = newPlaylist.indexOfUrl(servicePlayListItem.url);
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex))
                        newPlaylist.setCurrentIndex(trackIndex);
                }
                // The new list takes over the service's playback state before it replaces the
                // service's list with startIndex 0.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * SHUFFLE tints the indicator with the accent; every other mode shows the plain shuffle icon
     * in the dim color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the shuffle mode to both playlists and stores it under "PLAYLIST_MODE", where
     * getShuffleMode reads it back. The activity's list is reshuffled on SHUFFLE, and the
     * service's list is too unless it has the same tracks.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String feedbackMsg) {
        Playlist ownPlaylist = playlist;
        if (ownPlaylist != null) {
            ownPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                ownPlaylist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (ownPlaylist != null && servicePlaylist.hasSameTracks(ownPlaylist)) {
                    // Order is already the same as the one on the activity.
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }
        // Menu selections pass a null message, so only button presses show a toast.
        if (feedbackMsg != null && feedbackMsg.length() > 0) {
            showToast(feedbackMsg);
        }
    }

    /**
     * Applies the repeat mode to the service and the local playlist, redraws the indicator and
     * stores it under "REPEAT_MODE"; a non-empty message is toasted.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String feedbackMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (feedbackMsg != null && feedbackMsg.length() > 0) {
            showToast(feedbackMsg);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            // ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain icon, both in the
            // accent; OFF and any other mode show the plain icon dimmed.
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Receives a lookup result, clears the task state at once and posts the dialog update to the
     * handler. Artist, album and year are cleared here, and the description comes from the item.
     */
    void showTrackInfo(AudioItem audioItem, final ResultItem result) {
        final AudioItem trackInfoItem = audioItem;
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler == null) {
            return;
        }
        final ResultItem resultFinal = result;
        handler.post(new Runnable() {
            @Override
            public final void run() {
                String currentListeners;
                String peakListeners;
                String maxListeners;
                String bitrate;
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                String stationInfo = "";
                // The empty result is compared by identity with ResultItem.empty(); for it, and
                // for null, only the item title is shown and the station section stays empty.
                if (resultFinal == null || resultFinal == ResultItem.empty()) {
                    trackInfoTitle = trackInfoItem.title;
                    stationInfo = "";
                } else {
                    String newline = System.getProperty("line.separator");
                    // A non-empty result title is appended after two line separators; the station
                    // block lists online or offline, then current and unique listeners, peak,
                    // maximum and bitrate, one per line.
                    trackInfoTitle = trackInfoItem.title;
                    if (resultFinal.getTitle().length() > 0) {
                        trackInfoTitle += newline;
                        trackInfoTitle += newline;
                        trackInfoTitle += resultFinal.getTitle();
                    }
                    if (resultFinal.online != 0) {
                        stationInfo = getString(R.string.metadata_status_online);
                    } else {
                        stationInfo = getString(R.string.metadata_status_offline);
                    }
                    stationInfo += newline;
                    currentListeners = getString(R.string.metadata_current_listeners, resultFinal.currentListeners, resultFinal.uniqueListeners);
                    stationInfo += currentListeners;
                    stationInfo += newline;
                    peakListeners = getString(R.string.metadata_peak_listeners, resultFinal.peakListeners);
                    stationInfo += peakListeners;
                    stationInfo += newline;
                    maxListeners = getString(R.string.metadata_max_listeners, resultFinal.maxListeners);
                    stationInfo += maxListeners;
                    stationInfo += newline;
                    bitrate = getString(R.string.metadata_bitrate, resultFinal.bitrate);
                    stationInfo += bitrate;
                }
                trackInfoShoutcast = stationInfo;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = trackInfoItem.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
                isNotLastBadHtml(trackInfoItem.url);
            }
        });
    }

    /**
     * Sets a playlist track as the given sound through SetRingtoneService, passing the item, the
     * playlist folder and the type. External storage must be mounted and the index valid, live
     * sources are refused, and a ringtone also needs a phone radio; each failure shows a toast
     * instead.
     */
    private void setTrackAsSound(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.selririx.ringtonesmobilelegends.SetRingtoneService.AUDIO_ITEM", audioItem);
                            setRingtoneIntent.putExtra("com.selririx.ringtonesmobilelegends.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.selririx.ringtonesmobilelegends.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(setRingtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String err = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeLabel(type));
            Toast.makeText(this, err, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Empty or null messages show nothing; otherwise the single Toast gets the new text and is
     * shown again.
     */
    private void showToast(String msg) {
        if (msg == null || msg.length() <= 0) return;
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(msg);
            toast.show();
        }
    }

    /**
     * Before API 23 (M) the write-settings permission is granted at install, so the check passes
     * there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Stores the pending request and asks first with a confirm dialog; OK opens the system
     * write-settings screen for this app's package with code 50, handled in onActivityResult, and
     * cancel or the negative button clears the request.
     */
    private void requestWriteSettingsPermission(int type, int track) {
        this.pendingPermissionType = type;
        this.pendingPermissionTrack = track;
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent manageIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        manageIntent.setData(Uri.parse("package:com.selririx.ringtonesmobilelegends"));
                        startActivityForResult(manageIntent, MY_PERMISSIONS_REQUEST_WRITE_SETTINGS);
                        return;
                }
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
    }

    /**
     * Only a phone type of PHONE_TYPE_NONE counts as no telephony; a missing TelephonyManager is
     * treated as having it.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return true;
        } else if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        return true;
    }

    /**
     * Expands the refresh action view; when the menu item is not there yet, progressActive records
     * the request so onCreateOptionsMenu can start it later.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        progressActive = (refreshMenuItem == null);
    }

    /**
     * Collapses the refresh action view if present and clears any deferred request.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressActive = false;
    }

    /**
     * Id of the progress dialog shown while track info loads; the info dialog itself uses id 2.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;
}
