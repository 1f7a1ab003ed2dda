/*
 * Shows a list of audio tracks with play, pause, stop, previous and next controls, shuffle and
 * repeat indicators, and a per-track menu to set a ringtone, notification or alarm sound, share,
 * download and view track details. onStart binds to AudioService and AudioCacheService and
 * registers local receivers for playback state, set-ringtone results and playlist-manager results,
 * and onStop undoes all of it. The list is either built in onCreate from resource arrays or, when
 * expandable, loaded or expanded by Audio456075_PlaylistManager, whose broadcasts replace the
 * local list and hand it to the service. Shuffle and repeat modes are stored in shared preferences
 * and mirrored onto both the local and the service playlist. Setting a sound passes a
 * write-settings check and then a storage permission check, with pendingRequestCode and
 * pendingTrackIndex carrying the request across those callbacks.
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
import android.support.v4.view.MenuItemCompat;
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
 * Playlist screen with transport controls. It binds to AudioService, loads or expands its playlist
 * through Audio456075_PlaylistManager, and offers per-track menus to set sounds, share, download
 * and show info.
 */
public class Audio456075 extends AndromoActivity implements View.OnClickListener,
  PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

//
// Audio Context Menu Groups
//
  private static final int GROUP_RINGTONE = 1;
  private static final int GROUP_NOTIFICATION_SOUND = 2;
  private static final int GROUP_ALARM_SOUND = 3;
  private static final int GROUP_SHARE = 4;
  private static final int GROUP_TRACK_INFO = 6;

  /**
   * Context menu group ids. onContextItemSelected switches on the group, while the item id within
   * each group carries the playlist index, so these values must stay distinct from one another.
   */
  private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
  private static final int GROUP_PLAY_GROUP = 14;
  private static final int GROUP_PLAY_NOW = 15;
  private static final int GROUP_PAUSE_GROUP = 16;
  private static final int GROUP_STOP_GROUP = 17;
  private static final int GROUP_MARK_AS_PLAYED = 18;
  private static final int GROUP_DOWNLOAD = 12;
  private static final int GROUP_CANCEL = 13;
  private static final int GROUP_DELETE = 19;

//
// Track information.
//
  private View trackInfoView;
  /**
   * Vertical scroll offset of the track-info dialog. It is saved in onSaveInstanceState and
   * re-applied after layout in onPrepareDialog, so the dialog reopens at the same place after
   * recreation.
   */
  int trackInfoScrollY;
  /**
   * Texts shown by the track-info dialog. showTrackInfo fills them and they are saved and restored
   * across recreation. A null or empty value makes onPrepareDialog hide that whole section.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * Item whose details are being fetched. It is set before the progress dialog is shown and read
   * in onPrepareDialog. It is cleared when loading ends or is cancelled, and parcelled on save so
   * a restored activity can start the fetch again.
   */
  AudioItem pendingTrackItem;
  /**
   * Fetch currently running. It is kept so that cancelling the progress dialog and onDestroy can
   * stop it.
   */
  InfoLoadTask metadataTask;
  /**
   * URL that hasNewHtml compares against: a live item with this exact URL skips the network fetch.
   * Declared volatile so that writes are seen across threads.
   */
  volatile String lastBadHtml;

//
// Configuration Variables
//
  private boolean playlistExpandable;

  /**
   * When true, refreshAdapter or the playback connection starts track 0. Both clear it once they
   * have acted, and onCreate resets it to false.
   */
  private boolean autoPlayPending;

//
// State Variables
//
  private static boolean firstRun = true;

//
// Layout Variables
//
  protected RecyclerView recyclerView;

  protected LinearLayoutManager layoutManager;

  /**
   * Refresh action item from the options menu. It is null until onCreateOptionsMenu runs, and
   * stays null when the refresh item is removed. showRefreshSpinner expands its action view.
   */
  private MenuItem refreshMenuItem;

  /**
   * Set when the spinner was asked for before the menu existed, so onCreateOptionsMenu can start
   * it then. It is saved across recreation.
   */
  private boolean refreshPending;

//
// Private / Protected Members
//
  private boolean needRefreshAction;
  /**
   * True while the track-info dialog is meant to be visible. Pressing OK or cancelling clears it.
   * It is saved so onCreate can reload the list at once and onPrepareDialog knows whether to fill
   * the dialog.
   */
  boolean showingTrackInfo;

  /**
   * Storage permission step for setting a sound. If WRITE_EXTERNAL_STORAGE is granted, setRingtone
   * runs at once with the RingtoneManager type matching requestType, and the pending values are
   * cleared. Otherwise the system is asked, with an explanation dialog first when the platform
   * says a rationale is due. The answer arrives in onRequestPermissionsResult, with requestType as
   * the request code.
   */
  private void startRingtoneWithPermission(int requestType, int playlistIndex) {

    // Stored before any check so that both the permission-result callback and the rationale dialog
    // can resume or drop the request. The index goes into pendingTrackIndex, which
    // onRequestPermissionsResult passes to setRingtone.
    pendingRequestCode = requestType;
    pendingTrackIndex = playlistIndex;

    if (ContextCompat.checkSelfPermission(Audio456075.this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {

      if (ActivityCompat.shouldShowRequestPermissionRationale(Audio456075.this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

        String message = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface
            .OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // OK asks again using the stored request code, so onRequestPermissionsResult can
                // map the answer back to a sound type.
                ActivityCompat.requestPermissions(Audio456075.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingRequestCode);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                // Declining drops the pending request, so a later onActivityResult cannot resume
                // it.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface
            .OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Back or an outside tap drops the request, the same as Cancel.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        };

        showConfirmDialog(message, listener, cancelListener);
        // Returns without clearing: the pending values must survive until the dialog button or the
        // permission result uses them.
        return;
      }
      // No rationale is due, so the system dialog is shown directly and the request code is the
      // sound type.
      ActivityCompat.requestPermissions(Audio456075.this,
          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
          requestType);
      return;
    }

    // Permission already granted.
    switch (requestType) {
      case REQUEST_SET_RINGTONE:
        setRingtone(playlistIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case REQUEST_SET_NOTIFICATION_SOUND:
        setRingtone(playlistIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case REQUEST_SET_ALARM:
        setRingtone(playlistIndex, RingtoneManager.TYPE_ALARM);
        break;
      // An unknown request type sets nothing, but it still falls through to clear the pending
      // values below.
      default:
        break;
    }

    // Clear the pending values.
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Maps the request code back to a RingtoneManager type. The sound is set for pendingTrackIndex
   * only when the first result is a grant. An empty grantResults, as for an interrupted request,
   * counts as a denial. The pending values are cleared on every path, including codes passed on to
   * the base class.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[],
      int[] grantResults) {

    switch (requestCode) {
      case REQUEST_SET_RINGTONE:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
          }
        break;
      case REQUEST_SET_NOTIFICATION_SOUND:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
          }
        break;
      case REQUEST_SET_ALARM:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
          }
        break;
      // Codes not owned by this screen are passed on to the base class.
      default:
        super.onRequestPermissionsResult(requestCode, permissions,
            grantResults);
        break;
    }

    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Asks the playlist manager service to load the saved list file named by PLAYLIST_FILENAME,
   * passing maxAge in milliseconds. onCreate passes 86400000 (24 × 60 × 60 × 1000, one day) or 0,
   * and onRestart passes one day. The outcome comes back as a PLAYLIST_LOADED or
   * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
   */
  private void startPlaylistLoad(long maxAge) {
    Intent loadIntent = new Intent(
        "com.selririx.ringtonesmobilelegends.Audio456075.PlaylistManager.action.LOAD",
        null, this, Audio456075_PlaylistManager.class);
    loadIntent.putExtra("com.selririx.ringtonesmobilelegends.PlaylistManager.extra.FILENAME",
        PLAYLIST_FILENAME);
    loadIntent.putExtra(
        "com.selririx.ringtonesmobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(loadIntent);
  }

  /**
   * Fills the track-info fields from the item and an optional stream result. With no result, only
   * the item's title is shown and the stream-status text is blank. With a result, the stream title
   * goes under the item title after a blank line, and a status block lists online state, current
   * and unique listeners, peak, maximum and bitrate, one per line. Artist, album and year are
   * cleared on both paths, so onPrepareDialog hides those sections.
   */
  private void showTrackInfo(AudioItem currentItem, ResultItem result) {
    // Uses == against ResultItem.empty(), which is an identity check and not equals.
    if (result == null || result == ResultItem.empty()) {

      // Show simple info.
      trackInfoTitle = currentItem.title;
      trackInfoShoutcast = "";
      } else {

      // Show detailed info.
      String newline = System.getProperty("line.separator");

      // Title, followed by the stream name if there is one.
      if (result.getTitle().length() > 0) {
        trackInfoTitle = currentItem.title + newline + newline
            + result.getTitle();
        } else {
        trackInfoTitle = currentItem.title;
        }

      StringBuilder info = new StringBuilder();

      // Stream status.
      int status = result.online == 0 ? R.string.metadata_status_offline
          : R.string.metadata_status_online;
      info.append(getString(status)).append(newline);

      // Listener information.
      info.append(getString(R.string.metadata_current_listeners,
                            result.currentListeners,
                            result.uniqueListeners))
        .append(newline);
      info.append(getString(R.string.metadata_peak_listeners,
                            result.peakListeners))
        .append(newline);
      info.append(getString(R.string.metadata_max_listeners,
                            result.maxListeners))
        .append(newline);

      // Bitrate.
      info.append(getString(R.string.metadata_bitrate, result.bitrate));
      trackInfoShoutcast = info.toString();
      }

    // Clear unused fields.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = currentItem.description;
  }

  /**
   * Completion callback for a track-info fetch. The task and the pending item are cleared at once.
   * The dialog work is posted to the UI handler, because the caller may not be on the UI thread.
   */
  void onTrackInfoLoaded(final AudioItem currentItem, final ResultItem result) {
    metadataTask = null;
    pendingTrackItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          // The progress dialog is dismissed and forgotten before the info dialog is shown. The
          // scroll offset restarts at the top because this is fresh content.
          removeDialog(CACHEID_DIALOG_METADATA);
          showTrackInfo(currentItem, result);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(CACHEID_DIALOG_TRACKINFO);
          hasNewHtml(currentItem.url);
        }
      });
    }
  }

  /**
   * Tints the shuffle button: the inactive color for SEQUENTIAL, and through default for any
   * unlisted mode, and the control color for SHUFFLE. It returns quietly when the control bar has
   * no shuffle button.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton shuffleIndicator = (ImageButton) findViewById(R.id
        .indicator_shuffle);
    if (shuffleIndicator == null) {
      return;
    }

    switch (shuffleMode) {
      default:
      case SEQUENTIAL:
        shuffleIndicator.setImageDrawable(getResources().getDrawable(R
            .drawable.ic_shuffle_black_24dp));
        shuffleIndicator.setColorFilter(inactiveColor,
            PorterDuff.Mode.SRC_IN);
        break;
      case SHUFFLE:
        shuffleIndicator.setColorFilter(controlColor,
            PorterDuff.Mode.SRC_IN);
        break;
    }
  }

  /**
   * The local list is set and shuffled first. The service's list is shuffled only when
   * hasSameTracks says it differs from the local one, so one shared order is not shuffled twice.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String showMessage) {
    Playlist servicePlaylist = null;
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        if (playlist != null) {
          if (!servicePlaylist.hasSameTracks(playlist)) {
            servicePlaylist.shuffle();
            }
        } else {
            servicePlaylist.shuffle();
          }
      }
    }
    updateShuffleIndicator(shuffleMode);
    // The mode is stored under PLAYLIST_MODE, which getShuffleMode reads first, so later calls and
    // the next launch see it. commit writes synchronously.
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor ed = prefs.edit();
      if (ed != null) {
        ed.putString("PLAYLIST_MODE", shuffleMode.name());
        ed.commit();
      }
    }

    // A null or empty message, as passed by the options menu, skips the toast.
    if (showMessage != null && showMessage.length() > 0) {
      showToast(showMessage);
    }
  }

  /**
   * Picks the repeat icon and tint for each mode: the single-track icon for ONE_TRACK and the
   * regular icon otherwise. ALL_TRACKS and ONE_TRACK use the control color, while OFF and any
   * unlisted mode use the inactive color.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView repeatIndicator = (ImageView) findViewById(R.id
        .indicator_repeat);
    if (repeatIndicator == null) {
      return;
    }

    switch (repeatMode) {
      default:
        repeatIndicator.setImageDrawable(getResources().getDrawable(R
            .drawable.ic_repeat_black_24dp));
        repeatIndicator.setColorFilter(inactiveColor,
            PorterDuff.Mode.SRC_IN);
        break;
      case ALL_TRACKS:
        repeatIndicator.setImageDrawable(getResources().getDrawable(R
            .drawable.ic_repeat_black_24dp));
        repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this,
            R.attr.colorPrimary));
        repeatIndicator.setColorFilter(controlColor,
            PorterDuff.Mode.SRC_IN);
        break;
      case OFF:
        repeatIndicator.setImageDrawable(getResources().getDrawable(R
            .drawable.ic_repeat_black_24dp));
        repeatIndicator.setColorFilter(inactiveColor,
            PorterDuff.Mode.SRC_IN);
        break;
      case ONE_TRACK:
        repeatIndicator.setImageDrawable(getResources().getDrawable(R
            .drawable.ic_repeat_one_black_24dp));
        repeatIndicator.setColorFilter(controlColor,
            PorterDuff.Mode.SRC_IN);
        break;
    }
  }

  /**
   * Applies the repeat mode to the service and to the local list, each only if present. It then
   * updates the indicator and stores the mode name under REPEAT_MODE, which getRepeatMode reads
   * first.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String showMessage) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor ed = prefs.edit();
      if (ed != null) {
        ed.putString("REPEAT_MODE", repeatMode.name());
        ed.commit();
      }
    }

    if (showMessage != null && showMessage.length() > 0) {
      showToast(showMessage);
    }
  }

  /**
   * Shows an OK/Cancel alert. Both buttons are wired to the same listener, which tells them apart
   * by its which argument. Back or an outside tap goes to cancelListener instead.
   */
  private void showConfirmDialog(String message,
      DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancelListener) {

    new AlertDialog.Builder(this)
    .setMessage(message)
    .setPositiveButton(android.R.string.ok, listener)
    .setNegativeButton(android.R.string.cancel, listener)
    .setOnCancelListener(cancelListener)
    .create().show();
  }

//
// Miscellaneous Members
//
  private boolean retainedInstance;

//
// Playback State Variables.
//
  private LocalBroadcastManager broadcastManager;
  /**
   * The receivers exist only between onStart and onStop. A null field means the receiver is not
   * registered, and both methods test for that before registering or unregistering.
   */
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * List shown in the RecyclerView. It may be replaced by the service's copy when the service
   * connects, or by the manager's list after a load or expand broadcast.
   */
  private Playlist playlist;
  /**
   * Bound playback service, set in playbackConnection. It is null before the first connection and
   * after onDestroy, so callers test it before use.
   */
  private AudioService audioService;
  /**
   * Latest cache reconciliation pass. It is cancelled by syncCache before a new pass starts, and
   * by onStop.
   */
  private CacheSyncTask cacheSyncTask;
  private CacheBindingHolder cacheController;
  /**
   * Bound cache service. While it is null, downloads and deletes are sent to AudioCacheService as
   * intents instead, and cancelling a download does nothing.
   */
  private AudioCacheService cacheService;
  /**
   * -1 means unset. onCreate replaces it with the default source id, which is used to look up the
   * app name for share text.
   */
  int appSourceId = -1;

  /**
   * Last text passed to setTrackTitle. It is saved across recreation and compared with the
   * no-track string to decide whether a title is kept or cleared.
   */
  private String statusText;
  private ImageButton pauseButton;

  private ImageButton playButton;

  private TextView totalTimeView;

  private TextView currentTimeView;

  private SeekBar seekBar;

  private TextView titleView;

  // Request type waiting for a permission.
  private int pendingRequestCode = -1;

  // Playlist index of the item waiting for a permission.
  private int pendingTrackIndex = -1;

  // Request types for setting a sound.
  private static final int REQUEST_SET_ALARM = 3;
  private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
  /**
   * These request types double as permission request codes. onRequestPermissionsResult maps each
   * one back to a RingtoneManager type.
   */
  private static final int REQUEST_SET_RINGTONE = 1;

  /**
   * Activity request code for the system write-settings screen. onActivityResult resumes the
   * pending sound request when this code returns.
   */
  private static final int REQUEST_WRITE_SETTINGS = 50;

  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Ids of the managed dialogs passed to showDialog and removeDialog. onCreateDialog and
   * onPrepareDialog switch on them.
   */
  static final int CACHEID_DIALOG_TRACKINFO = 2;
  static final int CACHEID_DIALOG_METADATA = 3;
  /**
   * Reused by showToast, so repeated mode changes update one toast instead of creating a new one
   * each time.
   */
  private Toast toast = null;

  /**
   * Name of the list file that the load, save and expand requests all pass to the playlist
   * manager.
   */
  private static final String PLAYLIST_FILENAME = "Audio456075_playlist.json";

  /**
   * Tint for active controls. applyToolbarTheme replaces it at the end of onCreate and again when
   * a toolbar swatch arrives.
   */
  private int controlColor = 0xdfffffff;

  /**
   * Tint for the shuffle and repeat indicators in their off state. applyToolbarTheme derives it
   * from controlColor.
   */
  private int inactiveColor = 0xdfffffff;

  private static AndromoActivity.NavHelper navHelper = new AndromoActivity.NavHelper();

  /**
   * serviceBinding is set when bindService is called, and serviceBound when the connection
   * arrives. onStart tests both so that a bind already in flight is not repeated. onStop unbinds
   * in either state.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;

  /**
   * Feature switches. Each one hides its entry in onCreateContextMenu and makes
   * onContextItemSelected ignore its group.
   */
  private boolean ringtoneAllowed = true;
  private boolean notificationAllowed = true;
  private boolean alarmAllowed = true;
  private boolean shareAllowed = true;
  private boolean shareEnabled = true;

  /**
   * Flipped on each blink tick, so the current-time view alternates between visible and invisible
   * while playback is paused.
   */
  private boolean blinkVisible = false;

  /**
   * Created while the activity is constructed on the main thread, so runnables posted to it from
   * fetch callbacks run on the UI thread.
   */
  private final Handler handler = new Handler();

  private int displayRotation = -1;

  /**
   * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is used once
   * and reset to -1 by refreshAdapter or onServiceConnected, whichever first has both a playlist
   * and a service.
   */
  private int autoPlayTrack = -1;
  private int toolbarColor;

@Override
protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio456075_activity_title);
    }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
    }

    @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
    }

  @Override
  public String[] getParentClassNamesArray() {
    return this.getResources().getStringArray(R.array.activity_000_classes);
    }

  @Override
  protected boolean isDetailActivity() {
    return false;
    }

  /**
   * Whether the parent screen can be reached depends on the shared NavHelper's check for the
   * material style.
   */
  @Override
  protected boolean isParentReachable() {
    return navHelper.isReachable(this, "material");
    }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
    }

  /**
   * Return from the write-settings screen. If settings can now be written and a request is
   * pending, the request moves on to the storage permission step. If they cannot, the request is
   * dropped. The base class is called for every request code, this one included.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode,
      Intent intent) {

    if (requestCode == REQUEST_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
          startRingtoneWithPermission(pendingRequestCode,
              pendingTrackIndex);
          }
      } else {
        // Permission was not granted.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, intent);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    }

  /**
   * Dispatches clicks on the transport controls and indicators by view id. Play, pause and stop go
   * to the service as intents. Previous and next go to the service only when it is playing this
   * list; otherwise they move the local list's current index and redraw the rows. Shuffle toggles
   * between its two modes, and repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
   */
  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }

    // Handle click on transport controls.
    int id = view.getId();
    if (id == R.id.play) {
      if (audioService != null) {
        // The service gets this list before the play intent, so TRACK_INDEX refers to the same
        // order. With no playlist, the index sent is 0.
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        Intent intent = new Intent(audioService.getPlayAction(), null,
            this, audioService.getClass());
        intent.putExtra("com.selririx.ringtonesmobilelegends.extra.TRACK_INDEX", playlist != null
            ? playlist.currentIndex() : 0);
        intent.putExtra("com.selririx.ringtonesmobilelegends.extra.PLAYER_TYPE", 0);
        startService(intent);
        getEventName();
        getActivityTitleForAnalytics();
        }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getPauseAction(), null,
            this, audioService.getClass());
        startService(intent);
        }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(), null,
            this, audioService.getClass());
        startService(intent);
        }
    } else if (id == R.id.prev) {
      // Forwarded only when the service holds this same playlist; otherwise the service's previous
      // would act on another list.
      if (isPlaylistActive()) {
        Intent intent = new Intent(audioService.getPrevAction(), null,
            this, audioService.getClass());
        startService(intent);
      } else {
        if (playlist != null) {
          // Moves only the local selection; nothing is played.
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
            }
        } else {
          Toast.makeText(this, R.string.error_no_playlist,
              Toast.LENGTH_LONG).show();
          }
      }
    } else if(id == R.id.next) {
      if (isPlaylistActive()) {
        Intent intent = new Intent(audioService.getNextAction(), null,
            this, audioService.getClass());
        startService(intent);
      } else {
        if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
            }
        } else {
          Toast.makeText(this, R.string.error_no_playlist,
              Toast.LENGTH_LONG).show();
          }
      }
    } else if (id == R.id.indicator_shuffle) {
      Playlist.ShuffleMode shuffleMode = getShuffleMode();
      if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string
            .audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R
            .string.audio_shuffle_is_off));
        }
    } else if (id == R.id.indicator_repeat) {
      Playlist.RepeatMode repeatMode = getRepeatMode();
      switch (repeatMode) {
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
              getString(R.string.repeating_all_songs));
          break;
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
              getString(R.string.repeating_current_song));
          break;
        default:
          break;
      }
    }
  }

  /**
   * Handles the per-track menu. The group id chooses the action, and the item id is the playlist
   * index set in onCreateContextMenu. Items with id -1 and unknown groups go to the base class.
   * Handled groups return true even when a guard skipped the action.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int id = item.getItemId();
    if (id == -1) {
      return super.onContextItemSelected(item);
    }

    AudioItem selectedItem = null;
    int group = item.getGroupId();
    switch (group) {
      case GROUP_RINGTONE:
        if (!ringtoneAllowed) {
          break;
        }

        // On API 23 and later, setting a sound first needs the system write-settings grant. Both
        // branches record the request type and index before the storage permission check.
        if (canWriteSettings()) {
          startRingtoneWithPermission(REQUEST_SET_RINGTONE, id);
        } else {
          // The pending request is finished in onActivityResult().
          requestWriteSettings(REQUEST_SET_RINGTONE, id);
        }
        break;

      case GROUP_NOTIFICATION_SOUND:
        if (!notificationAllowed) {
          break;
        }

        if (canWriteSettings()) {
          startRingtoneWithPermission(REQUEST_SET_NOTIFICATION_SOUND, id);
        } else {
          requestWriteSettings(REQUEST_SET_NOTIFICATION_SOUND, id);
        }
        break;

      case GROUP_ALARM_SOUND:
        if (!alarmAllowed) {
          break;
        }

        if (canWriteSettings()) {
          startRingtoneWithPermission(REQUEST_SET_ALARM, id);
        } else {
          requestWriteSettings(REQUEST_SET_ALARM, id);
        }
        break;

      case GROUP_SHARE:
        // The share text comes from describeTrack. If that text is empty, a listening-to line
        // naming the app is used instead.
        if (shareAllowed) {
          Intent i = null;
          if (playlist != null) {
            selectedItem = playlist.getItem(id);
            if (selectedItem != null) {
              String shareText = describeTrack(selectedItem);
              if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to,
                AppColors.getAppName(this, appSourceId));
              }
              i = new Intent(Intent.ACTION_SEND);
              i.setType("text/plain");
              i.putExtra(Intent.EXTRA_TEXT, shareText);
            } else {
              Toast.makeText(this,
                  R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
              }
          } else {
            Toast.makeText(this, R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
            }
          if (i != null) {
            startActivity(i);
            }
          }
        break;
      case GROUP_DOWNLOAD_AND_PLAY:
        if (playlist != null) {
          selectedItem = playlist.getItem(id);
          if (selectedItem != null) {
            // Live or uncacheable items are not downloaded.
            if (!selectedItem.isCacheable() || selectedItem.source.isLive()) {
              break;
            }

            // Android ignores extras when matching PendingIntents, so a fresh request code for
            // each download keeps one track's autoplay intent from being reused for another.
            int autoplayRequestCode = IdGenerator.next();

            // Intent that plays the track once it has been downloaded.
            final Playlist listCopy = playlist;
            final String trackTitle = selectedItem.title;
            // Service intent sent when the download finishes. It carries the track index, the
            // playlist id when known, the manager's action prefix, and the title when it is not
            // empty.
            Intent queueTrack = new Intent(
                "com.selririx.ringtonesmobilelegends.audio.action.PLAY", null, this,
                AudioService.class);
            queueTrack.putExtra("com.selririx.ringtonesmobilelegends.extra.TRACK_INDEX", id);
            queueTrack.putExtra("com.selririx.ringtonesmobilelegends.extra.PLAYER_TYPE", 0);
            if (listCopy != null) {
              queueTrack.putExtra("com.selririx.ringtonesmobilelegends.extra.PLAYLIST_ID",
                  listCopy.id);
            }
            queueTrack.putExtra(
                "com.selririx.ringtonesmobilelegends.extra.PLAYLIST_MANAGER_PREFIX",
                Audio456075_PlaylistManager.getActionPrefix());
            if (trackTitle != null && !trackTitle.isEmpty()) {
              queueTrack.putExtra("com.selririx.ringtonesmobilelegends.extra.TITLE", trackTitle);
            }

            final Intent loadIntent = Audio456075_PlaylistManager.buildLoadIntent(
                this, PLAYLIST_FILENAME);

              // Attach the loadIntent to the queueTrack.
              queueTrack.putExtra(
                  "com.selririx.ringtonesmobilelegends.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

            PendingIntent downloadIntent = PendingIntent.getService(this, autoplayRequestCode,
              queueTrack, 0);

            // With a bound cache service the download is requested directly. Otherwise the same
            // URL, autoplay flag and PendingIntent go to AudioCacheService as an intent.
            if (downloadIntent != null) {
              if (cacheService != null) {
                cacheService.download(selectedItem.url, false, true, downloadIntent);
              } else {
                // Ask the cache service to download the track and play it.
                Intent downloadRequest = new Intent(
                    "com.selririx.ringtonesmobilelegends.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                downloadRequest.putExtra("com.selririx.ringtonesmobilelegends.extra.FROM_URI",
                    selectedItem.url);
                downloadRequest.putExtra("com.selririx.ringtonesmobilelegends.extra.AUTOPLAY",
                    true);
                downloadRequest.putExtra(
                    "com.selririx.ringtonesmobilelegends.extra.AUTOPLAY_INTENT", downloadIntent);
                startService(downloadRequest);
              }
              getEventName();
              getActivityTitleForAnalytics();
            } else {
              Toast.makeText(this,
                  R.string.error_unable_to_start_audio_service,
                  Toast.LENGTH_LONG).show();
              break;
            }
          }
        }
        break;

      case GROUP_DOWNLOAD:
        if (playlist != null) {
          selectedItem = playlist.getItem(id);
          if (selectedItem != null) {
            // Live and uncacheable items are skipped without a message, the same as in
            // download-and-play.
            if (!selectedItem.isCacheable() || selectedItem.source.isLive()) {
              break;
            }

            if (cacheService != null) {
              cacheService.downloadFile(selectedItem.url);
            } else {
              // Ask the cache service to download the track. Don't autoplay.
              Intent downloadRequest = new Intent(
                  "com.selririx.ringtonesmobilelegends.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              downloadRequest.putExtra("com.selririx.ringtonesmobilelegends.extra.FROM_URI",
                  selectedItem.url);
              downloadRequest.putExtra("com.selririx.ringtonesmobilelegends.extra.AUTOPLAY",
                  false);
              startService(downloadRequest);
              }
            }
          }
        break;

      // Cancelling needs the bound cache service and has no intent fallback, so it does nothing
      // before the cache connection arrives.
      case GROUP_CANCEL:
        if (playlist != null && cacheService != null) {
          selectedItem = playlist.getItem(id);
          if (selectedItem != null) {
            cacheService.cancelDownload(selectedItem.url);
            }
          }
        break;

      case GROUP_DELETE:
        if (playlist != null) {
          selectedItem = playlist.getItem(id);
          if (selectedItem != null) {
            if (cacheService != null) {
              cacheService.deleteCachedFile(selectedItem.url);
            } else {
              Intent deleteRequest = new Intent(
                  "com.selririx.ringtonesmobilelegends.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);
              deleteRequest.putExtra("com.selririx.ringtonesmobilelegends.extra.FROM_URI",
                  selectedItem.url);
              startService(deleteRequest);
              }
            }
          }
        break;

      case GROUP_PAUSE_GROUP:
        // Pause acts only when the service is playing this list and the chosen row is its current
        // track. isPlaylistActive is tested first and returns false for a null playlist, so
        // isCurrentIndex is never reached on null.
        if (!isPlaylistActive() || !playlist.isCurrentIndex(id)) {
          break;
        }

        // Pause playback.
        if (audioService != null) {
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
          Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
              this, audioService.getClass());
          startService(pauseIntent);
          }
        break;

      // Both play groups start the chosen row through playTrackAt.
      case GROUP_PLAY_GROUP:
      case GROUP_PLAY_NOW:
        playTrackAt(id);
        getEventName();
        getActivityTitleForAnalytics();
        break;

      case GROUP_STOP_GROUP:
        if (!isPlaylistActive() || !playlist.isCurrentIndex(id)) {
          break;
        }

        // Stop playback.
        if (audioService != null) {
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
          Intent stopIntent = new Intent(audioService.getStopAction(), null,
              this, audioService.getClass());
          startService(stopIntent);
          }
        break;
      // Stores the item and shows the progress dialog. onPrepareDialog for that dialog starts the
      // actual fetch.
      case GROUP_TRACK_INFO:
        if (playlist != null) {
          selectedItem = playlist.getItem(id);
          if (selectedItem != null) {
            selectedItem.source.isLive();
            pendingTrackItem = selectedItem;
            showDialog(CACHEID_DIALOG_METADATA);
            }
          }
        break;
      // Resets a track's stored progress to 0. If the row is the service's current track on this
      // same playlist, playback also seeks to 0. The cache record is reset whenever a cache
      // service is bound. The rows are redrawn when either branch ran.
      case GROUP_MARK_AS_PLAYED:
        if (audioService != null && playlist != null) {
          boolean clearProgress = false;
          if (playlist.isSamePlaylist(audioService.getPlaylist())
              && playlist.isCurrentIndex(id)) {
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            audioService.seekTo(0);
            if (cacheService != null) {
              cacheService.setProgress(playlist.urlAt(id), 0);
              }
            clearProgress = true;
          } else if (cacheService != null) {
            cacheService.setProgress(playlist.urlAt(id), 0);
            clearProgress = true;
            }
          if (clearProgress) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
              }
            }
          }
        break;
      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }

  /**
   * Builds the controls and the list, and restores dialog and refresh state from a saved bundle.
   * It then obtains the playlist: an expandable one is requested from the playlist manager and
   * arrives later by broadcast, while a fixed one is built here from resource arrays. Binding to
   * the services waits for onStart.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio456075_activity_title);

    // Inflate ViewStub.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      View playbackControls = stub.inflate();
      if (playbackControls == null) {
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

    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }

    ImageButton shuffleButton = (ImageButton) findViewById(R.id
      .indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton) findViewById(R.id
      .indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
      }

    // The layout must contain R.id.recycler. Unlike the buttons it is not null-checked, and later
    // code calls recyclerView.getAdapter() directly.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (appSourceId == -1) {
      appSourceId = AppColors.getDefaultSourceId(this);
      }

    // True when the saved state had the info dialog open or a fetch running. It makes an
    // expandable list reload with an age limit of 0.
    boolean pendingTrackInfo = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      pendingTrackInfo = showingTrackInfo;

      // Track information state at time of orientation change.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      // A parcelled pending item means the progress dialog was up. Android re-shows the restored
      // managed dialog, which calls onPrepareDialog again and so restarts the fetch.
      pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackItem != null) {
        pendingTrackInfo = true;
        }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState
        .getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState
        .getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      // Show the title of the now-playing track, if any.
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
        }

      refreshPending = savedInstanceState.getBoolean(
          "StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean(
          "NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean(
          "PlaylistIsExpandable");
      }

    final Intent intent = getIntent();
    if (intent != null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
      }
    autoPlayPending = false;

    // When the manager is not already loading, this instance decides whether the list is
    // expandable and requests it. Otherwise it only restores the flags and shows the spinner while
    // an expansion is running.
    if (!Audio456075_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio456075_track_types, R.array.Audio456075_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // Reload right away when track info is being shown or fetched.
        final long maxPlaylistAge = !showingTrackInfo && !pendingTrackInfo ?
            86400000L : 0L;
        startPlaylistLoad(maxPlaylistAge);
      } else {
        // Fixed list: it is built synchronously from the four resource arrays with the stored
        // shuffle and repeat modes, then shown at once.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Must match the id set in expandPlaylist.
        expander.id = "Audio456075/playlist_882967_495624_456075";
        Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
            R.array.Audio456075_track_files,
            R.array.Audio456075_track_titles,
            R.array.Audio456075_track_descriptions,
            R.array.Audio456075_track_types);
        resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceExpander.shuffleMode = getShuffleMode();
        resourceExpander.repeatMode = getRepeatMode();
        resourceExpander.ownerName = getClass().getName();
        playlist = resourceExpander.build();
        // audioService is still null here, so refreshAdapter only sets up the rows and scroll
        // position. Autoplay waits for onServiceConnected.
        refreshAdapter();
      }
    } else { // Playlist is loading.
      // After recreation, the restored flags are kept; only a cold start computes them.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio456075_track_types, R.array.Audio456075_track_files);
        needRefreshAction = playlistExpandable;
        }
      if (Audio456075_PlaylistManager.isExpanding(this)) {
        showRefreshSpinner();
        }
      }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
    Display disp = wm.getDefaultDisplay();
    if (disp != null) {
      displayRotation = disp.getRotation();
    }

    // -1 makes applyToolbarTheme take its colors from the toolbar theme, because no swatch is
    // ready yet.
    applyToolbarTheme(-1);
  }

  /**
   * Creates each managed dialog once per id. The activity caches the dialogs, so their content is
   * filled in onPrepareDialog each time they are shown. Closing the info dialog with OK or cancel
   * clears showingTrackInfo so it is not restored. Cancelling the progress dialog stops the
   * running fetch and removes the dialog, so the next request builds it again.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;

    switch (id) {
      case CACHEID_DIALOG_TRACKINFO:
        final LayoutInflater factory = LayoutInflater.from(this);
        // The inflated view is kept so that onPrepareDialog and onSaveInstanceState can reach its
        // fields and its scroll view.
        trackInfoView = factory.inflate(R.layout.audio_track_info, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.track_info_dialog_title);
        builder.setView(trackInfoView);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int whichButton) {
            showingTrackInfo = false;
          }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        });
        dialog = builder.create();
        break;
      case CACHEID_DIALOG_METADATA:
        ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.getting_track_info));
        pd.setIndeterminate(true);
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (metadataTask != null) {
              metadataTask.cancel(true);
              metadataTask = null;
              pendingTrackItem = null;
              removeDialog(CACHEID_DIALOG_METADATA);
              }
            }
          });
        dialog = pd;
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  /**
   * Inflates the menu. When sharing is enabled, share is kept as an always-shown icon; otherwise
   * it is removed.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater mi = getMenuInflater();
    mi.inflate(R.menu.audio_list_options_menu, menu);

    MenuItem share = null;
    if (shareEnabled) {
      share = menu.findItem(R.id.share);
      if (share != null) {
        share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (share != null) {
          share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          share.setIcon(R.drawable.ic_share_black_24dp);
          }
        }
    } else {
      menu.removeItem(R.id.share);
    }

    // The refresh item is kept only for expandable lists. Its reference is stored so the spinner
    // can use it, and a spinner asked for before the menu existed starts now.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshPending) {
        showRefreshSpinner();
        }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(mi, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Stops a running fetch and drops the pending item and the service reference before the base
   * teardown.
   */
  @Override
  protected void onDestroy() {
    if (metadataTask != null) {
      metadataTask.cancel(true);
      metadataTask = null;
      }
    pendingTrackItem = null;

    audioService = null;

    super.onDestroy();
  }

  /**
   * Handles options-menu actions. Items not handled here, or handled but returning false, are
   * offered to the base class, and the method returns true if either side handled the item.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = true;

    Playlist.RepeatMode repeatMode;
    Playlist.ShuffleMode shuffleMode;
    String serviceTitle;
    String shareText;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track,
            Toast.LENGTH_LONG).show();
        break;
      case R.id.refresh:
        // Playlist expand.
        savePlaybackState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(repeatMode, null);
        } else {
          result = false;
        }
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.OFF;
          setRepeatMode(repeatMode, null);
        } else {
          result = false;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(repeatMode, null);
        } else {
          result = false;
          }
        break;
      case R.id.shuffle_mode_off:
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        setShuffleMode(shuffleMode, null);
        result = false;
        break;
      case R.id.shuffle_mode_on:
        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        setShuffleMode(shuffleMode, null);
        result = false;
        break;
      case R.id.share:
        shareText = ""; // "" means no track.
        // The service's now-playing text is used unless it is empty or equals the no-track string.
        // A current item that reports isRemote adds its URL after a space. Without an active
        // track, the list's current item is described instead.
        if (audioService != null && audioService.hasTrack()) {
          // There is an active track.
          serviceTitle = audioService.getNowPlayingText();
          if (serviceTitle != null && serviceTitle.length() > 0
              && !serviceTitle.equals(getString(R.string.no_track))) {
            shareText = getString(R.string.listening_to, serviceTitle);
            }

          // Append the current track URI.
          AudioItem currentItem = audioService.getCurrentItem();
          // Only items reporting isRemote add their URL; a space separates it from any text
          // already present.
          if (currentItem != null && currentItem.isRemote()) {
            if (shareText.length() > 0) {
              // Separate the URI with a space.
              shareText += " ";
              }
            shareText += currentItem.url;
            }
        } else {
          // There is no active track, but there may be something in the list.
          if (playlist != null && playlist.currentIndex() != -1) {
            AudioItem currentItem = playlist.getCurrentItem();
            shareText = describeTrack(currentItem);
            }
          }

        if (shareText.length() == 0) {
          shareText = getString(R.string.listening_to,
              AppColors.getAppName(this, appSourceId));
          }
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(i);
        break;

      case R.id.stop:
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
            audioService.getClass());
          startService(stopIntent);
          }
        break;
      default:
        result = false;
        break;
    }

    if (!result) {
      if (super.onOptionsItemSelected(item)) {
        result = true;
        }
      }
    return result;
  }

  /**
   * Saves the scroll position and playback state each time the screen leaves the foreground.
   */
  @Override
  protected void onPause() {
    super.onPause();
    savePlaybackState();
    retainedInstance = false;
  }

  /**
   * Runs before each showing of a managed dialog. For the info dialog, each section is filled from
   * the trackInfo fields. For the progress dialog, the fetch is chosen and started. A live stream
   * uses ShoutcastInfoTask unless hasNewHtml rejects its URL. An asset uses AssetInfoTask on the
   * opened file descriptor, and anything else uses PathInfoTask. Each task gets a listener built
   * with this activity and the item.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == CACHEID_DIALOG_TRACKINFO) {
      // A cached dialog shown without current data, or before its view exists, is left as it is.
      if (!showingTrackInfo || trackInfoView == null) {
        return;
      }

      TextView titleView = (TextView) trackInfoView.findViewById(R
        .id.title_text);
      if (titleView != null) {
        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
          titleView.setText(trackInfoTitle);
        } else {
          titleView.setText(getString(R.string.track_has_no_title));
          }
      }

      View artistHeading = trackInfoView.findViewById(R
        .id.artist_heading);
      View artistLine = trackInfoView.findViewById(R.id.artist_line);
      TextView artistView = (TextView) trackInfoView
        .findViewById(R.id.artist_text);
      // Heading, divider line and text are shown or hidden together, so an empty field leaves no
      // gap. The same pattern repeats for album, year, stream status and description.
      if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
        if (artistHeading != null) {
          artistHeading.setVisibility(View.VISIBLE);
          }
        if (artistLine != null) {
          artistLine.setVisibility(View.VISIBLE);
          }
        if (artistView != null) {
          artistView.setText(trackInfoArtist);
          artistView.setVisibility(View.VISIBLE);
          }
        } else {
        if (artistHeading != null) {
          artistHeading.setVisibility(View.GONE);
          }
        if (artistLine != null) {
          artistLine.setVisibility(View.GONE);
          }
        if (artistView != null) {
          artistView.setVisibility(View.GONE);
          }
        }
      View albumHeading = trackInfoView.findViewById(R
        .id.album_heading);
      View albumline = trackInfoView.findViewById(R.id.album_line);
      TextView albumView = (TextView) trackInfoView
        .findViewById(R.id.album_text);
      if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
        if (albumHeading != null) {
          albumHeading.setVisibility(View.VISIBLE);
          }
        if (albumline != null) {
          albumline.setVisibility(View.VISIBLE);
          }
        if (albumView != null) {
          albumView.setText(trackInfoAlbum);
          albumView.setVisibility(View.VISIBLE);
          }
        } else {
        if (albumHeading != null) {
          albumHeading.setVisibility(View.GONE);
          }
        if (albumline != null) {
          albumline.setVisibility(View.GONE);
          }
        if (albumView != null) {
          albumView.setVisibility(View.GONE);
          }
        }
      View yearHeading = trackInfoView.findViewById(R
        .id.year_heading);
      View yearLine = trackInfoView.findViewById(R.id.year_line);
      TextView yearView = (TextView) trackInfoView
        .findViewById(R.id.year_text);
      if (trackInfoYear != null && trackInfoYear.length() > 0) {
        if (yearHeading != null) {
          yearHeading.setVisibility(View.VISIBLE);
          }
        if (yearLine != null) {
          yearLine.setVisibility(View.VISIBLE);
          }
        if (yearView != null) {
          yearView.setText(trackInfoYear);
          yearView.setVisibility(View.VISIBLE);
          }
      } else {
        if (yearHeading != null) {
          yearHeading.setVisibility(View.GONE);
          }
        if (yearLine != null) {
          yearLine.setVisibility(View.GONE);
          }
        if (yearView != null) {
          yearView.setVisibility(View.GONE);
          }
        }

      View shoutcastHeading = trackInfoView.findViewById(R
        .id.shoutcast_heading);
      View shoutcastLine = trackInfoView.findViewById(R
        .id.shoutcast_line);
      TextView shoutcastView = (TextView) trackInfoView
        .findViewById(R.id.shoutcast_text);
      if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
        if (shoutcastHeading != null) {
          shoutcastHeading.setVisibility(View.VISIBLE);
          }
        if (shoutcastLine != null) {
          shoutcastLine.setVisibility(View.VISIBLE);
          }
        if (shoutcastView != null) {
          shoutcastView.setText(trackInfoShoutcast);
          shoutcastView.setVisibility(View.VISIBLE);
          }
        } else {
        if (shoutcastHeading != null) {
          shoutcastHeading.setVisibility(View.GONE);
          }
        if (shoutcastLine != null) {
          shoutcastLine.setVisibility(View.GONE);
          }
        if (shoutcastView != null) {
          shoutcastView.setVisibility(View.GONE);
          }
        }

      View descriptionHeading = trackInfoView.findViewById(R
        .id.description_heading);
      View descriptionLine = trackInfoView.findViewById(R
        .id.description_line);
      TextView descriptionText = (TextView) trackInfoView
        .findViewById(R.id.description_text);
      if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
        if (descriptionHeading != null) {
          descriptionHeading.setVisibility(View.VISIBLE);
          }
        if (descriptionLine != null) {
          descriptionLine.setVisibility(View.VISIBLE);
          }
        if (descriptionText != null) {
          descriptionText.setText(trackInfoDescription);
          descriptionText.setVisibility(View.VISIBLE);
          // Postpone the scrollTo() until after the layout with the new text.
          final ScrollView scrollHost = (ScrollView) trackInfoView
            .findViewById(R.id.scrollview);
          if (scrollHost != null) {
            scrollHost.post(new Runnable() {
              @Override
              public void run() {
                scrollHost.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
      } else {
        if (descriptionHeading != null) {
          descriptionHeading.setVisibility(View.GONE);
          }
        if (descriptionLine != null) {
          descriptionLine.setVisibility(View.GONE);
          }
        if (descriptionText != null) {
          descriptionText.setVisibility(View.GONE);
          }
        }
    } else if (id == CACHEID_DIALOG_METADATA) {
      final AudioItem currentItem = pendingTrackItem;
      if (currentItem != null) {
        if (currentItem.source.isLive()) {
          // A URL equal to lastBadHtml skips the network. The simple info is then shown at once
          // through the empty result.
          if (hasNewHtml(currentItem.url)) {
            // The item is set again so that a rotation during the fetch saves it and the fetch
            // restarts.
            pendingTrackItem = currentItem;
            ShoutcastInfoTask infoTask = new ShoutcastInfoTask(new TrackInfoItemListener(this, currentItem));
            metadataTask = infoTask;
            infoTask.execute(new String[]{currentItem.url});
            return;
          }
          onTrackInfoLoaded(currentItem, ResultItem.empty());
          return;
        }

        // Not a live track.
        pendingTrackItem = currentItem;
        ResultCallback tagsListener = new TrackInfoResultCallback(this, currentItem);
        if (currentItem.isAsset()) {
          AssetInfoTask assetTask = new AssetInfoTask(tagsListener);
          metadataTask = assetTask;
          try {
            String assetUri = currentItem.url;
            String folder = playlist != null ? playlist.folder : null;
            // For example, folder "tones" and uri "a.mp3" open "tones/a.mp3". A null or "" folder,
            // or a list still loading after a restore, opens the uri as is.
            String assetPath = folder != null && !"".equals(folder)
                ? folder + "/" + assetUri : assetUri;
            // openFd only works for assets stored uncompressed. A failure raises IOException,
            // which lands in the catch below.
            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
            return;
          } catch (IOException e) {
            e.printStackTrace();
            // The task and item are cleared before the fallback is posted, so a later save does
            // not restore this failed fetch.
            metadataTask = null;
            pendingTrackItem = null;
            if (handler != null) {
              // Fall back to the information the playlist has.
              handler.post(new TrackInfoRunnable(this, currentItem));
            }
            return;
          }
        }
        // Every other non-live item is read from its url by PathInfoTask.
        PathInfoTask streamTask = new PathInfoTask(tagsListener);
        metadataTask = streamTask;
        streamTask.execute(new String[]{currentItem.url});
        return;
      }
      // No item is pending, for example after a restore without one, so the progress dialog is
      // dismissed once preparation returns, with a toast.
      if (handler != null) {
        handler.post(new ErrorToastRunnable(this));
      }
    }
  }

  /**
   * Checks the submenu entries that match the stored modes each time the menu opens. A repeat mode
   * other than ONE_TRACK or ALL_TRACKS checks the off entry.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu shuffleMenu = shuffleItem.getSubMenu();
      if (shuffleMenu != null) {
        int selectId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
            ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem selected = shuffleMenu.findItem(selectId);
        if (selected != null) {
          selected.setChecked(true);
          }
        }
    }

    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu repeatMenu = repeatItem.getSubMenu();
      if (repeatMenu != null) {
        int selectId = R.id.repeat_mode_off;
        switch (getRepeatMode()) {
          case ONE_TRACK:
            selectId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            selectId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem selected = repeatMenu.findItem(selectId);
        if (selected != null) {
          selected.setChecked(true);
          }
        }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * When an expandable list comes back from the background, the manager's last status decides the
   * next step. EXPANDED triggers a new expansion, and SAVED triggers a load with a one-day age
   * limit. Any other status does nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdHelper.refresh();
      PlaylistStatus serviceStatus = Audio456075_PlaylistManager
        .readStatus(this);
      if (serviceStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (serviceStatus == PlaylistStatus.SAVED) {
        startPlaylistLoad(86400000L);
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
    retainedInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves the dialog, title and refresh state that onCreate reads back. The scroll offset is taken
   * from the live view only while the info dialog is showing; otherwise the key is left out and
   * onCreate's default of 0 applies.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);

    // Present only while a fetch is running. The item must be Parcelable to be put in the bundle.
    if (pendingTrackItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
      }
    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo) {
      if (trackInfoView != null) {
        View scrollHost = trackInfoView.findViewById(R.id.scrollview);
        if (scrollHost != null) {
          trackInfoScrollY = scrollHost.getScrollY();
          savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
          }
        }
    }
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription",
      trackInfoDescription);
    savedInstanceState.putBoolean("StartProgressWhenActionReady",
      refreshPending);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    // Save the current state of the status text.
    savedInstanceState.putString("StatusText", statusText);
  }

  /**
   * Reads the player type, binds to the playback and cache services unless already bound or
   * binding, registers the three local receivers, then redraws the controls. On the first start
   * audioService is still null, so refreshPlaybackUi shows the idle state until the connection
   * arrives.
   */
  @Override
  protected void onStart() {
    super.onStart();

    // Get preference for player type.
    playerType = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent intent = new Intent("com.selririx.ringtonesmobilelegends.audio.action.START",
        null, this, AudioService.class);
      intent.putExtra("com.selririx.ringtonesmobilelegends.extra.PLAYER_TYPE", 0);
      // BIND_AUTO_CREATE creates the service if it is not running. The connection is delivered
      // later to playbackConnection.
      bindService(intent, playbackConnection, BIND_AUTO_CREATE);
      }
    if (!cacheBound) {
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    // Registered with LocalBroadcastManager, so only broadcasts sent inside this app's process
    // reach the receiver.
    if (audioReceiver == null) {
      IntentFilter audioFilter = new IntentFilter(
          "com.selririx.ringtonesmobilelegends.broadcast.STATE_CHANGED");
      audioFilter.addAction("com.selririx.ringtonesmobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction("com.selririx.ringtonesmobilelegends.broadcast.POSITION_CHANGED");
      audioFilter.addAction("com.selririx.ringtonesmobilelegends.broadcast.TRACK_CHANGED");
      audioFilter.addAction("com.selririx.ringtonesmobilelegends.broadcast.ERROR");
      audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, audioFilter);
        }
    }

    if (ringtoneReceiver == null) {
      IntentFilter ringtoneFilter = new IntentFilter(
          "com.selririx.ringtonesmobilelegends.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.selririx.ringtonesmobilelegends.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }
    }

    if (playlistReceiver == null) {
      IntentFilter playlistFilter = new IntentFilter(
          "com.selririx.ringtonesmobilelegends.Audio456075.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction(
          "com.selririx.ringtonesmobilelegends.Audio456075.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction(
          "com.selririx.ringtonesmobilelegends.Audio456075.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction(
          "com.selririx.ringtonesmobilelegends.Audio456075.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction(
          "com.selririx.ringtonesmobilelegends.Audio456075.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }
    }

    refreshPlaybackUi();
  }

  /**
   * Mirrors onStart. It saves an expandable list, cancels the cache pass, stops blinking, unbinds
   * both services, unregisters the receivers and drops the cached views so they are looked up
   * again.
   */
  @Override
  protected void onStop() {
    super.onStop();

    // The list is saved through the manager only when isBusy reports the manager idle.
    if (playlistExpandable && !Audio456075_PlaylistManager.isBusy(this)) {
      savePlaylist();
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // A bind still pending is unbound too. The blinking stops; onServiceConnected starts it again.
    stopBlink();
    if (serviceBound || serviceBinding) {
      unbindService(playbackConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }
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

    // Cleared so that setTrackTitle and refreshPlaybackUi look the views up again on the next
    // start.
    titleView = null;
    seekBar = null;

    stopRefreshSpinner();
  }

  /**
   * A background of -1 means no swatch color, so the control bar keeps its background. The tint is
   * applied either way, and a tint of -1 falls back to the theme inside applyToolbarTheme.
   */
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int controlTint) {
    if (backgroundColor != -1) {
      toolbarColor = backgroundColor;
      LinearLayout controlLinear = (LinearLayout) this.findViewById(R.id.music_controls);
      if (controlLinear != null) {
        controlLinear.setBackgroundColor(toolbarColor);
        }
      }
    // Choose icon colors that contrast with the Toolbar background.
    applyToolbarTheme(controlTint);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Builds the long-press menu for one row, and only for a valid index. Each entry uses the row
   * index as its item id and an action group id, which onContextItemSelected reads back. The
   * ringtone entry also needs a phone radio, and the track-info entry appears only when the item
   * exists.
   */
  @Override
  public final void onCreateContextMenu(ContextMenu menu, int index) {
    if (playlist == null || !playlist.isValidIndex(index)) {
      return;
    }
    AudioItem currentItem = playlist.getItem(index);
    String title;
    if (currentItem != null) {
      title = currentItem.title;
      menu.setHeaderTitle(title);
      menu.add(GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    if (ringtoneAllowed && hasTelephony()) {
      menu.add(GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
    }
    if (notificationAllowed) {
      menu.add(GROUP_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
    }
    if (alarmAllowed) {
      menu.add(GROUP_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
    }
    if (shareAllowed) {
      menu.add(GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
    }
  }

  /**
   * Negative positions are ignored. Any other position starts playback of that row.
   */
  @Override
  public final void onItemClick(int position) {
    if (position < 0) {
      return;
    }
    playTrackAt(position);

    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Background pass that reconciles the cache service's records with the list and the files on
   * disk. It returns a Boolean telling whether anything changed, and onPostExecute redraws the
   * rows only if it is true and the pass was not cancelled. owner must be set before execute, as
   * syncCache does.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio456075 owner;

    @Override
    protected final Object doInBackground(Object... notUsed) {
      // With a player bound, each tracked item's availability is checked against keepCached and
      // the file's existence. Queued items may be downloaded, stale playing or streaming states
      // are set back to STOPPED, and the current item gets PLAYING, STREAMING or PAUSED. Without a
      // player, only the availability checks run.
      boolean changed = false;
      if (owner.playlist != null && owner.cacheService != null) {
        boolean keepCached = CacheSettings.keepCached();
        boolean autoDownload = CacheSettings.autoDownload();
        if (owner.audioService != null) {
          boolean playingThisPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
          AudioItem currentAudioItem;
          if (playingThisPlaylist) {
            currentAudioItem = owner.audioService.getCurrentItem();
          } else {
            // No current item in this playlist.
            currentAudioItem = AudioItem.empty();
          }
          int itemCount = owner.playlist.size();
          // isCancelled in the loop condition lets syncCache or onStop end a long pass between
          // items.
          for (int i = 0; i < itemCount && !isCancelled(); ++i) {
            AudioItem item = owner.playlist.getItem(i);
            if (item == null) {
              continue;
            }
            String uri = item.url;
            boolean isCurrentItem = item.isSameAs(currentAudioItem);

            if (owner.cacheService.isTracked(uri)) {
              CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
              // For example, an item marked available whose file is gone, or whose file is not to
              // be kept, is marked unavailable.
              if (cacheItem.available) {
                if (!(keepCached && owner.hasCachedFile(cacheItem.fileName))) {
                  owner.cacheService.setAvailable(uri, false);
                  changed = true;
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                if (keepCached && owner.hasCachedFile(cacheItem.fileName)) {
                  owner.cacheService.setAvailable(uri, true);
                } else {
                  // Local cache file was lost.
                  owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                }
                changed = true;
              }
              CacheItem.CacheState cacheState = cacheItem.state;
              // A queued entry is downloaded only for cacheable, non-live items. This alone does
              // not set changed.
              if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                if (item.isCacheable() && !item.source.isLive()) {
                  owner.cacheService.downloadFile(item.url);
                }
              } else if ((cacheState == CacheItem.CacheState.PLAYING
                  || cacheState == CacheItem.CacheState.STREAMING)
                  && (!playingThisPlaylist || !isCurrentItem)) {
                // Playback has moved on to another item.
                owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                changed = true;
              }
            }
            // This runs for the current item whether or not the cache tracks it. A current item
            // that is neither playing nor paused is left unchanged.
            if (playingThisPlaylist && isCurrentItem) {
              if (owner.audioService.isPlaying()) {
                // A playing track is recorded as STREAMING when the service reports streaming, and
                // as PLAYING otherwise.
                CacheItem.CacheState cacheState = owner.audioService.isStreaming()
                    ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                owner.cacheService.setStatus(uri, cacheState);
                changed = true;
              } else if (owner.audioService.isPaused()) {
                owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                changed = true;
              }
            }
          }
        } else {
          // No player is bound, so only availability is reconciled. The continue statements skip
          // items that need no change, so changed is set only for real updates.
          int itemCount = owner.playlist.size();
          for (int i = 0; i < itemCount && !isCancelled(); ++i) {
            AudioItem item = owner.playlist.getItem(i);
            if (item == null) {
              continue;
            }
            String url = item.url;
            if (owner.cacheService.isTracked(url)) {
              CacheItem cacheItem = owner.cacheService.getCacheItem(url);
              if (cacheItem.available) {
                if (keepCached && owner.hasCachedFile(cacheItem.fileName)) {
                  continue;
                }
                owner.cacheService.setAvailable(url, false);
              } else {
                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                  continue;
                }
                if (keepCached && owner.hasCachedFile(cacheItem.fileName)) {
                  owner.cacheService.setAvailable(url, true);
                } else {
                  // Local cache file was lost.
                  owner.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                }
              }
              changed = true;
            }
          }
        }
      }
    return Boolean.valueOf(changed);
    }

    @Override
    protected final void onPostExecute(final Object result) {
      // doInBackground returns Boolean.valueOf, so the cast holds.
      Boolean changed = (Boolean) result;
      if (!isCancelled() && changed && owner.recyclerView != null) {
        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
          }
        }
    }

    @Override
    protected final void onCancelled() {
    }
  }

  /**
   * Needs a bound cache service and a non-empty path. The path is the cached file itself,
   * checked for existence.
   */
  private boolean hasCachedFile(String filePath) {
    return cacheService != null && filePath != null && filePath.length() > 0
        && new File(filePath).exists();
  }

  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Maps a RingtoneManager type to its display name for error toasts. Any other type throws
   * IllegalArgumentException, so callers pass only the three sound types.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    int nameId;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        nameId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        nameId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        nameId = R.string.alarm_sound;
        break;
      default:
          throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
   return getString(nameId);
   }

  private void savePlaylist() {
  // The playlist is handed to the service through the playlist manager.
  Intent syncIntent = new Intent(
        "com.selririx.ringtonesmobilelegends.Audio456075.PlaylistManager.action.SAVE", null,
        this, Audio456075_PlaylistManager.class);
  syncIntent.putExtra("com.selririx.ringtonesmobilelegends.PlaylistManager.extra.FILENAME",
        PLAYLIST_FILENAME);
  // The list is placed in the manager's slot before startService, so the slot is already filled
  // when the SAVE request is queued.
  Audio456075_PlaylistManager.setCurrentPlaylist(playlist);
  startService(syncIntent);
  }

  /**
   * Stops the blinking and makes the current-time view visible, because a tick may have left it
   * hidden. It does nothing until the view has been looked up.
   */
  private void stopBlink() {
    if (blinkHandler == null || currentTimeView == null) {
      return;
    }
    blinkHandler.stop();
    currentTimeView.setVisibility(View.VISIBLE);
}

//
// Management helpers.
//
  private void savePlaybackState() {
    // Writes to the activity's own preferences file from getPreferences, separate from the mode
    // file in getPrefs. The first fully visible row is stored as listIndex, or 0 when no row is
    // fully visible, and refreshAdapter scrolls back to it.
    if (layoutManager == null) {
      return;
    }
    int scrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
    if (scrollIndex == -1) {
      scrollIndex = 0;
      }
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor ed = prefs.edit();
      if (ed != null) {
        ed.putInt("listIndex", scrollIndex);
        if (playlist != null) {
          // Playback state and current index are written only when a list exists.
          ed.putString("playerState", playlist.playbackState.name());
          ed.putInt("currentTrack", playlist.currentIndex());
          }
        ed.commit();
        }
    }
  }

  /**
   * True only when both the service and the list exist and isSamePlaylist says the service holds
   * this screen's playlist. Transport forwarding, seeking and playback broadcasts are gated on it.
   */
  private boolean isPlaylistActive() {
    if (audioService == null) {
      return false;
      }
    if (playlist == null) {
      return false;
      }
    Playlist servicePlaylist = audioService.getPlaylist();
    boolean isSameList = playlist.isSamePlaylist(servicePlaylist);
    return isSameList;
  }

  /**
   * Hands a newly loaded or expanded list to the service while keeping its place. If the service's
   * list matches neither this list nor the new one, the method returns and the service is left
   * untouched. Otherwise the current index is carried over, the playback state is copied, and the
   * new list is set on the service.
   */
  private void refreshPlaylistState(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.ensureLoaded();
        // Callers assign playlist to the new list before calling, so this compares the service's
        // list with the new list itself.
        if (!servicePlaylist.matches(playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // Carry the current track over to the new playlist.
          int index = servicePlaylist.currentIndex();
          // The service's index is kept when it still points at the service's current item.
          // Otherwise the current item is looked up in the new list, first as an item and then by
          // URL. For example, if the service is at index 3 but its current item is found at 5 in
          // the new list, index 5 is set. Not found gives -1, which is not applied.
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
              audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUrl(currentItem.url);
              }
            } else {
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

  /** Reconciles the cache records with this list; it does nothing until both are there. */
  private void syncCache() {
    // A running pass is cancelled before a new one starts, so only the newest pass redraws the
    // rows.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
    }
    cacheSyncTask = new CacheSyncTask();
    cacheSyncTask.owner = this;
    cacheSyncTask.execute();
  }

  /**
   * Points the rows at the current list, creating the adapter on first use, and restores the saved
   * scroll row. Once both a list and a service exist, it handles autoplay: the intent's track if
   * one was given, or track 0 when autoPlayPending is set. autoPlayPending is cleared after
   * either.
   */
  private void refreshAdapter() {
    syncCache();
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
        R.layout.audio_list_row_audio456075));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
        }
      }

    // Restore the list position.
    final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      // With nothing saved, listIndex is 0 and the list scrolls to the top.
      int listIndex = prefs.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(listIndex);
          }
      }

    if (playlist == null || audioService == null) {
      return;
      }
    if (autoPlayTrack >= 0) {
      Playlist servicePlaylist = audioService.getPlaylist();
      boolean isSameList = playlist.isSamePlaylist(servicePlaylist);
      // Here && binds tighter than ||, so this reads isStopped() || (isPaused() && !isSameList). A
      // stopped service always autoplays. A paused service autoplays only when it is paused on a
      // different playlist.
      if (audioService.isStopped() || audioService.isPaused() && !isSameList) {
        playTrackAt(autoPlayTrack);
        }
      autoPlayTrack = -1;
      } else {
        if (!autoPlayPending) {
        return;
        }
      Playlist servicePlaylist = audioService.getPlaylist();
      boolean isSameList = playlist.isSamePlaylist(servicePlaylist);
      // Same precedence as above: a stopped service, or a paused one holding another playlist,
      // starts track 0.
      if (audioService.isStopped() || audioService.isPaused() && !isSameList) {
        playTrackAt(0);
        }
      }

    autoPlayPending = false;
  }

  /**
   * Exactly one of the play and pause buttons is visible. Views found here are cached in their
   * fields for later calls.
   */
  private void updatePlayPauseButtons(boolean playing) {
    // Show the pause button only while this playlist is playing.
    boolean showPause = playing && isPlaylistActive();

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
      }
    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      } else {
          playButton.setVisibility(View.VISIBLE);
        }
      }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
      }
    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
        }
      }
  }

  /**
   * Rebuilds the control bar from the service. When the service is missing or holds another list,
   * everything resets to 0:00 with the no-track title. Otherwise the seek bar range and position,
   * the two times and the title come from the service, and a once-per-second progress update is
   * posted while playing.
   */
  private void refreshPlaybackUi() {
    // The seek bar is looked up on each call, because onStop drops the cached reference.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar == null) {
      return;
    }
    if (audioService == null || !isPlaylistActive()) {
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopBlink();
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
        }
      return;
    }

    // Update seek bar and status.
    seekBar.setEnabled(true);
    if (audioService.hasTrack()) {
      seekBar.setMax(audioService.getDuration());

      // Display track title.
      if (titleView != null && statusText != null
        && !statusText.equals(getString(R.string.no_track))) {
        // Leave as is.
      } else {
        setTrackTitle(audioService.getNowPlayingText());
        }

      // Update progress bar.
      String timeText = null;
      // A position of -1 means none is known, so the bar shows 0 and the time shows 0:00. A
      // duration of -1 is handled the same way.
      int currentPosition = audioService.getPosition();
      if (currentPosition != -1) {
        seekBar.setProgress(currentPosition);
        timeText = TimeFormatter.format(currentPosition);
      } else {
        seekBar.setProgress(0);
        timeText = "0:00";
        }
      setCurrentTime(timeText);
      int duration = audioService.getDuration();
      timeText = duration != -1 ? TimeFormatter.format(duration)
              : "0:00";
      setTotalTime(timeText);

      if (audioService.isPlaying()) {
        // progressRunnable reposts itself every 1000 ms while the service keeps playing.
        seekBar.postDelayed(progressRunnable, 1000);
        }
    } else {
      seekBar.setProgress(0);
      }

    // A new listener is set on each call. Only drags by the user seek the service, and only while
    // this list is active; the shown time follows the drag either way.
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
          if (audioService != null) {
            if (isPlaylistActive()) {
              audioService.seekTo(progress);
              }
          setCurrentTime(TimeFormatter.format(progress));
          }
        }
      }
      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }
      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
      }
    });

    updatePlayPauseButtons(audioService.isPlaying());
  }

  /**
   * statusText is recorded even when the view is missing, so the text still reaches the saved
   * state.
   */
  private void setTrackTitle(String playingText) {
    statusText = playingText;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(playingText);
      }
  }

  private void setCurrentTime(String string) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(string);
      }
    }

  private void setTotalTime(String string) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(string);
      }
    }

  /**
   * Builds share text for an item. With no title, the text is its URL, or nothing. With a title,
   * it is the title plus the present artist, album and year in parentheses, separated by commas,
   * followed by the URL for remote items. For example, title T, artist A and album B with no year
   * give "T (A, B)". The result is always passed through the listening_to format.
   */
  private String describeTrack(AudioItem selectedItem) {
    String result = "";
    if (selectedItem != null) {
      String title = selectedItem.title;
      if (title == null || title.length() <= 0) {
        String uri = selectedItem.url;
        if (!(uri == null || uri.length() <= 0)) {
          result = selectedItem.url;
          }
      } else {
        // Display the track title, plus as much tag content as available.
        result = title;
        String artist = selectedItem.artist;
        String album = selectedItem.album;
        String year = selectedItem.year;
        boolean haveArtist = artist != null && artist.length() > 0;
        boolean haveAlbum = album != null && album.length() > 0;
        boolean haveYear = year != null && year.length() > 0;
        if (haveArtist || haveAlbum || haveYear) {
          result += " (";
          if (haveArtist) {
            // Artist.
            result += artist;
            if (haveAlbum) {
              // Artist, Album.
              result += ", " + album;
              }
            if (haveYear) {
              // Artist[, Album], Year.
              result += ", " + year;
              }
          } else { // No Artist.
            if (haveAlbum) {
              // Album.
              result += album;
              if (haveYear) {
                // Album, Year.
                result += ", " + year;
                }
            } else { // No Artist, no Album.
              if (haveYear) {
                // Year.
                result += year;
                }
              }
            }
          // Close the parentheses.
          result += ")";
          }
        if (selectedItem.isRemote()) {
          String saveResult = result;
          boolean hasTitle = (saveResult.length() > 0);
          if (hasTitle) {
            result += " ";
            }
          result += selectedItem.url;
          }
        }
      }
    result = getString(R.string.listening_to, result);
    return result;
    }

  /**
   * Asks the playlist manager to rebuild the list from the resource arrays and to save it
   * afterwards. A list is first built from an expander that has the shared id and the current
   * modes but no resource arrays, and placed in the manager's slot. The arrays are passed as
   * resource ids. The spinner shows until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast stops
   * it.
   */
  private void expandPlaylist() {
    Intent expanderIntent = new Intent(
        "com.selririx.ringtonesmobilelegends.Audio456075.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Audio456075_PlaylistManager.class);
    // Its id must stay equal to the one used in onCreate.
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.id = "Audio456075/playlist_882967_495624_456075";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerName = getClass().getName();
    Audio456075_PlaylistManager.setCurrentPlaylist(expander.build());
    // Pass resource references so the service can read the data itself.
    expanderIntent.putExtra("com.selririx.ringtonesmobilelegends.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio456075_track_files);
    expanderIntent.putExtra("com.selririx.ringtonesmobilelegends.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio456075_track_titles);
    expanderIntent.putExtra(
        "com.selririx.ringtonesmobilelegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio456075_track_descriptions);
    expanderIntent.putExtra(
        "com.selririx.ringtonesmobilelegends.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio456075_track_types);
    // File name for saving.
    expanderIntent.putExtra("com.selririx.ringtonesmobilelegends.PlaylistManager.extra.FILENAME",
        PLAYLIST_FILENAME);
    expanderIntent.putExtra(
        "com.selririx.ringtonesmobilelegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expanderIntent);

    showRefreshSpinner();
  }

  /**
   * Expands the refresh item's action view. If the menu is not there yet, it sets refreshPending
   * so onCreateOptionsMenu starts the spinner later.
   */
  private void showRefreshSpinner() {
    boolean startWhenReady;
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      startWhenReady = false;
    } else {
      // The menu is not there yet; start once it is created.
      startWhenReady = true;
    }
    refreshPending = startWhenReady;
  }

  /**
   * Collapses the refresh action view if there is one, and clears refreshPending so a menu created
   * later does not start the spinner.
   */
  private void stopRefreshSpinner() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    refreshPending = false;
  }

  /**
   * Computes the control and inactive tints and applies them to the control bar. A controlTint of
   * -1 takes the text color of the toolbar theme, and leaves controlColor unchanged when there is
   * no theme; any other value is used as given. The inactive tint is the theme's muted version of
   * controlColor, or controlColor itself without a theme.
   */
  private void applyToolbarTheme(int controlTint) {
    if (controlTint == -1) {
      int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        controlColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, themeId));
        }
    } else {
      controlColor = controlTint;
    }

    inactiveColor = controlColor;
    int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      inactiveColor = ThemeUtils.getMutedColor(
          ThemeUtils.getThemeStyle(this, themeId), controlColor);
    }

    ImageView playImage = (ImageView) findViewById(R.id.play);
    if (playImage != null) {
      playImage.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
      }
    ImageView pauseImage = (ImageView) findViewById(R.id.pause);
    if (pauseImage != null) {
      pauseImage.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
      }
    TextView titleText = (TextView) findViewById(R.id.track_title);
    if (titleText != null) {
      titleText.setTextColor(controlColor);
      }
    TextView currentTimeText = (TextView) findViewById(R.id.time_current);
    if (currentTimeText != null) {
      currentTimeText.setTextColor(controlColor);
      }
    ImageView prevImage = (ImageView) findViewById(R.id.prev);
    if (prevImage != null) {
      prevImage.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
      }
    ImageView nextImage = (ImageView) findViewById(R.id.next);
    if (nextImage != null) {
      nextImage.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleImage != null) {
      shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }
    ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatImage != null) {
      repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }

    TextView totalTimeText = (TextView) findViewById(R.id.time_total);
    if (totalTimeText != null) {
      totalTimeText.setTextColor(controlColor);
    }
    }

  /**
   * Starts playback of one row. The local current index is set first. The row must then resolve
   * through the adapter and the service must exist; otherwise nothing is sent. The service gets
   * this list and a play intent with the index.
   */
  private void playTrackAt(final int trackPosition) {
    if (playlist != null) {
      playlist.setCurrentIndex(trackPosition);
      }

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem resourceItem = null;
    if (adapter != null) {
        resourceItem = adapter.getItem(trackPosition);
        }
    if (resourceItem == null) {
      return;
      }
    if (audioService == null) {
      return;
      }

    audioService.setPlaylist(playlist);
    audioService.startIndex = 0;
    audioService.setAutoStart(false);

    Intent startIntent = new Intent(audioService.getPlayAction(), null, this,
        audioService.getClass());
    startIntent.putExtra("com.selririx.ringtonesmobilelegends.extra.TRACK_INDEX", trackPosition);
    startService(startIntent);

    // Cleared so the title view is looked up again on the next refresh.
    titleView = null;
    // If the connection was lost, the same intent binds again and the refresh waits for
    // onServiceConnected.
    if (!serviceBound) {
      serviceBinding = true;
      bindService(startIntent, playbackConnection, BIND_AUTO_CREATE);
      return;
      }
    refreshPlaybackUi();
    }

  /**
   * Applies playback broadcasts to the control bar, and ignores them unless the service is playing
   * this list. STATE_CHANGED sets the buttons, blinking and progress, then redraws the rows.
   * POSITION_CHANGED moves the seek bar. NOW_PLAYING_TEXT_CHANGED sets the title. ERROR shows its
   * message as the title.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Only react while this activity's playlist is the one being played.
      if (!isPlaylistActive()) {
        return;
        }

      if ("com.selririx.ringtonesmobilelegends.broadcast.STATE_CHANGED".equals(action)) {
        String stateDescription
          = intent.getStringExtra("com.selririx.ringtonesmobilelegends.extra.STATE");
        intent.getIntExtra("com.selririx.ringtonesmobilelegends.extra.PLAYER_TYPE", 0);
        // valueOf throws if the STATE extra is null or does not name a PlaybackState.
        AudioService.PlaybackState state = AudioService
          .PlaybackState.valueOf(stateDescription);
        switch (state) {
          // Paused shows the play button and starts the current time blinking.
          case Paused:
            updatePlayPauseButtons(false);
            if (blinkHandler != null) {
              blinkHandler.start();
              }
            break;
          case Playing:
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            stopBlink();
            break;
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
              }
            updatePlayPauseButtons(true);
            stopBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
              }
            setCurrentTime("0:00");
            break;
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
              }
            if (seekBar != null) {
              seekBar.setProgress(0);
              }
            setCurrentTime("0:00");
            updatePlayPauseButtons(false);
            stopBlink();
            // The title is blanked only when a real title is shown; the no-track text stays as it
            // is.
            if (statusText != null
              && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
              }
            break;
          default:
            break;
          }
        // Update the audio activity list UI.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
          }
      } else if ("com.selririx.ringtonesmobilelegends.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int seekPosition = intent.getIntExtra(
              "com.selririx.ringtonesmobilelegends.extra.SEEK_POSITION", 0);
            seekBar.setProgress(seekPosition);
            setCurrentTime(TimeFormatter.format(seekPosition));
            }
      } else if ("com.selririx.ringtonesmobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED"
          .equals(action)) {
        String newNowPlayingText = intent.getStringExtra(
            "com.selririx.ringtonesmobilelegends.extra.NOW_PLAYING_TEXT");
        // An empty text becomes the no-track string. A non-empty text received while the service
        // is stopped clears a real title.
        if (newNowPlayingText == null || newNowPlayingText.length() == 0) {
          newNowPlayingText = getString(R.string.no_track);
        } else if (audioService != null
            && audioService.getState()
                == AudioService.PlaybackState.Stopped) {
          if (statusText != null
            && !statusText.equals(getString(R.string.no_track))) {
            newNowPlayingText = ""; // Clear it.
            }
          }

        setTrackTitle(newNowPlayingText);
        } else if ("com.selririx.ringtonesmobilelegends.broadcast.TRACK_CHANGED".equals(action)) {
        // Nothing to do here.
      } else if ("com.selririx.ringtonesmobilelegends.broadcast.ERROR".equals(action)) {
        String errorText = intent.getStringExtra(
            "com.selririx.ringtonesmobilelegends.extra.ERROR_MESSAGE");
        if (errorText != null) {
          setTrackTitle(errorText);
          }
        }
      }
  }

  /**
   * Handles the playlist manager's results. LOADED and EXPANDED both replace the local list with
   * the manager's current list, reapply the stored modes, pass it to the service and redraw.
   * LOADED also saves the list and refreshes the controls, while EXPANDED stops the spinner.
   * NOT_LOADED falls back to expanding from resources, and an ERROR carrying ERROR_EXPANDING stops
   * the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.selririx.ringtonesmobilelegends.Audio456075.PlaylistManager.broadcast.PLAYLIST_LOADED"
          .equals(action)) {
        // Computed before the list is replaced. It is false with no service, true when the service
        // has no list yet, and otherwise tells whether the service held the old local list.
        boolean sameList = audioService == null ? false :
              audioService.getPlaylist() == null ? true :
                audioService.getPlaylist().isSamePlaylist(playlist);
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist onDeckPlaylist = Audio456075_PlaylistManager.getCurrentPlaylist();
        if (onDeckPlaylist != null) {
          playlist = onDeckPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // refreshPlaylistState runs before refreshAdapter, so the autoplay check in
          // refreshAdapter already sees the service holding the new list.
          refreshPlaylistState(playlist);
          refreshAdapter();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          savePlaylist();
          // sameList is true only with a non-null service, so audioService can be used here.
          if (sameList) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            }
          refreshPlaybackUi();
          if (audioService != null) {
            if (isPlaylistActive()) {
              // Restart the flashing if paused.
              if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHandler != null) {
                  blinkHandler.start();
                  }
                }
              }
          }
        }
      } else if ("com.selririx.ringtonesmobilelegends.Audio456075.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        // When no saved list could be loaded, the list is rebuilt from the resource arrays.
        expandPlaylist();
      } else if ("com.selririx.ringtonesmobilelegends.Audio456075.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        boolean sameList = audioService == null ? false :
            audioService.getPlaylist() == null ? true :
                audioService.getPlaylist().isSamePlaylist(playlist);
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist onDeckPlaylist = Audio456075_PlaylistManager.getCurrentPlaylist();
        if (onDeckPlaylist != null) {
          playlist = onDeckPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          refreshPlaylistState(playlist);
          refreshAdapter();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          if (sameList) {
              audioService.setPlaylist(playlist);
              audioService.startIndex = 0;
            }
          }
        // Remove progress bar.
        stopRefreshSpinner();
      } else if ("com.selririx.ringtonesmobilelegends.Audio456075.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(action)) {
        // Nothing to do here.
      } else if ("com.selririx.ringtonesmobilelegends.Audio456075.PlaylistManager.broadcast.ERROR"
          .equals(action)) {
        String status = intent.getStringExtra(
            "com.selririx.ringtonesmobilelegends.PlaylistManager.extra.STATUS");
        if (status != null) {
          // valueOf throws if the STATUS extra does not name a PlaylistStatus.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus) {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              // Remove the progress bar.
              stopRefreshSpinner();
              break;
            default:
              break;
            }
          }
        }
      }
  }

  /**
   * Receives the set-ringtone broadcasts. Both actions are accepted, and neither changes the
   * screen.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.selririx.ringtonesmobilelegends.SetRingtoneService.RINGTONE_SET".equals(action)) {
        // Nothing to do here.
      } else if ("com.selririx.ringtonesmobilelegends.SetRingtoneService.ERROR".equals(action)) {
        // Nothing to do here.
        }
      }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      }
  }

  /**
   * On M and later this reports Settings.System.canWrite. The result decides whether setting a
   * sound first goes through requestWriteSettings.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    // Always permit writing settings in older devices.
    return true;
  }

  /**
   * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE counts as no
   * phone, which hides the ringtone entry and blocks the ringtone type in setRingtone.
   */
  private boolean hasTelephony() {
    TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

  /**
   * Records the request, then asks the user to open the system write-settings screen for this
   * package. The result returns to onActivityResult under REQUEST_WRITE_SETTINGS. Declining or
   * cancelling drops the pending request.
   */
  private void requestWriteSettings(int requestType, int playlistIndex) {
    pendingRequestCode = requestType;
    pendingTrackIndex = playlistIndex;
    String message = getString(R.string.write_settings_permission_request);
    DialogInterface.OnClickListener listener = new DialogInterface
        .OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings
                    .ACTION_MANAGE_WRITE_SETTINGS);
            // The package: URI opens the settings page for this app only.
            intent.setData(Uri.parse("package:"
                    + "com.selririx.ringtonesmobilelegends"));
            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
            break;
          }
        }
      };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface
            .OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
          }
      };
    showConfirmDialog(message, listener, cancelListener);
  }

  /**
   * Last checks before the work goes to SetRingtoneService: external storage must be mounted, a
   * list must exist, the index must be valid with an item, the item must not be a live stream, and
   * the ringtone type needs a phone radio. Each failure shows a toast. On success, the item, the
   * list's folder and the type are sent by intent.
   */
  private void setRingtone(final int audioItemPosition, final int ringtoneType) {
    if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      String meaning = getString(
          R.string.unable_to_set_no_external_storage,
          getRingtoneTypeName(ringtoneType));
      Toast.makeText(this, meaning, Toast.LENGTH_LONG).show();
      return;
      }
    if (playlist == null) {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
          .show();
      return;
      }

    AudioItem selectedItem = null;
    if (playlist.isValidIndex(audioItemPosition)) {
      selectedItem = playlist.getItem(audioItemPosition);
      }
    if (selectedItem == null) {
      Toast.makeText(this, R.string.error_could_not_get_selected_item,
          Toast.LENGTH_LONG).show();
      } else if (selectedItem.source.isLive()) {
      String meaning = getString(
          R.string.unable_to_set_live_stream,
          getRingtoneTypeName(ringtoneType));
      Toast.makeText(this, meaning, Toast.LENGTH_LONG).show();
    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
        } else {
          // Set the ringtone using a Service.
          Intent setIntent = new Intent(this, SetRingtoneService.class);
          setIntent.putExtra("com.selririx.ringtonesmobilelegends.SetRingtoneService.AUDIO_ITEM",
              selectedItem);
          setIntent.putExtra("com.selririx.ringtonesmobilelegends.SetRingtoneService.AUDIO_FOLDER",
              playlist.folder);
          setIntent.putExtra("com.selririx.ringtonesmobilelegends.SetRingtoneService.RINGTONE_TYPE",
              ringtoneType);
          startService(setIntent);
      }
    }

  /**
   * Ignores null or empty text. Otherwise it creates the shared toast on first use and reuses it
   * after that.
   */
  private void showToast(String alertText) {
    if (alertText == null || alertText.length() <= 0) {
      return;
      }

    if (toast == null) {
      toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
    if (toast != null) {
      toast.setText(alertText);
      toast.show();
      }
    }


  /**
   * Reads the stored mode and defaults to SEQUENTIAL. valueOf never returns null, so the fallbacks
   * to the list and the service apply only when getPrefs returns null. A stored name that is not a
   * ShuffleMode makes valueOf throw.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences prefs = getPrefs();

    if (prefs != null) {
      shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(
          "PLAYLIST_MODE",
          Playlist.ShuffleMode.SEQUENTIAL.name()));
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
   * Shared file holding the shuffle and repeat modes. It is separate from the getPreferences file
   * used by savePlaybackState.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.selririx.ringtonesmobilelegends.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * False for a null URL or one equal to lastBadHtml. While lastBadHtml is null, any non-null URL
   * counts as new.
   */
  private boolean hasNewHtml(String url) {
    return url != null && !url.equals(lastBadHtml);
    }

  /**
   * Reads the stored mode and defaults to OFF. As with shuffle, the list and service fallbacks
   * apply only without preferences, and an unknown stored name makes valueOf throw.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs = getPrefs();

    if (prefs != null) {
      repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
          "REPEAT_MODE",
          Playlist.RepeatMode.OFF.name()));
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

  // This Runnable is run in the UI thread.
  private Runnable progressRunnable = new Runnable() {
    @Override
    public void run() {
      // Rescheduling stops once the service is no longer playing or the seek bar is gone, and
      // refreshPlaybackUi starts it again.
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
            }

          // Keep updating while playing.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000);
            }
          }
      }
    }
  };

// Flashes the current time while paused.
//
  private BlinkHandler blinkHandler = new BlinkHandler(new Runnable() {
    @Override
    public void run() {
      // Each tick flips the visibility. stopBlink sets the view back to VISIBLE, so stopping does
      // not leave the time hidden.
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
        }
      }
    });

  /**
   * On connect, it takes the service from the local binder, refreshes the controls and restarts
   * blinking when paused on this list. It then reconciles the lists: an empty service gets this
   * list, a service already holding the same playlist lends its object to this screen and the
   * adapter, and a different playlist is left alone. Pending autoplay then runs, and the
   * indicators are refreshed.
   */
  private ServiceConnection playbackConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder rawBinder) {
        Audio456075.this.audioService =
            (AudioService) ((LocalBinder) rawBinder).serviceReference.get();
        serviceBound = true;

      refreshPlaybackUi();

      if (audioService != null && isPlaylistActive()) {
        if (audioService.getState() == AudioService.PlaybackState.Paused) {
          if (blinkHandler != null) {
            blinkHandler.start();
            }
        }
      }

      // Without a local list, nothing is handed over and any autoplay waits for refreshAdapter
      // after the list arrives.
      if (playlist != null) {
        if (audioService != null) {
          Playlist servicePlaylist = audioService.getPlaylist();
          if (servicePlaylist == null
              || servicePlaylist.size() == 0) {
              audioService.setPlaylist(playlist);
              audioService.startIndex = 0;
              audioService.setAutoStart(false);
            } else {
            // Take over the service's copy of the same playlist.
            if (playlist.isSamePlaylist(servicePlaylist)) {
              // Adopting the service's object means index changes made by the service show in
              // these rows without any copying.
              playlist = servicePlaylist;
              audioService.startIndex = 0;
              audioService.setAutoStart(false);
              PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
              if (adapter != null) {
                adapter.setPlaylist(servicePlaylist);
                }
              }
            }

          // The intent's track wins over autoPlayPending. Both flags are cleared once playback has
          // been requested.
          if (autoPlayTrack >= 0) {
            // Force playback.
            playTrackAt(autoPlayTrack);
            autoPlayTrack = -1;
            autoPlayPending = false;
          } else if (autoPlayPending) {
              // Force playback.
              playTrackAt(0);
              autoPlayPending = false;
              }
            }
          }
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
      }

      @Override
      public void onServiceDisconnected(ComponentName className) {
        // Only serviceBound is cleared. audioService keeps the old reference, and playTrackAt
        // binds again when it finds serviceBound false.
        serviceBound = false;
      }
    };

  /**
   * On connect, it keeps the cache service, marks it bound, calls switchFile and loadAndMerge with
   * the two cache file names, then starts a reconciliation pass now that the cache is reachable.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder rawBinder) {
      Audio456075.this.cacheService =
          (AudioCacheService) ((LocalBinder) rawBinder).serviceReference.get();
      cacheBound = true;
      // switchFile is called before loadAndMerge, and the pass starts only after both calls.
      cacheService.switchFile("audio_cache.dat");
      cacheService.loadAndMerge("Audio456075_cache.dat");
      syncCache();
      }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    cacheBound = false;
    cacheController = null;
    }
  };

  /**
   * Set only when the cache connection arrives, and cleared on unbind or disconnect. onStart binds
   * again only while it is false.
   */
  private boolean cacheBound;
}
