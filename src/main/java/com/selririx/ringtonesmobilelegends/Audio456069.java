/*
 * Shows one fixed playlist of audio tracks and drives a playback service and a download cache
 * service for it. The playlist is either built straight from resource arrays or loaded and
 * expanded by a separate playlist manager service, which answers with local broadcasts. onStart
 * binds both services and registers three local receivers, and onStop undoes each of these, so
 * every callback below can find the services absent. From a track's context menu the user can set
 * it as ringtone, notification or alarm sound (after the write-settings and storage permissions
 * are obtained), share it, or open a track info dialog whose state survives recreation through the
 * saved instance bundle. Shuffle and repeat modes are stored in a named preferences file and
 * pushed to both the local playlist and the service's playlist.
 */
package com.selririx.ringtonesmobilelegends;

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

public class Audio456069 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * 86,400,000 milliseconds. It is passed as the maximum age of a saved playlist when loading,
     * both on first creation and on restart; onCreate passes 0 instead while a track info dialog
     * or lookup is being restored.
     */
    private static final long ONE_DAY = 1000 * 60 * 60 * 24;

    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. The progress dialog is the
     * one whose preparation starts a track info lookup, and that lookup then replaces it with the
     * info dialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int PROGRESS_GETTING_TRACK_INFO = 3;

    //  Context menu groups
    private static final int RINGTONE = 1;
    /**
     * Each context menu item carries one of these values as its group id and the track position as
     * its item id, and onContextItemSelected switches on the group. onCreateContextMenu here adds
     * only the ringtone, notification, alarm, share and track info groups.
     */
    private static final int NOTIFICATION_SOUND = 2;
    private static final int ALARM_SOUND = 3;
    private static final int SHARE = 4;
    private static final int TRACK_INFO = 6;
    private static final int CACHE_DOWNLOAD = 11;
    private static final int CACHE_QUEUED = 12;
    private static final int CANCEL_DOWNLOAD = 13;
    private static final int PLAY_ITEM = 14;
    private static final int RESUME_ITEM = 15;
    private static final int PAUSE_ITEM = 16;
    private static final int STOP_ITEM = 17;
    private static final int RESET_ITEM = 18;
    private static final int DELETE_DOWNLOAD = 19;

    /**
     * Shared by every instance of this screen; isParentReachable asks it whether a parent screen
     * can be navigated to.
     */
    private static AndromoActivity.NavHelper parentChecker = new AndromoActivity.NavHelper();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * -1 means not yet chosen; onCreate fills in the default source id, and the share actions use
     * it to put the app name into the fallback share text.
     */
    int appSourceId = -1;
    /**
     * True from the moment the info dialog is shown until its OK button or a cancel. It is saved
     * in the bundle, so after recreation onPrepareDialog still fills the dialog and the scroll
     * position is kept.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows. It starts as the list built from resources or arrives later
     * through PlaylistManagerReceiver, and onServiceConnected swaps in the service's own instance
     * when both describe the same playlist.
     */
    private Playlist playlist;
    /**
     * The last text given to the title view. It is kept even when the view is missing, is saved in
     * the bundle, and is compared with the no_track string to decide whether incoming now-playing
     * text may replace the title.
     */
    private String statusText;
    private int swatchColor;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheBindingHolder cacheWatcher;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * At most one sync runs at a time; syncCache cancels the running task before starting a new
     * one, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Read from the stored preferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * True when the track resources need the playlist manager to expand them. In that case the
     * playlist only arrives by broadcast, onStop saves it and onRestart reloads or re-expands it.
     * The value is carried through the bundle.
     */
    private boolean playlistExpandable;
    /**
     * Autoplay requests are consumed by whichever of onServiceConnected and refreshPlaylistView
     * first has both a playlist and a bound service. autoPlayTrack comes from the launching
     * intent, and -1 means no particular track.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    /**
     * Set when a non-configuration instance is retained and cleared again in the next onPause.
     */
    private boolean retainingConfig;

    /**
     * Null while the options menu has not been built yet or when the refresh action was removed
     * from it.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh animation was requested before the refresh menu item existed.
     * onCreateOptionsMenu then starts the animation, and the flag is saved in the bundle so the
     * request survives recreation.
     */
    private boolean progressActive;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action. It is set for expandable
     * playlists and restored from the bundle.
     */
    private boolean needRefreshAction;

    /**
     * Each flag gates both the adding of a context menu entry and the handling of its selection.
     * shareOptionEnabled does the same for the share entry of the options menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;

    /**
     * 1 ringtone, 2 notification, 3 alarm, -1 nothing pending, together with the track position.
     * They carry a request across the permission dialogs, the system settings screen and the
     * permission result callback, and every outcome resets both to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    /**
     * One toast is reused, so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private Toast toast = null;

    /**
     * Every field here may be null or false at any time: the services come only through the
     * connections below and are released in onStop.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean serviceBound = false;
    private boolean cacheBound = false;
    /**
     * True from a bindService call until onStop. It stops onStart from binding the player a second
     * time while the first bind is still pending.
     */
    private boolean serviceBinding = false;

    /**
     * Flipped on each blink tick so the current-time text alternates between visible and
     * invisible.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created on the thread that constructs the activity. Track info results are posted through it
     * so that dialog changes run on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Recorded in onCreate from the default display.
     */
    private int displayRotation = -1;

    /**
     * Tint colors for the player controls. applyThemeColors replaces them from the toolbar swatch
     * or the toolbar theme, and the shuffle and repeat indicators read them again whenever a mode
     * changes.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    /**
     * The item whose info lookup is in progress, or null. It is parcelled into the saved bundle,
     * so after recreation the progress dialog can start the lookup again.
     */
    AudioItem pendingTrackItem;
    /**
     * Inflated once by onCreateDialog and filled by onPrepareDialog on every showing;
     * onSaveInstanceState reads its scroll view.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog; onSaveInstanceState saves it only while the dialog is
     * showing, and onPrepareDialog restores it.
     */
    int trackInfoScrollY;
    /**
     * The texts shown in the info dialog, saved and restored through the bundle. An empty or null
     * value hides that section of the dialog, except the title, which falls back to a placeholder
     * string.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The running lookup; it is cancelled in onDestroy and when the progress dialog is cancelled,
     * and cleared once results arrive.
     */
    InfoLoadTask trackInfoTask;

    /**
     * Compared with a live item's URL by isNewTrackInfo and carried through the bundle; being
     * volatile, a value written on another thread is seen by the main thread.
     */
    volatile String lastHtml;

    /**
     * On connect, the order matters: the service is stored and the UI refreshed first, so
     * isPlayingThisPlaylist can answer; then the playlists are reconciled; then any pending
     * autoplay runs; then the mode indicators are redrawn.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            final LocalBinder binder = (LocalBinder) service;
            // The service comes out of the binder's stored reference, and every step below still
            // tests it for null.
            audioService = (AudioService) binder.serviceReference.get();

            serviceBound = true;
            // Refreshes the UI before the playlist checks, so a screen that returns while another
            // list is playing shows the idle controls.
            updatePlayerUi();

            // Blinking was stopped in onStop, so a screen that reconnects to a paused track of its
            // own list starts the blink again.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (timeBlinker != null) {
                    timeBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                final Playlist audioPlaylist = audioService.getPlaylist();
                // A service without tracks is handed this list but told not to start, so the user
                // still chooses when to play.
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                else {
                    // When the service already holds this same playlist, the screen adopts the
                    // service's instance so the rows show its current index and state. When it
                    // holds another playlist, it is left playing that one.
                    if (playlist.isSamePlaylist(audioPlaylist)) {
                        playlist = audioPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                }

                // An explicit track from the launching intent wins over a pending autoplay of
                // track 0. Both flags are cleared here, so refreshPlaylistView will not play them
                // a second time.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // The indicators follow the stored modes, not the service's, because getShuffleMode
            // and getRepeatMode read the preferences first.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Only the flag is cleared; audioService keeps its old value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            final LocalBinder binder = (LocalBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();

            cacheBound = true;

            // The shared cache file is switched to first, and the records of this screen's own
            // file are merged into it; the sync runs last, so it checks the merged records.
            cacheService.switchFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio456069_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            // The watcher is dropped together with the binding.
            cacheWatcher = null;
        }
    };

    //  Blinks the current time while playback is paused
    private BlinkHandler timeBlinker = new BlinkHandler(new Runnable() {
        // Each tick applies the current flag and then flips it, so successive ticks show and hide
        // the time. The tick does nothing while the view has not been looked up.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((timeBlinkVisible) ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Re-posts itself every 1000 ms while the service is playing, and the loop ends at the first
     * tick after playback stops or pauses; updatePlayerUi starts it again. It also stops for good
     * once onStop has cleared seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int currentPosition = audioService.getPosition();
                    // A position of -1 means the service has none; the text then shows 0:00
                    // instead of a formatted time.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        final String currentTimeText = TimeFormatter.format(currentPosition);
                        setCurrentTimeText(currentTimeText);
                    }
                    else {
                        seekBar.setProgress(currentPosition);
                        final String currentTimeText = "0:00";
                        setCurrentTimeText(currentTimeText);
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item. With title "T", artist "A", no album and year "Y" the
     * description is "T (A, Y)"; for a remote item " " plus its URL follows. Without a title the
     * URL alone is used, and a null item gives an empty description. The result is always wrapped
     * in the listening_to string.
     */
    private String buildListeningText(final AudioItem currentItem) {
        String itemDescription = "";
        if (currentItem != null) {
            final String title = currentItem.title;
            if (title != null && title.length() > 0) {
                itemDescription = title;

                final String artist = currentItem.artist;
                final String album = currentItem.album;
                final String year = currentItem.year;
                final boolean haveArtist = (artist != null && artist.length() > 0);
                final boolean haveAlbum = (album != null && album.length() > 0);
                final boolean haveYear = (year != null && year.length() > 0);
                // The parentheses only appear when at least one of artist, album or year is
                // present, and the parts are joined by ", " in that fixed order, so album "B" with
                // year "Y" gives "T (B, Y)".
                if (haveArtist || haveAlbum || haveYear) {
                    itemDescription += " (";
                    if (haveArtist) {
                        itemDescription += artist;
                        if (haveAlbum) {
                            itemDescription += ", " + album;
                        }
                        if (haveYear) {
                            itemDescription += ", " + year;
                        }
                    }
                    else if (haveAlbum) {
                        itemDescription += album;
                        if (haveYear) {
                            itemDescription += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        itemDescription += year;
                    }
                    itemDescription += ")";
                }

                if (currentItem.isRemote()) {
                    if (itemDescription.length() > 0) {
                        itemDescription += " ";
                    }
                    itemDescription += currentItem.url;
                }
            }
            else {
                final String path = currentItem.url;
                if (path != null && path.length() > 0) {
                    itemDescription = currentItem.url;
                }
            }
        }
        return getString(R.string.listening_to, itemDescription);
    }

    /**
     * Stores the request first, because the answer may arrive later in onRequestPermissionsResult
     * or in a dialog listener. The request code passed to the system is the type itself (1 to 3),
     * which is what onRequestPermissionsResult switches on.
     */
    private void requestPermissionAndSet(final int type, final int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;

        final int permissionCheck = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        // Without the grant, storage write access still has to be asked for.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            final boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE");

            // When the system says a rationale should be shown, the user sees the explanation
            // first; only the positive button goes on to the system request, and the negative
            // button or a cancel drops the pending request.
            if (showRationale) {
                final DialogInterface.OnClickListener dialogListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio456069.this,
                                                new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" },
                                                pendingPermissionType);
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        };
                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request), dialogListener, cancelListener);
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
            }
        }
        else {
            // Permission already held: the track is set at once, type 1 as ringtone, 2 as
            // notification and 3 as alarm; any other type sets nothing. The pending values are
            // cleared either way.
            switch (type) {
                case 1:
                    setTrackAsType(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsType(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsType(track, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the file name and
     * the maximum age. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the latter makes PlaylistManagerReceiver expand the playlist.
     */
    private void startPlaylistLoad(final long maxAgeMillis) {
        final Intent loadIntent = new Intent("com.selririx.ringtonesmobilelegends.Audio456069.PlaylistManager.action.LOAD",
                null, this, Audio456069_PlaylistManager.class);
        loadIntent.putExtra("com.selririx.ringtonesmobilelegends.PlaylistManager.extra.FILENAME",
                "Audio456069_playlist.json");
        loadIntent.putExtra("com.selririx.ringtonesmobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Fills the dialog fields from a live lookup. With no result, or the same object that
     * ResultItem.empty() returns, only the item title is shown. Otherwise the result title follows
     * the item title after two line separators, and a five-line block lists online state,
     * listeners, peak, maximum and bitrate. Artist, album and year are always blanked, so those
     * sections stay hidden.
     */
    private void fillTrackInfo(final AudioItem item, final ResultItem info) {
        if (info != null && info != ResultItem.empty()) {
            final String eolBr = System.getProperty("line.separator");
            final String trackInfoText = info.getTitle();
            if (trackInfoText.length() > 0) {
                trackInfoTitle = item.title + eolBr + eolBr + trackInfoText;
            }
            else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = getString((info.online != 0)
                ? R.string.metadata_status_online : R.string.metadata_status_offline) + eolBr +
                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eolBr +
                getString(R.string.metadata_peak_listeners, info.peakListeners) + eolBr +
                getString(R.string.metadata_max_listeners, info.maxListeners) + eolBr +
                getString(R.string.metadata_bitrate, info.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Finishes a live lookup: the task and pending item are cleared at once, and the dialog swap
     * is posted to the handler, so it runs on the handler's thread whichever thread called this.
     */
    void showTrackInfo(final AudioItem item, final ResultItem info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler == null) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                // The progress dialog is removed, not dismissed, so the next request builds it
                // again and onPrepareDialog starts a fresh lookup.
                removeDialog(PROGRESS_GETTING_TRACK_INFO);
                fillTrackInfo(item, info);
                trackInfoScrollY = 0;

                showingTrackInfo = true;
                // showDialog leads to onPrepareDialog, which copies the fields just filled into
                // the dialog views.
                showDialog(DIALOG_TRACK_INFO);

                isNewTrackInfo(item.url);
            }
        });
    }

    /**
     * A null link is never new. For a link equal to lastHtml, onPrepareDialog shows the empty
     * result at once instead of starting another lookup.
     */
    private boolean isNewTrackInfo(final String link) {
        return (link != null && !link.equals(lastHtml));
    }

    /**
     * Needs a bound cache service and a non-empty name; the name is used as a file path as it
     * stands.
     */
    private boolean cacheFileExists(final String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(fileName).exists();
    }

    //  Brings the new playlist in line with the one the audio service is playing
    private void matchAudioService(final Playlist newPlaylist) {
        // Unless the service's list already matches the current one, a service playing a different
        // playlist is left alone. Otherwise the service's current track is located in the new
        // list, the new list takes over the service's playback state and is handed to the service.
        // A service without any playlist simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            final Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.ensureLoaded();
                if (!audioPlaylist.matches(playlist)) {
                    if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is used when it points at the service's current
                    // item. Failing that the item is searched in the new list, first as an item,
                    // then by URL: a current item found at position 5 makes 5 the new current
                    // index. An invalid result leaves the new list's index unchanged.
                    int index = audioPlaylist.currentIndex();
                    if (index == -1 || !AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * -1 stands for no color. The status color paints the music control bar; the toolbar color
     * goes to applyThemeColors, where -1 means the toolbar theme's text color is used.
     */
    @Override
    protected void onToolbarSwatchReady(final int statusColor, final int toolbarColor) {
        if (statusColor != -1) {
            swatchColor = statusColor;
            final LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColors(toolbarColor);
    }

    /**
     * primaryColor tints the buttons and time texts, and secondaryColor, a muted form of it when
     * the toolbar theme resolves, tints the shuffle and repeat indicators. With -1 and no
     * resolvable toolbar theme, primaryColor keeps its previous value. Views missing from the
     * layout are skipped.
     */
    private void applyThemeColors(final int toolbarColor) {
        if (toolbarColor == -1) {
            final int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                final int contrastColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, toolbarThemeRes));
                primaryColor = contrastColor;
            }
        }
        else {
            primaryColor = toolbarColor;
        }
        secondaryColor = primaryColor;
        final int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            secondaryColor = ThemeUtils.getMutedColor(ThemeUtils.getThemeStyle(this, toolbarThemeRes), primaryColor);
        }

        final ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(primaryColor);
        }
        final TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryColor);
        }
        final ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(primaryColor);
        }
    }

    //  Called by item click
    @Override
    public void onItemClick(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks the index in the local list first, so the rows and the play intent agree. Only when
     * the adapter has a track there and the service is bound does playback start: the list is
     * handed over without autostart, and a play action with the index goes through startService,
     * so playback keeps running after the activity unbinds.
     */
    private void playTrackAt(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = null;
        if (adapter != null) {
            track = adapter.getItem(position);
        }
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.selririx.ringtonesmobilelegends.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Clearing the cached title view makes updatePlayerUi treat the title as missing and
            // replace it with the service's now-playing text.
            trackTitleView = null;

            // While unbound, the same intent binds the service as well, and onServiceConnected
            // then refreshes the controls.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlayerUi();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // A lookup still running is cancelled and the service reference dropped; unbinding already
        // happened in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return. The manager's stored status decides
        // how: EXPANDED expands the resources again, SAVED reloads the file with a one-day age
        // limit, and any other status leaves the list as it is.
        if (playlistExpandable) {
            AdHelper.refresh();

            final PlaylistStatus status = Audio456069_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(ONE_DAY);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the scroll position and playback state, which refreshPlaylistView reads back.
        savePlaybackState();

        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears it
        // again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private boolean isPlayingThisPlaylist() {
        // False until the service is bound and while no playlist exists; otherwise it compares
        // playlist identity through isSamePlaylist.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The stored player type is read each time the screen becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);

        // The first bind uses a START action but only binds; playback itself is begun later
        // through startService in playTrackAt or the play button.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent startIntent = new Intent("com.selririx.ringtonesmobilelegends.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra("com.selririx.ringtonesmobilelegends.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start; its connection loads the cache files and runs
        // a sync.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when none exists, and onStop unregisters
        // and clears all three. Registration uses broadcastManager, so onCreate must have set it
        // before the first onStart.
        if (audioReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.selririx.ringtonesmobilelegends.broadcast.STATE_CHANGED");
            filter.addAction("com.selririx.ringtonesmobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.selririx.ringtonesmobilelegends.broadcast.POSITION_CHANGED");
            filter.addAction("com.selririx.ringtonesmobilelegends.broadcast.TRACK_CHANGED");
            filter.addAction("com.selririx.ringtonesmobilelegends.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.selririx.ringtonesmobilelegends.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.selririx.ringtonesmobilelegends.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.selririx.ringtonesmobilelegends.Audio456069.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.selririx.ringtonesmobilelegends.Audio456069.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.selririx.ringtonesmobilelegends.Audio456069.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.selririx.ringtonesmobilelegends.Audio456069.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.selririx.ringtonesmobilelegends.Audio456069.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs before any service is connected, which shows the idle controls until
        // onServiceConnected refreshes them.
        updatePlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on each stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable) {
            if (!Audio456069_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // A sync still running would touch services that are about to be unbound, so it is
        // cancelled first.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding resets both flags, so the next onStart binds again. A bind still pending is
        // unbound too. The blinking stops; onServiceConnected starts it again.
        resetTimeBlink();
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Receivers are cleared so the next onStart registers fresh ones.
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped, so later updates look them up again; progressUpdater also
        // stops at its next tick while seekBar is null.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * If the refresh menu item does not exist yet, the request is only remembered in
     * progressActive and replayed by onCreateOptionsMenu; otherwise the item's action view is
     * expanded and the flag stays false.
     */
    private void startRefreshAnimation() {
        progressActive = (refreshMenuItem == null);
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /**
     * Collapses the action view when the item exists and always clears the remembered request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActive = false;
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        final String eventName = "Audio".toLowerCase() + "_event";
        return eventName;
    }

    /**
     * Registers a placeholder playlist, carrying the id, modes and owner class, with the manager
     * before the EXPAND request is sent. The request names the four resource arrays, the file to
     * save into and asks for a save after expanding. The result arrives as PLAYLIST_EXPANDED; that
     * broadcast or an ERROR_EXPANDING status stops the animation started here.
     */
    private void expandPlaylist() {
        final Intent expandIntent = new Intent("com.selririx.ringtonesmobilelegends.Audio456069.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio456069_PlaylistManager.class);

        final Playlist.PlaylistExpander expanderBuilder = new Playlist.PlaylistExpander(this);
        expanderBuilder.id = "Audio456069/playlist_882967_495624_456069";
        expanderBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        expanderBuilder.shuffleMode = getShuffleMode();
        expanderBuilder.repeatMode = getRepeatMode();
        expanderBuilder.ownerName = this.getClass().getName();

        Audio456069_PlaylistManager.setLoadedPlaylist(expanderBuilder.build());

        expandIntent.putExtra("com.selririx.ringtonesmobilelegends.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio456069_track_files);
        expandIntent.putExtra("com.selririx.ringtonesmobilelegends.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio456069_track_titles);
        expandIntent.putExtra("com.selririx.ringtonesmobilelegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio456069_track_descriptions);
        expandIntent.putExtra("com.selririx.ringtonesmobilelegends.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio456069_track_types);

        expandIntent.putExtra("com.selririx.ringtonesmobilelegends.PlaylistManager.extra.FILENAME",
                "Audio456069_playlist.json");
        expandIntent.putExtra("com.selririx.ringtonesmobilelegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        startRefreshAnimation();
    }

    /** Reconciles the cache records with this list; it does nothing until both are there. */
    private void syncCache() {
        // An AsyncTask runs only once, so every sync uses a new task. The task reads the
        // activity's fields from its background thread through the activity field set here.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    private void refreshPlaylistView() {
        // A sync is started first, even when the list view is missing.
        syncCache();
        if (recyclerView == null) {
            return;
        }

        // The first call builds the adapter with this activity as click and context menu listener
        // and the screen's row layout; later calls only swap the playlist into the adapter.
        final boolean adapterMissing = (recyclerView.getAdapter() == null);
        if (adapterMissing) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_audio456069));
        }
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        //  Restore the saved list position
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        // These are the per-activity preferences that savePlaybackState writes, not the named file
        // holding the modes.
        if (prefs != null) {
            final int firstVisible = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisible);
            }
        }

        // With no playlist or no bound service yet, both autoplay flags are kept for
        // onServiceConnected.
        if (playlist != null && audioService != null) {
            // Autoplay fires only if the service is stopped, or paused on a different list. A
            // paused service on this same list is left as it is. Each autoplay flag is used once.
            if (autoPlayTrack >= 0) {
                final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||: the test is stopped OR (paused AND not the same list).
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Without a pending autoplay the method ends here and leaves the flags as they
                // are.
                if (!autoPlayPending) {
                    return;
                }
                final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Reconciles the cache records of this list's tracks with the files on disk and, while the
     * service is bound, with the playback state. It returns true when any record changed, and
     * onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        Audio456069 activity;

        @Override
        protected Boolean doInBackground(final Object... params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Both settings are read once per run. When keepCached is off, every file counts
                // as missing.
                final boolean keepCached = CacheSettings.keepCached();
                final boolean autoDownload = CacheSettings.autoDownload();

                if (activity.audioService != null) {
                    // When another playlist plays, the current track is AudioItem.empty(); every
                    // play-state update below also requires playingThisPlaylist, so only this
                    // list's current track gets one.
                    final boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    final AudioItem currentTrack = (playingThisPlaylist)
                        ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int trackCount = activity.playlist.size();
                    // The loop ends early once cancelled, and the changes made so far still count.
                    for (int trackNum = 0; trackNum < trackCount && !isCancelled(); ++trackNum) {
                        final AudioItem item = activity.playlist.getItem(trackNum);
                        if (item == null) {
                            continue;
                        }
                        final String url = item.url;
                        final boolean isCurrentItem = item.isSameAs(currentTrack);
                        if (activity.cacheService.isTracked(url)) {
                            final CacheItem cacheItem = activity.cacheService.getCacheItem(url);

                            // An available item whose file is missing, or whose storage is
                            // disabled, is marked unavailable. A DOWNLOADED item is marked
                            // available when its file exists and reset to NONE when it doesn't.
                            // That branch always counts as a change.
                            if (cacheItem.available) {
                                final boolean fileExists = (keepCached && activity.cacheFileExists(cacheItem.fileName));
                                if (!fileExists) {
                                    activity.cacheService.setAvailable(url, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                final boolean fileExists = (keepCached && activity.cacheFileExists(cacheItem.fileName));
                                if (fileExists) {
                                    activity.cacheService.setAvailable(url, true);
                                }
                                else {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            final CacheItem.CacheState cacheState = cacheItem.state;

                            // Queued downloads are started only with auto download on, and only
                            // for cacheable, non-live items. A PLAYING or STREAMING record for any
                            // track other than the service's current track of this list is set to
                            // STOPPED.
                            if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.source.isLive()) {
                                    activity.cacheService.downloadFile(item.url);
                                }
                            }
                            else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                if (!playingThisPlaylist || !isCurrentItem) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The service's current track is marked STREAMING or PLAYING while it
                        // plays and PAUSED while paused; when stopped its record is left as it is.
                        // This runs even for URLs the cache does not track.
                        if (playingThisPlaylist && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a bound service, only availability and DOWNLOADED records are
                    // reconciled; play states are left as they are.
                    final int trackCount = activity.playlist.size();
                    for (int trackNum = 0; trackNum < trackCount && !isCancelled(); ++trackNum) {
                        final AudioItem item = activity.playlist.getItem(trackNum);
                        if (item == null) {
                            continue;
                        }
                        final String url = item.url;
                        if (activity.cacheService.isTracked(url)) {
                            final CacheItem cacheItem = activity.cacheService.getCacheItem(url);

                            if (cacheItem.available) {
                                final boolean fileExists = (keepCached && activity.cacheFileExists(cacheItem.fileName));
                                if (!fileExists) {
                                    activity.cacheService.setAvailable(url, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                final boolean fileExists = (keepCached && activity.cacheFileExists(cacheItem.fileName));
                                if (fileExists) {
                                    activity.cacheService.setAvailable(url, true);
                                }
                                else {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onPostExecute(final Boolean changed) {
            if (isCancelled()) {
                return;
            }
            // The list is redrawn only when a record changed and the view still exists.
            if (changed && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Looks the title view up lazily, because onStop and playTrackAt clear the cached reference.
     */
    private void setTrackTitleText(final String statusText) {
        this.statusText = statusText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException, so callers must pass one of them.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        final int msgId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                msgId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                msgId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                msgId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(msgId);
    }

    private boolean canWriteSettings() {
        // From Android 6.0 the app needs the system's write-settings grant, checked through
        // Settings.System.canWrite; before that the method always answers true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(Audio456069.this);
        }
        return true;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Request code 50 is the write-settings screen opened from requestWriteSettingsPermission.
        // The result code is not consulted, since the grant is tested directly; with the grant,
        // the pending request moves on to the storage permission step, and without it the request
        // is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    requestPermissionAndSet(pendingPermissionType, pendingPermissionTrack);
                }
            }
            else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The pending request is stored first so onActivityResult can pick it up after the settings
     * screen closes. The positive button opens the system write-settings page for this package
     * under request code 50.
     */
    private void requestWriteSettingsPermission(final int type, final int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;

        final DialogInterface.OnClickListener dialogListener =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.selririx.ringtonesmobilelegends"));
                            startActivityForResult(intent, 50);
                            break;
                        }

                        default: {
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                            break;
                        }
                    }
                }
            };
        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request), dialogListener, cancelListener);
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid position, not a live
     * stream, and for ringtones a phone radio. Each failure shows a toast and returns. The work
     * itself goes to SetRingtoneService together with the item, the playlist folder and the type.
     */
    private void setTrackAsType(final int trackId, final int ringtoneType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(Audio456069.this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(Audio456069.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        final AudioItem item;
        if (playlist.isValidIndex(trackId)) {
            item = playlist.getItem(trackId);
        }
        else {
            item = null;
        }
        if (item == null) {
            Toast.makeText(Audio456069.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        else if (item.source.isLive()) {
            Toast.makeText(Audio456069.this, getString(R.string.unable_to_set_live_stream,
                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        // Devices without a phone radio can still set notification and alarm sounds, but not
        // ringtones.
        final boolean hasPhone = hasPhoneService();
        if (!hasPhone && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(Audio456069.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        final Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
        ringtoneIntent.putExtra("com.selririx.ringtonesmobilelegends.SetRingtoneService.AUDIO_ITEM", item);
        ringtoneIntent.putExtra("com.selririx.ringtonesmobilelegends.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        ringtoneIntent.putExtra("com.selririx.ringtonesmobilelegends.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(ringtoneIntent);
    }

    private void showToast(final String message) {
        // Null or empty messages are skipped, and only the text of the one reused toast changes.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio456069.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener dialogListener,
                                      final DialogInterface.OnCancelListener cancelListener) {
        // Both buttons go to the same listener, which tells them apart by the which argument; back
        // or a touch outside goes to the cancel listener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, dialogListener)
            .setNegativeButton(android.R.string.cancel, dialogListener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final int position) {
        // An invalid position produces no menu at all. Every entry added carries the position as
        // item id, which onContextItemSelected reads back as the track.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        final AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Track info is only offered when the playlist returns an item; otherwise a generic
            // header is used.
            menu.add(TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also requires a phone radio, matching the check in setTrackAsType.
        if (ringtoneMenuEnabled && hasPhoneService()) {
            menu.add(RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        // Item id -1 never comes from the entries added here, so such items go to the superclass.
        final int trackId = menuItem.getItemId();
        if (trackId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            // Each of the three sound types first needs the write-settings grant and then the
            // storage permission; the types 1, 2 and 3 passed on are the codes
            // requestPermissionAndSet and onRequestPermissionsResult use.
            case RINGTONE:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionAndSet(1, trackId);
                    }
                    else {
                        requestWriteSettingsPermission(1, trackId);
                    }
                }
                return true;

            case NOTIFICATION_SOUND:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionAndSet(2, trackId);
                    }
                    else {
                        requestWriteSettingsPermission(2, trackId);
                    }
                }
                return true;

            case ALARM_SOUND:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionAndSet(3, trackId);
                    }
                    else {
                        requestWriteSettingsPermission(3, trackId);
                    }
                }
                return true;

            // Only the item is stored here; showing the progress dialog runs onPrepareDialog,
            // which starts the lookup for pendingTrackItem, so the field must be set before
            // showDialog.
            case TRACK_INFO:
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(trackId);
                    if (item != null) {
                        item.source.isLive();
                        pendingTrackItem = item;
                        showDialog(PROGRESS_GETTING_TRACK_INFO);
                    }
                }
                return true;

            // The share text comes from buildListeningText, and when that is empty the app name is
            // used instead.
            case SHARE:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        final AudioItem currentItem = playlist.getItem(trackId);
                        if (currentItem != null) {
                            String itemDescription = buildListeningText(currentItem);
                            if (itemDescription.length() == 0) {
                                itemDescription = getString(R.string.listening_to, AppColors.getAppName(this, appSourceId));
                            }

                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", itemDescription);
                        }
                        else {
                            Toast.makeText(Audio456069.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(Audio456069.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;

            // Downloads a cacheable, non-live track and plays it afterwards. A PLAY intent for the
            // player service is built with the track index, playlist id, manager action prefix and
            // title, plus a pending intent that reloads this playlist's file. Both are wrapped
            // with new request codes from IdGenerator, so separate requests do not resolve to one
            // shared PendingIntent.
            case CACHE_DOWNLOAD:
                if (playlist != null) {
                    final AudioItem currentItem = playlist.getItem(trackId);
                    if (currentItem != null && currentItem.isCacheable() && !currentItem.source.isLive()) {
                        final int autoplayRequestCode = IdGenerator.next();

                        final Playlist startList = playlist;
                        final String startTitle = currentItem.title;

                        final Intent startIntent = new Intent("com.selririx.ringtonesmobilelegends.audio.action.PLAY",
                            null, this, AudioService.class);

                        startIntent.putExtra("com.selririx.ringtonesmobilelegends.extra.TRACK_INDEX", trackId);
                        startIntent.putExtra("com.selririx.ringtonesmobilelegends.extra.PLAYER_TYPE", 0);

                        if (startList != null) {
                            startIntent.putExtra("com.selririx.ringtonesmobilelegends.extra.PLAYLIST_ID", startList.id);
                        }
                        startIntent.putExtra("com.selririx.ringtonesmobilelegends.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio456069_PlaylistManager.getActionPrefix());

                        if (startTitle != null && !startTitle.isEmpty()) {
                            startIntent.putExtra("com.selririx.ringtonesmobilelegends.extra.TITLE", startTitle);
                        }

                        final Intent loadPlaylistIntent = Audio456069_PlaylistManager.createLoadIntent(this,
                            "Audio456069_playlist.json");

                        final PendingIntent pendingLoadIntent = PendingIntent.getService(this,
                            IdGenerator.next(), loadPlaylistIntent, 0);

                        startIntent.putExtra("com.selririx.ringtonesmobilelegends.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

                        final PendingIntent onFinished = PendingIntent.getService(this,
                            autoplayRequestCode, startIntent, 0);

                        // Without a pending intent nothing is downloaded and the user is told the
                        // service could not be started.
                        if (onFinished == null) {
                            Toast.makeText(Audio456069.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        //  Play the item once the download completes
                        if (cacheService != null) {
                            cacheService.download(currentItem.url, false, true, onFinished);
                        }
                        else {
                            final Intent queueIntent = new Intent("com.selririx.ringtonesmobilelegends.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            queueIntent.putExtra("com.selririx.ringtonesmobilelegends.extra.FROM_URI", currentItem.url);
                            queueIntent.putExtra("com.selririx.ringtonesmobilelegends.extra.AUTOPLAY", true);
                            queueIntent.putExtra("com.selririx.ringtonesmobilelegends.extra.AUTOPLAY_INTENT", onFinished);
                            startService(queueIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;

            // Same download path, but without autoplay.
            case CACHE_QUEUED:
                if (playlist != null) {
                    final AudioItem currentItem = playlist.getItem(trackId);
                    if (currentItem != null && currentItem.isCacheable() && !currentItem.source.isLive()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(currentItem.url);
                        }
                        else {
                            final Intent queueIntent = new Intent("com.selririx.ringtonesmobilelegends.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            queueIntent.putExtra("com.selririx.ringtonesmobilelegends.extra.FROM_URI", currentItem.url);
                            queueIntent.putExtra("com.selririx.ringtonesmobilelegends.extra.AUTOPLAY", false);
                            startService(queueIntent);
                        }
                    }
                }
                return true;

            // Cancelling needs a bound cache service; without one the selection does nothing.
            case CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    final AudioItem currentItem = playlist.getItem(trackId);
                    if (currentItem != null) {
                        cacheService.cancelDownload(currentItem.url);
                    }
                }
                return true;

            case PLAY_ITEM:
            case RESUME_ITEM:
                playTrackAt(trackId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop act only when the service plays this playlist and the chosen track is
            // its current one; otherwise the selection is swallowed without effect.
            case PAUSE_ITEM:
                if (audioService != null && playlist != null) {
                    final boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackId);
                    if (playingCurrent) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        final Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                return true;

            case STOP_ITEM:
                if (audioService != null && playlist != null) {
                    final boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackId);
                    if (playingCurrent) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        final Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                return true;

            // For the current track playback seeks to 0; for any other track only the stored
            // progress is reset, which needs a bound cache service. The list is redrawn only when
            // something was reset.
            case RESET_ITEM:
                if (audioService != null && playlist != null) {
                    boolean resetDone = false;
                    final boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackId);
                    if (playingCurrent) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.urlAt(trackId), 0);
                        }
                        resetDone = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.urlAt(trackId), 0);
                        resetDone = true;
                    }
                    if (resetDone) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            // Deletes the cached file directly through a bound service, otherwise through a DELETE
            // intent.
            case DELETE_DOWNLOAD:
                if (playlist != null) {
                    final AudioItem currentItem = playlist.getItem(trackId);
                    if (currentItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(currentItem.url);
                        }
                        else {
                            final Intent deleteIntent = new Intent("com.selririx.ringtonesmobilelegends.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.selririx.ringtonesmobilelegends.extra.FROM_URI", currentItem.url);
                            startService(deleteIntent);
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        // Play hands this playlist to the service and starts at its current index, or at 0 when no
        // playlist exists.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.selririx.ringtonesmobilelegends.extra.TRACK_INDEX",
                    (playlist != null) ? playlist.currentIndex() : 0);
                playIntent.putExtra("com.selririx.ringtonesmobilelegends.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                final Intent pauseIntent = new Intent(audioService.getPauseAction(),
                    null, this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent stopIntent = new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (id == R.id.prev) {
            // While the service plays this list, previous and next go to the service; otherwise
            // only the local current index moves and the rows are redrawn.
            if (isPlayingThisPlaylist()) {
                final Intent prevIntent = new Intent(audioService.getPrevAction(),
                    null, this, audioService.getClass());
                startService(prevIntent);
            }
            else if (playlist != null) {
                playlist.previous();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(Audio456069.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                final Intent nextIntent = new Intent(audioService.getNextAction(),
                    null, this, audioService.getClass());
                startService(nextIntent);
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(Audio456069.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
            final Playlist.ShuffleMode currentMode = getShuffleMode();
            if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
            // step.
            final Playlist.RepeatMode currentMode = getRepeatMode();
            switch (currentMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The local list is reshuffled on each switch to SHUFFLE. The service's list gets the mode
     * too, but is reshuffled only when no local list exists or it does not hold the same tracks.
     * The mode is committed under PLAYLIST_MODE, which getShuffleMode reads.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            final Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                audioPlaylist.shuffleMode = shuffleMode;
                if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                    if (playlist == null || !audioPlaylist.hasSameTracks(playlist)) {
                        audioPlaylist.shuffle();
                    }
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service, the local list and the indicator all get the mode, and it is committed under
     * REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private SharedPreferences getPrefs() {
        // A named preferences file holding the shuffle and repeat modes, separate from the
        // per-activity preferences that keep the list position.
        return getSharedPreferences("com.selririx.ringtonesmobilelegends.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored name wins, and SEQUENTIAL is the default when none is stored. Enum.valueOf throws
     * IllegalArgumentException for an unknown name. The fallbacks to the playlist, the service and
     * SEQUENTIAL run only when no preferences object was returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same lookup as for shuffle, with OFF as the stored default and the last fallback.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the muted color. SHUFFLE keeps the current icon and
     * uses primaryColor. Any other mode is drawn like SEQUENTIAL.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK is told apart by its icon; ONE_TRACK and ALL_TRACKS both end up tinted with
     * primaryColor in SRC_IN mode, while OFF and any other mode use the muted color.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(color);
                    color = primaryColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Every broadcast is ignored unless the bound service is playing this playlist, so a second
     * screen for another list does not react to it. After each state change the rows are redrawn,
     * so their play states follow.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;

            if ("com.selririx.ringtonesmobilelegends.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.selririx.ringtonesmobilelegends.extra.STATE");
                intent.getIntExtra("com.selririx.ringtonesmobilelegends.extra.PLAYER_TYPE", 0);

                final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                    // Preparing resets the bar and time to zero and already shows the pause
                    // button, since playback is about to begin.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;

                    // Paused starts the time blink; Preparing, Playing and Stopped all end it
                    // through resetTimeBlink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;

                    case Stopped:
                        // The seek bar may have been cleared by onStop, so it is looked up again
                        // before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetTimeBlink();
                        // On stop the title is blanked unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitleText("");
                        break;

                    default:
                        break;
                }
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.selririx.ringtonesmobilelegends.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the bar and the time text only while the seek bar is
                // known.
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.selririx.ringtonesmobilelegends.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.selririx.ringtonesmobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no_track string. While the service is stopped, a title
                // that is not no_track is replaced by an empty one: title "X" with a stopped
                // service gives an empty title.
                String nowPlayingText = intent.getStringExtra("com.selririx.ringtonesmobilelegends.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitleText(nowPlayingText);
            }
            else if ("com.selririx.ringtonesmobilelegends.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.selririx.ringtonesmobilelegends.broadcast.ERROR".equals(action)) {
                // Errors replace the title text; a broadcast without a message changes nothing.
                final String errorMsg = intent.getStringExtra("com.selririx.ringtonesmobilelegends.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitleText(errorMsg);
                }
            }
        }
    }

    /**
     * Both ringtone results are received, and neither changes anything on screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.selririx.ringtonesmobilelegends.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.selririx.ringtonesmobilelegends.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Looks the time views up lazily and skips the update when the layout has none.
     */
    private void setCurrentTimeText(final String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTimeText(final String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Saves the first completely visible row, or 0 when no row is fully visible, under listIndex,
     * plus the playlist's state name and current index when a list exists. commit writes
     * synchronously before onPause returns.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }
        int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

        if (firstVisible == (-1))
            firstVisible = 0;

        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putInt("listIndex", firstVisible);
                if (playlist != null) {
                    prefsEditor.putString("playerState", playlist.playbackState.name());
                    prefsEditor.putInt("currentTrack", playlist.currentIndex());
                }

                prefsEditor.commit();
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio456069_activity_title);

        // The control bar is inflated from its stub, and setInflatedId with View.NO_ID lets the
        // inflated layout keep its own id; the buttons are looked up and wired only after this.
        final ViewStub stub = ((ViewStub) findViewById(R.id.music_controls));
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            final View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        final ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The list view is required; the code below uses it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appSourceId == -1) {
            appSourceId = AppColors.getDefaultSourceId(this);
        }

        // Track info state is restored first, because whether a dialog or lookup is pending
        // decides the age limit of the playlist load below.
        boolean pendingTrackInfo = false;
        // Track info state is restored so the progress or info dialog can be rebuilt after
        // recreation. A showing dialog or a pending lookup forces a fresh playlist load below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            pendingTrackInfo = showingTrackInfo;

            lastHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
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
                setTrackTitleText(statusText);
            }

            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // The AutoPlayTrack extra gives the track to play once the service and playlist are both
        // ready; -1 means none.
        final Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is already loading or expanding, the screen waits for its broadcast
        // instead of starting another request.
        final boolean loadPending = Audio456069_PlaylistManager.isLoadingOrExpanding(this);
        if (!loadPending) {
            // Non-expandable resources are turned into the playlist here and shown at once.
            // Expandable ones are loaded from the saved file, and the refresh action is kept in
            // the menu.
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio456069_track_types,
                R.array.Audio456069_track_files);
            if (!playlistExpandable) {
                final Playlist.PlaylistExpander expanderBuilder = new Playlist.PlaylistExpander(this);
                expanderBuilder.id = "Audio456069/playlist_882967_495624_456069";
                final Playlist.PlaylistExpander resourceBuilder = expanderBuilder.withResources(this,
                    R.array.Audio456069_track_files, R.array.Audio456069_track_titles,
                    R.array.Audio456069_track_descriptions, R.array.Audio456069_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerName = this.getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
            else {
                needRefreshAction = true;
                final long maxAgeMillis = (showingTrackInfo || pendingTrackInfo) ? 0 : ONE_DAY;
                startPlaylistLoad(maxAgeMillis);
            }
        }
        else {
            // A fresh start works out whether the list is expandable, while a recreation keeps the
            // bundle's values. A running expansion shows the refresh animation until
            // PLAYLIST_EXPANDED arrives.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio456069_track_types,
                    R.array.Audio456069_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio456069_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout contentAdView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadInto(this, contentAdView);

        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // The theme's text color is used until onToolbarSwatchReady delivers swatch colors.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Each id is built once and then reused until removeDialog drops it, so the info view
        // inflated here is the one onPrepareDialog fills. OK and cancel both clear
        // showingTrackInfo, so a later save does not bring the dialog back.
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();

            case PROGRESS_GETTING_TRACK_INFO:
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup and removes the
                // dialog, so the next request starts from scratch; with no task running the cancel
                // does nothing further.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(PROGRESS_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is stored only while a lookup runs; onCreate reads it back to restart
        // the lookup.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog and saved only while it is showing; otherwise
        // onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing on, the share item always shows in the action bar with its icon; with
        // sharing off it is removed.
        if (shareOptionEnabled) {
            final MenuItem shareTrackItem = menu.findItem(R.id.share);
            if (shareTrackItem != null) {
                shareTrackItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareTrackItem != null) {
                    shareTrackItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareTrackItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh action stays only when needRefreshAction is set, and an animation requested
        // before the menu existed is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            //  Restore the refresh animation after a configuration change
            if (progressActive) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        // Runs on every showDialog, so the views are refilled from the current fields each time.
        super.onPrepareDialog(id, dialog);

        // Each section of the info dialog, with its heading and line, is shown only when its text
        // is non-empty; the title alone falls back to the no-title string.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView valueView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (valueView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        valueView.setText(trackInfoTitle);
                    }
                    else {
                        valueView.setText(getString(R.string.track_has_no_title));
                    }
                }

                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                final boolean artistVisible = (trackInfoArtist != null && trackInfoArtist.length() > 0);
                if (artistVisible) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(trackInfoArtist);
                        valueView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }

                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.album_text);
                final boolean albumVisible = (trackInfoAlbum != null && trackInfoAlbum.length() > 0);
                if (albumVisible) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(trackInfoAlbum);
                        valueView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.year_text);
                final boolean yearVisible = (trackInfoYear != null && trackInfoYear.length() > 0);
                if (yearVisible) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(trackInfoYear);
                        valueView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }

                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                final boolean shoutcastVisible = (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0);
                if (shoutcastVisible) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(trackInfoShoutcast);
                        valueView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.description_text);
                final boolean descriptionVisible = (trackInfoDescription != null && trackInfoDescription.length() > 0);
                if (descriptionVisible) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(trackInfoDescription);
                        valueView.setVisibility(View.VISIBLE);

                        //  Restore the saved scroll position
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == PROGRESS_GETTING_TRACK_INFO) {
            // Starting the lookup depends on the item. Live items use ShoutcastInfoTask unless
            // their URL equals lastHtml, in which case the empty result is shown at once. Assets
            // use AssetInfoTask and other items PathInfoTask. Without a pending item the progress
            // dialog is removed again.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.source.isLive()) {
                    if (isNewTrackInfo(item.url)) {
                        pendingTrackItem = item;
                        final ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new Audio456069_TrackInfoItemListener(this, item));
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{ item.url });
                        return;
                    }
                    showTrackInfo(item, ResultItem.empty());
                    return;
                }
                pendingTrackItem = item;
                // Tag results replace the progress dialog with the info dialog. Title, album,
                // artist and year come from the tags, the description from the item, and the
                // listener block stays blank.
                final ResultCallback tagListener = new ResultCallback() {
                    @Override
                    public void onResult(final TrackInfo tags) {
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(PROGRESS_GETTING_TRACK_INFO);
                        trackInfoTitle = tags.title;
                        trackInfoAlbum = tags.album;
                        trackInfoArtist = tags.artist;
                        trackInfoYear = tags.year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                };
                if (item.isAsset()) {
                    final AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                    trackInfoTask = assetTask;
                    try {
                        final String path = item.url;
                        // Needs the playlist for its folder; after a restore the list may still be
                        // loading, and then the path is used alone.
                        final String folder = playlist != null ? playlist.folder : null;
                        // Asset tracks are opened relative to the playlist folder. For folder "a"
                        // and path "b.mp3" that is "a/b.mp3". An empty or null folder, or a list
                        // that is still loading after a restore, uses the path alone.
                        final String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                        assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(assetPath) });
                        return;
                    }
                    catch (final IOException e) {
                        // openFd throws for a missing asset; the lookup is then dropped and the
                        // progress dialog removed.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(PROGRESS_GETTING_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }
                final PathInfoTask pathTask = new PathInfoTask(tagListener);
                trackInfoTask = pathTask;
                pathTask.execute(new String[]{ item.url });
                return;
            }
            // Removal is posted, so it runs after this preparation has returned.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(PROGRESS_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * The parent screens are listed by class name in a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio456069_activity_title);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.share:
                // With a service holding a track, the now-playing text is used unless it is the
                // no_track string, and a remote item's URL follows after a space: now playing "X"
                // with URL "U" gives listening_to("X") + " U". Otherwise the local current item is
                // described, and the app name is the last fallback.
                String itemDescription = "";

                if (audioService != null && audioService.hasTrack()) {
                    final String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0) {
                        if (!nowPlayingText.equals(getString(R.string.no_track))) {
                            itemDescription = getString(R.string.listening_to, nowPlayingText);
                        }
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (itemDescription.length() > 0) {
                            itemDescription += " ";
                        }
                        itemDescription += currentItem.url;
                    }
                }
                else {
                    if (playlist != null) {
                        final int currentIndex = playlist.currentIndex();
                        if (currentIndex != -1) {
                            final AudioItem currentItem = playlist.getCurrentItem();
                            itemDescription = buildListeningText(currentItem);
                        }
                    }
                }

                if (itemDescription.length() == 0) {
                    itemDescription = getString(R.string.listening_to, AppColors.getAppName(this, appSourceId));
                }

                final Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", itemDescription);
                startActivity(sendIntent);
                break;
            case R.id.refresh:
                // The scroll position is saved before re-expanding, so refreshPlaylistView can
                // restore it when the expanded list arrives.
                savePlaybackState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.goto_current_track:
                // This item only ever shows the no-current-track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // The radio checks follow the stored modes before the superclass prepares the menu.
        updateOptionsMenu(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The ad is loaded into the same layout that onCreate used.
        final LinearLayout contentAdView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadInto(this, contentAdView);
    }

    /**
     * The pause button shows only while playing and while the service plays this list; otherwise
     * the play button shows. Exactly one of the two is visible whenever both exist.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        final boolean isSameList = isPlayingThisPlaylist();
        final boolean showPause = (isPlaying && isSameList);

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else  {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updatePlayerUi() {
        // The seek bar is looked up on every call, because onStop clears it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            final boolean isSamePlaylist = isPlayingThisPlaylist();
            final boolean controlsActive = (audioService != null && isSamePlaylist);
            // Without a bound service playing this list, the controls go idle: the bar is disabled
            // at zero, both times read 0:00 and the title shows no_track.
            if (!controlsActive) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                resetTimeBlink();

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                seekBar.setEnabled(true);

                // With a track loaded, the bar's maximum is the duration, and a position or
                // duration of -1 shows as 0:00. A playing track also starts the one-second
                // progress loop.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's text is only put in when the title view was dropped or shows
                    // nothing yet or no_track, so an error text or a stop text set by a broadcast
                    // is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    String currentTimeText = "0:00";
                    String totalTimeText = "0:00";

                    final int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentTimeText = TimeFormatter.format(currentPosition);
                    }
                    else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(currentTimeText);

                    final int totalDuration = audioService.getDuration();
                    if (totalDuration != -1) {
                        totalTimeText = TimeFormatter.format(totalDuration);
                    }
                    setTotalTimeText(totalTimeText);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each call. A drag by the user updates the time text,
                // but only seeks while this list is still the one playing.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && audioService != null) {
                            final boolean isSamePlaylist = isPlayingThisPlaylist();
                            if (isSamePlaylist) {
                                audioService.seekTo(progress);
                            }

                            final String currentTimeText = TimeFormatter.format(progress);
                            setCurrentTimeText(currentTimeText);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Handles the playlist manager's answers. A loaded or expanded playlist takes the stored
     * modes, is aligned with the service, shown, and handed to the service when allowed. A failed
     * load starts an expansion, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.selririx.ringtonesmobilelegends.Audio456069.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService = true;
                // Decided before the playlist is replaced: && binds tighter than ||, so the
                // service is updated unless it is unbound or already holds a different playlist. A
                // service without a playlist is updated.
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist reloadedPlaylist = Audio456069_PlaylistManager.getLoadedPlaylist();
                if (reloadedPlaylist != null) {
                    playlist = reloadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    matchAudioService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is saved back through the manager right after it is shown.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerUi();

                    // The blink starts again when the reloaded list is the paused one in the
                    // service.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
            }
            else if ("com.selririx.ringtonesmobilelegends.Audio456069.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.selririx.ringtonesmobilelegends.Audio456069.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as for a loaded list, except that no save is sent here, because the
                // expansion request already asked the manager to save, and the player controls are
                // not refreshed.
                boolean updateService = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist reloadedPlaylist = Audio456069_PlaylistManager.getLoadedPlaylist();
                if (reloadedPlaylist != null) {
                    playlist = reloadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    matchAudioService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.selririx.ringtonesmobilelegends.Audio456069.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) { }
            else if ("com.selririx.ringtonesmobilelegends.Audio456069.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Enum.valueOf throws IllegalArgumentException for an unknown status name; only
                // ERROR_EXPANDING changes anything on screen.
                final String statusName = intent.getStringExtra("com.selririx.ringtonesmobilelegends.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Checks the radio items that match the stored modes. Any shuffle mode other than SEQUENTIAL
     * checks the on item; any repeat mode other than ALL_TRACKS and ONE_TRACK checks off.
     */
    private void updateOptionsMenu(final Menu menu) {
        MenuItem item = null;
        SubMenu subMenu = null;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int menuItemId = R.id.shuffle_mode_on;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuItemId = R.id.shuffle_mode_off;
                }
                item = subMenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
    }

    /**
     * Receives cache broadcasts without acting on them.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) { }
    }

    /**
     * Codes 1 to 3 are the ones requestPermissionAndSet uses. An empty array, as for an
     * interrupted request, sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty result array, as for an interrupted request, counts as denied; the
                // track comes from the pending field, which is still set at this point.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsType(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsType(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsType(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after any code, including codes handed to the superclass.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Registers the current playlist with the manager before sending the SAVE request with the
     * file name.
     */
    private void savePlaylist() {
        final Intent saveIntent = new Intent("com.selririx.ringtonesmobilelegends.Audio456069.PlaylistManager.action.SAVE",
            null, this, Audio456069_PlaylistManager.class);

        saveIntent.putExtra("com.selririx.ringtonesmobilelegends.PlaylistManager.extra.FILENAME",
            "Audio456069_playlist.json");
        Audio456069_PlaylistManager.setLoadedPlaylist(playlist);

        startService(saveIntent);
    }

    private void resetTimeBlink() {
        // Needs both the blinker and the looked-up view; before the view has been found, the blink
        // is neither stopped nor reset.
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean hasPhoneService() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE, as on devices
        // without a phone radio, gives false.
        final boolean hasPhoneService = (telephonyManager == null ||
            telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return hasPhoneService;
    }
}
