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

import com.selririx.ringtonesmobilelegends.Playlist.AdvanceReason;
import com.selririx.ringtonesmobilelegends.Playlist.PlaylistExpander;
import com.selririx.ringtonesmobilelegends.Playlist.PlaylistSource;
import com.selririx.ringtonesmobilelegends.Playlist.RepeatMode;
import com.selririx.ringtonesmobilelegends.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio456072 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Background pass that walks every playlist item and brings the cache service's record for its
     * url in line with the file on disk and with the audio service's playback, returning true when
     * any record changed. syncCache creates a fresh instance each time and sets activity before
     * execute, because doInBackground reads the activity's fields directly and an AsyncTask can be
     * executed only once.
     */
    final class CacheUpdateTask extends AsyncTask {

        /**
         * Set by syncCache before execute; doInBackground dereferences it without a null check, so
         * a task started without it would throw on the worker thread.
         */
        Audio456072 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Stays false when the playlist or the cache service is absent, so onPostExecute then
            // skips the adapter refresh.
            boolean update = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Both settings are read once per pass. With keepCached off no file is ever
                // counted as existing, so each available item loses its available flag and each
                // downloaded one is reset to NONE.
                boolean keepCached = CacheSettings.keepCached();
                boolean downloadQueueIsEnabled = CacheSettings.autoDownload();
                AudioItem currentItem = null;
                if (activity.audioService != null) {
                    // The pass splits on whether the audio service is bound: the first loop also
                    // starts queued downloads and syncs playback markers, the second only checks
                    // files.
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    if (playingThisPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    else {
                        // While the service plays some other playlist, currentItem is only a
                        // placeholder; isCurrentItem is acted on only together with
                        // playingThisPlaylist, so its value does not matter in that case.
                        currentItem = AudioItem.empty();
                    }
                    int numItems = activity.playlist.size();
                    update = false;
                    // The loop checks isCancelled on each step, so a task replaced by a newer
                    // syncCache call stops early; records already changed by that point stay
                    // changed.
                    for (int i = 0; i < numItems && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            // Only tracked urls get the file and download checks, but the playback
                            // marker step further down runs for tracked and untracked items alike.
                            if (activity.cacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // An available item keeps that flag only when keepCached is on and
                                // its fileName is non-empty and names an existing file; otherwise
                                // the flag is cleared and a refresh is requested.
                                if (cacheItem.available) {
                                    boolean exists = false;
                                    if (keepCached && activity.cacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File cacheFile = new File(cacheItem.fileName);
                                            if (cacheFile.exists()) {
                                                exists = true;
                                            }
                                        }
                                    }
                                    if (!exists) {
                                        activity.cacheService.setAvailable(url, false);
                                        update = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = false;
                                    if (keepCached && activity.cacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File cacheFile = new File(cacheItem.fileName);
                                            if (cacheFile.exists()) {
                                                exists = true;
                                            }
                                        }
                                    }
                                    if (exists) {
                                        activity.cacheService.setAvailable(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    update = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued item starts downloading only when auto download is on
                                // and the item is cacheable and not a live stream; queued live
                                // items stay queued.
                                if (downloadQueueIsEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        activity.cacheService.downloadFile(item.url);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!playingThisPlaylist || !isCurrentItem) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        update = true;
                                    }
                                }
                            }
                            // The current item of the playlist being played takes STREAMING,
                            // PLAYING or PAUSED from the service's live state; a stopped service
                            // leaves its marker as it is.
                            if (playingThisPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    update = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    update = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run; no downloads start
                    // and no playback markers change.
                    int numItems = activity.playlist.size();
                    update = false;
                    for (int i = 0; i < numItems && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.cacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.available) {
                                    boolean exists = false;
                                    if (keepCached && activity.cacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File cacheFile = new File(cacheItem.fileName);
                                            if (cacheFile.exists()) {
                                                exists = true;
                                            }
                                        }
                                    }
                                    if (!exists) {
                                        activity.cacheService.setAvailable(url, false);
                                        update = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = false;
                                    if (keepCached && activity.cacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File cacheFile = new File(cacheItem.fileName);
                                            if (cacheFile.exists()) {
                                                exists = true;
                                            }
                                        }
                                    }
                                    if (exists) {
                                        activity.cacheService.setAvailable(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    update = true;
                                }
                            }
                        }
                    }
                }
            }
            // Autoboxed to Boolean and read back by onPostExecute on the UI thread.
            return update;
        }

        /**
         * AsyncTask calls onCancelled instead of onPostExecute for a cancelled task, so a replaced
         * or stopped pass does not refresh the list.
         */
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            // A full notifyDataSetChanged makes every row re-read its cache state after the pass.
            if (!isCancelled() && updated != null && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    private static boolean initialized = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static NavHelper navHelper = new NavHelper();
    /**
     * -1 until onCreate resolves the app's name through AppColors.
     */
    int appSourceId = -1;
    /**
     * Ringtone request carried across permission prompts: the code (1 ringtone, 2 notification, 3
     * alarm) and the track position. -1 in either means no request, and the result callbacks reset
     * both once they act.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private int toolbarColor;
    private View trackInfoView;
    private String statusText;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast instance is reused by showToast, which swaps its text before each show.
     */
    private Toast toast = null;
    /**
     * activeColor tints the play controls and time labels; inactiveColor tints shuffle and repeat
     * while they are off. Both hold this default until applyToolbarColors derives them from the
     * toolbar theme or swatch.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * cacheBound and serviceBound follow the two ServiceConnections. bindRequested marks an audio
     * bind already issued, so onStart does not bind a second time before the connection arrives.
     */
    private boolean cacheBound;
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Gates for the context menu entries and for their handlers in onContextItemSelected;
     * allowShareAction decides whether the share action stays in the options menu.
     */
    private boolean allowRingtone = true;
    private boolean allowNotification = true;
    private boolean allowAlarm = true;
    private boolean allowShare = true;
    private boolean allowShareAction = true;

    /**
     * Flipped on each blinker tick; the tick shows the time label when it is true and hides it
     * when false, so the label alternates.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    /**
     * Contents of the track info dialog (id 2): showTrackInfo fills them, onSaveInstanceState and
     * onCreate carry them across recreation, and onPrepareDialog shows each non-empty one in its
     * own section.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched for the progress dialog (id 3). It is saved in the bundle,
     * and a restored non-null value makes onCreate ask for a playlist load with a maximum age of
     * zero.
     */
    AudioItem pendingItem;
    /**
     * The running info task; cancelled when the progress dialog is cancelled and in onDestroy, and
     * cleared by showTrackInfo once a result arrives.
     */
    InfoLoadTask currentTask;
    /**
     * Restored from the bundle and compared by isNewBadHtml; volatile makes a write from one
     * thread visible to reads on another.
     */
    volatile String lastBadHtml;

    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * True when the track arrays need expanding through Audio456072_PlaylistManager instead of a
     * direct build; it decides whether onStop saves the list and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Autoplay requests: autoPlayTrack comes from the launching intent's AutoPlayTrack extra.
     * Whichever of refreshAdapter and onServiceConnected first runs with both a playlist and a
     * service consumes them.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * Set while the activity is retaining its instance across a configuration change and cleared
     * again in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action of the options menu; null until onCreateOptionsMenu finds it, and null when
     * it is removed. startProgressWhenReady remembers a refresh animation requested before the
     * menu existed.
     */
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh action is kept in the options menu; onCreate sets it for expandable
     * playlists and it survives recreation in the bundle.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is up; a restored true value also makes onCreate load the
     * saved playlist with a maximum age of zero.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows. onServiceConnected may swap in the service's own instance and
     * PlaylistManagerReceiver the manager's, so each method reads this field afresh rather than
     * keeping a copy.
     */
    private Playlist playlist;

    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private CacheBindingHolder cacheBinding;

    /**
     * Both service references come from a LocalBinder in the connection callbacks; either is null
     * before the first connection, so callers check it before use.
     */
    private AudioCacheService cacheService;

    private AudioService audioService;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private CacheUpdateTask cacheTask;

    /**
     * On connect, adopts or supplies the playlist, syncs the controls and fires any pending
     * autoplay; the service object comes out of the binder's serviceReference.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio456072.this.audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
            Audio456072.this.serviceBound = true;
            // refreshPlayerUi runs first, so the seek bar and title show the service's state even
            // when no playlist is loaded yet; blinking resumes for a paused playlist because
            // onStop stopped it.
            Audio456072.this.refreshPlayerUi();
            if (Audio456072.this.audioService != null && Audio456072.this.isPlayingThisPlaylist()
                    && Audio456072.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio456072.this.startBlink();
            }
            if (Audio456072.this.playlist != null && Audio456072.this.audioService != null) {
                Playlist servicePlaylist = Audio456072.this.audioService.getPlaylist();
                // An empty or missing service playlist is replaced by this one. A non-empty one is
                // adopted only when isSamePlaylist reports it is this playlist, so the activity and the
                // service then share one instance and its current index. Any other playlist is
                // left playing untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio456072.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio456072.this.playlist = servicePlaylist;
                        // startIndex and autoStart are reset here, as on every handoff in this
                        // class, before any play request from this screen is sent.
                        Audio456072.this.audioService.startIndex = 0;
                        Audio456072.this.audioService.setAutoStart(false);
                        // recyclerView is set in onCreate, which runs before the bind in onStart,
                        // so it is not null here; the adapter itself may still be absent when
                        // refreshAdapter has not run yet.
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio456072.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio456072.this.audioService.setPlaylist(Audio456072.this.playlist);
                    Audio456072.this.audioService.startIndex = 0;
                    Audio456072.this.audioService.setAutoStart(false);
                }
                // autoPlayTrack takes precedence over autoPlayPending, which plays track 0. Both
                // are cleared so the request fires once per connection.
                if (Audio456072.this.autoPlayTrack >= 0) {
                    Audio456072.this.playTrackAt(Audio456072.this.autoPlayTrack);
                    Audio456072.this.autoPlayTrack = -1;
                    Audio456072.this.autoPlayPending = false;
                } else if (Audio456072.this.autoPlayPending) {
                    Audio456072.this.playTrackAt(0);
                    Audio456072.this.autoPlayPending = false;
                }
            }
            // Runs on every connection, even without a playlist, because the modes come from
            // preferences with the service only as a fallback.
            Audio456072.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared: audioService keeps its last reference until onDestroy,
            // and bindRequested stays set, so onStart does not rebind until onStop has unbound.
            Audio456072.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // switchFile runs before loadAndMerge with this screen's own file, and syncCache
            // follows once both are done; if the playlist has not arrived yet the pass does
            // nothing and refreshAdapter starts another one later.
            Audio456072.this.cacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
            Audio456072.this.cacheBound = true;
            Audio456072.this.cacheService.switchFile("audio_cache.dat");
            Audio456072.this.cacheService.loadAndMerge("Audio456072_cache.dat");
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheService itself is kept, so later calls still reach the last bound instance;
            // onStart rebinds because cacheBound is now false.
            Audio456072.this.cacheBound = false;
            Audio456072.this.cacheBinding = null;
        }
    };

    // Makes the current time label blink while playback is paused
    private BlinkHandler blinker = new BlinkHandler(new Runnable() {
        @Override
        public final void run() {
            // currentTimeView is looked up lazily by setCurrentTime, so ticks before any time was
            // shown do nothing.
            if (Audio456072.this.currentTimeView != null) {
                TextView view;
                int visibility;
                if (Audio456072.this.blinkVisible) {
                    view = Audio456072.this.currentTimeView;
                    visibility = View.VISIBLE;
                } else {
                    view = Audio456072.this.currentTimeView;
                    // INVISIBLE keeps the label's space, so the controls do not shift while it
                    // blinks.
                    visibility = View.INVISIBLE;
                }

                view.setVisibility(visibility);
                Audio456072.this.blinkVisible = !Audio456072.this.blinkVisible;
            }

        }
    });
    /**
     * Moves the seek bar and time label once a second while the service plays, reposting itself
     * until isPlaying turns false or the service or seek bar is gone; refreshPlayerUi starts the
     * chain.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio456072.this.audioService != null) {
                if (Audio456072.this.seekBar != null) {
                    int pos = Audio456072.this.audioService.getPosition();
                    // -1 means the service has no position; the label then reads 0:00.
                    if (pos != -1) {
                        Audio456072.this.seekBar.setProgress(pos);
                        Audio456072.this.setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        Audio456072.this.seekBar.setProgress(pos);
                        Audio456072.this.setCurrentTime("0:00");
                    }

                    if (Audio456072.this.audioService.isPlaying()) {
                        // Posted through the seek bar so it runs on the UI thread; once playback
                        // stops nothing reposts it and the chain ends.
                        Audio456072.this.seekBar.postDelayed(Audio456072.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item: its title followed by the non-empty parts of artist,
     * album and year in parentheses, plus the url for remote items. For example title Theme, no
     * artist, album OST and no year gives Theme (OST). With no title the url alone is used, and
     * with neither the text is empty.
     */
    private String formatTrackTitle(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artistTitle = audioItem.artist;
                String albumTitle = audioItem.album;
                String yearTitle = audioItem.year;
                boolean hasArtist;
                if (artistTitle != null && artistTitle.length() > 0) {
                    hasArtist = true;
                } else {
                    hasArtist = false;
                }
                boolean hasAlbum;
                if (albumTitle != null && albumTitle.length() > 0) {
                    hasAlbum = true;
                } else {
                    hasAlbum = false;
                }
                boolean hasYear;
                if (yearTitle != null && yearTitle.length() > 0) {
                    hasYear = true;
                } else {
                    hasYear = false;
                }
                // Parts are joined with comma and space in artist, album, year order, skipping
                // empty ones, so no stray commas or empty parentheses appear.
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle = trackTitle + " (";
                    if (hasArtist) {
                        trackTitle = trackTitle + artistTitle;
                        if (hasAlbum) {
                            trackTitle = trackTitle + ", " + albumTitle;
                        }
                        if (hasYear) {
                            trackTitle = trackTitle + ", " + yearTitle;
                        }
                    } else if (hasAlbum) {
                        trackTitle = trackTitle + albumTitle;
                        if (hasYear) {
                            trackTitle = trackTitle + ", " + yearTitle;
                        }
                    } else if (hasYear) {
                        trackTitle = trackTitle + yearTitle;
                    }
                    trackTitle = trackTitle + ")";
                }

                // Only titled items get the url appended here; an untitled item already uses its
                // url as the whole text.
                if (audioItem.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle = trackTitle + " ";
                    }
                    trackTitle = trackTitle + audioItem.url;
                }
                text = trackTitle;
            } else if (audioItem.url != null && audioItem.url.length() > 0) {
                text = audioItem.url;
            }
        }

        // The result is always formatted through listening_to, even when text is empty.
        return this.getString(R.string.listening_to, text);
    }

    /**
     * Entry for a ringtone request once write settings are allowed: records the request, then sets
     * the sound at once when storage permission is held, or asks for it and lets
     * onRequestPermissionsResult finish with pendingTrackIndex.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(
                this, "android.permission.WRITE_EXTERNAL_STORAGE");
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the system wants a rationale, the explanation dialog comes first; its OK asks
            // for the permission under pendingRequestCode, which onRequestPermissionsResult maps
            // back to a ringtone type.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // showConfirmDialog passes this one listener twice, so the
                                    // which value alone tells the buttons apart.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio456072.this,
                                                new String[]{
                                                        "android.permission.WRITE_EXTERNAL_STORAGE"},
                                                Audio456072.this.pendingRequestCode);
                                        return;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Audio456072.this.pendingRequestCode = -1;
                                        Audio456072.this.pendingTrackIndex = -1;
                                        return;
                                    default:
                                        Audio456072.this.pendingRequestCode = -1;
                                        Audio456072.this.pendingTrackIndex = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Audio456072.this.pendingRequestCode = -1;
                                Audio456072.this.pendingTrackIndex = -1;
                            }
                        });
                return;
            } else {
                // The request code doubles as the ringtone kind, so onRequestPermissionsResult can
                // tell which type to set when the grant arrives.
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
                return;
            }
        } else {
            // Request codes 1, 2 and 3 map to RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION
            // and TYPE_ALARM. Request code 3 must never be passed on as a type, because
            // getTypeName rejects 3.
            switch (requestCode) {
                case 1:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
            }

            // Cleared here only on the synchronous path; the asynchronous paths clear them in
            // their dialog and result callbacks.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks Audio456072_PlaylistManager to load the saved playlist file, passing maxAge in
     * milliseconds; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent(
                "com.selririx.ringtonesmobilelegends.Audio456072.PlaylistManager.action.LOAD", null,
                this, Audio456072_PlaylistManager.class);
        intent.putExtra("com.selririx.ringtonesmobilelegends.PlaylistManager.extra.FILENAME",
                "Audio456072_playlist.json");
        intent.putExtra("com.selririx.ringtonesmobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Reacts to the playlist manager's broadcasts: a loaded or expanded list becomes this screen's
     * playlist, a saved list that cannot be used triggers expansion from resources, and an
     * expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.selririx.ringtonesmobilelegends.Audio456072.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean attachToService = true;
            if (loaded) {
                // Decided before the field is replaced: the extra handoff below happens only when
                // the service exists and holds no playlist or the same playlist as the old field,
                // so playback of another list is left alone.
                if (Audio456072.this.audioService == null
                        || Audio456072.this.audioService.getPlaylist() != null
                        && !Audio456072.this.audioService.getPlaylist().isSamePlaylist(Audio456072.this.playlist)) {
                    attachToService = false;
                }
                // Modes come from preferences and overwrite whatever the loaded list carried, so
                // the user's last choice wins over the saved file.
                RepeatMode repeatMode = Audio456072.this.getRepeatMode();
                ShuffleMode shuffleMode = Audio456072.this.getShuffleMode();
                Playlist loadedPlaylist = Audio456072_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio456072.this.playlist = loadedPlaylist;
                    Audio456072.this.playlist.repeatMode = repeatMode;
                    Audio456072.this.playlist.shuffleMode = shuffleMode;
                    // attachPlaylistToService keeps the service's current track selected in the
                    // new list; the adapter, indicators and saved file then follow the new field.
                    Audio456072.this.attachPlaylistToService(Audio456072.this.playlist);
                    Audio456072.this.refreshAdapter();
                    Audio456072.this.updateModeIndicators();
                    // Only the loaded path saves here; expandPlaylist instead passes the
                    // SAVE_AFTER_EXPANDING extra to the manager.
                    Audio456072.this.savePlaylist();
                    if (attachToService) {
                        Audio456072.this.audioService.setPlaylist(Audio456072.this.playlist);
                        Audio456072.this.audioService.startIndex = 0;
                    }
                    Audio456072.this.refreshPlayerUi();
                    // Blinking resumes when the service holds this list in the paused state.
                    if (Audio456072.this.audioService != null && Audio456072.this.isPlayingThisPlaylist()
                            && Audio456072.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio456072.this.startBlink();
                    }
                }
                return;
            }
            if ("com.selririx.ringtonesmobilelegends.Audio456072.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved list: the list is rebuilt from the resource arrays;
                // expandPlaylist starts the refresh animation and the EXPANDED broadcast ends it.
                Audio456072.this.expandPlaylist();
                return;
            }
            if ("com.selririx.ringtonesmobilelegends.Audio456072.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (Audio456072.this.audioService == null
                        || Audio456072.this.audioService.getPlaylist() != null
                        && !Audio456072.this.audioService.getPlaylist().isSamePlaylist(Audio456072.this.playlist)) {
                    attachToService = false;
                }
                RepeatMode repeatMode = Audio456072.this.getRepeatMode();
                ShuffleMode shuffleMode = Audio456072.this.getShuffleMode();
                Playlist expandedPlaylist = Audio456072_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio456072.this.playlist = expandedPlaylist;
                    Audio456072.this.playlist.repeatMode = repeatMode;
                    Audio456072.this.playlist.shuffleMode = shuffleMode;
                    Audio456072.this.attachPlaylistToService(Audio456072.this.playlist);
                    Audio456072.this.refreshAdapter();
                    Audio456072.this.updateModeIndicators();
                    if (attachToService) {
                        Audio456072.this.audioService.setPlaylist(Audio456072.this.playlist);
                        Audio456072.this.audioService.startIndex = 0;
                    }
                }
                // The animation stops even when the manager returned no playlist.
                Audio456072.this.stopRefreshAnimation();
                return;
            }
            if (!"com.selririx.ringtonesmobilelegends.Audio456072.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.selririx.ringtonesmobilelegends.Audio456072.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant, and valueOf throws on an
                // unknown name. Only ERROR_EXPANDING changes the screen, by stopping the refresh
                // animation.
                String status = intent.getStringExtra(
                        "com.selririx.ringtonesmobilelegends.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio456072.this.stopRefreshAnimation();
                            return;
                        default:
                            return;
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
     * Mirrors the audio service's broadcasts in the controls; every broadcast is ignored unless
     * the service holds this playlist, so playback started from another list leaves these controls
     * as they are.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio456072.this.isPlayingThisPlaylist()) {
                return;
            }

            if ("com.selririx.ringtonesmobilelegends.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent
                        .getStringExtra("com.selririx.ringtonesmobilelegends.extra.STATE");
                intent.getIntExtra("com.selririx.ringtonesmobilelegends.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant, because Enum.valueOf throws
                // for a null or unknown name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button and resets the position to zero before the
                    // track has a duration.
                    case Preparing:
                        if (Audio456072.this.audioService != null) {
                            Audio456072.this.setTrackTitle(Audio456072.this.audioService.getNowPlayingText());
                        }

                        Audio456072.this.updatePlayPauseButtons(true);
                        Audio456072.this.stopBlink();
                        if (Audio456072.this.seekBar != null) {
                            Audio456072.this.seekBar.setProgress(0);
                        }

                        Audio456072.this.setCurrentTime("0:00");
                        break;
                    // After a stop the title is blanked unless it already reads no_track.
                    case Stopped:
                        Audio456072.this.resetProgress();
                        Audio456072.this.updatePlayPauseButtons(false);
                        Audio456072.this.stopBlink();
                        if (Audio456072.this.statusText != null && !Audio456072.this.statusText
                                .equals(Audio456072.this.getString(R.string.no_track))) {
                            Audio456072.this.setTrackTitle("");
                        }
                        break;
                    // Playing goes through refreshPlayerUi, which reloads the duration and starts
                    // the once-a-second progress updates.
                    case Playing:
                        Audio456072.this.refreshPlayerUi();
                        Audio456072.this.updatePlayPauseButtons(true);
                        Audio456072.this.stopBlink();
                        break;
                    case Paused:
                        Audio456072.this.updatePlayPauseButtons(false);
                        Audio456072.this.startBlink();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the list so each row's playing marker follows the
                // service.
                RecyclerView.Adapter adapter = Audio456072.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.selririx.ringtonesmobilelegends.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio456072.this.seekBar != null) {
                    // The position shares units with the seek bar, whose maximum refreshPlayerUi
                    // sets from getDuration.
                    int position = intent.getIntExtra(
                            "com.selririx.ringtonesmobilelegends.extra.SEEK_POSITION",
                            0);
                    Audio456072.this.seekBar.setProgress(position);
                    Audio456072.this.setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.selririx.ringtonesmobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String text = intent.getStringExtra(
                        "com.selririx.ringtonesmobilelegends.extra.NOW_PLAYING_TEXT");
                // A non-empty text is shown unless the service is stopped and the title shows
                // something other than no_track, in which case the title is blanked; empty or
                // absent text shows no_track.
                if (text != null && text.length() != 0) {
                    if (Audio456072.this.audioService != null && Audio456072.this.audioService
                            .getState() == AudioService.PlaybackState.Stopped
                            && Audio456072.this.statusText != null
                            && !Audio456072.this.statusText.equals(Audio456072.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio456072.this.getString(R.string.no_track);
                }

                Audio456072.this.setTrackTitle(text);
                return;
            }

            // Only ERROR reaches this body; its message, when present, replaces the title.
            if (!"com.selririx.ringtonesmobilelegends.broadcast.TRACK_CHANGED".equals(action) &&
                    "com.selririx.ringtonesmobilelegends.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra(
                        "com.selririx.ringtonesmobilelegends.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio456072.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected
    private void attachPlaylistToService(Playlist newPlaylist) {
        // When the service holds a list that does not match the current field but is the same
        // playlist as newPlaylist, the service's current track is looked up in newPlaylist, first
        // as an item and then by url, and selected there. A service holding an unrelated list
        // makes the method return before handing anything over.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is used while it still points at the service's
                    // current item. Example: the service list's index is -1 while a.mp3 plays;
                    // indexOf or indexOfUrl finds a.mp3 at 3 in newPlaylist, and index 3 is
                    // selected.
                    int index = servicePlaylist.currentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // isValidIndex rejects -1 and out-of-range values, so a track that cannot be
                    // found leaves newPlaylist's own selection unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied into the new list whenever the service
                // held a list, so the rows show the right marker.
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Called with a fetch result; it clears the task and pending item so a later save does not
     * restart the fetch, and posts the dialog work to the handler, which was created with the
     * activity on its thread.
     */
    void showTrackInfo(final AudioItem item, final ResultItem metadata) {
        this.currentTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is closed and discarded so the next info request builds
                    // it afresh.
                    Audio456072.this.removeDialog(3);
                    String shoutcast = "";
                    // With metadata, its title goes under the item's title after a blank line and
                    // the online state, listener counts and bitrate fill the server section;
                    // without it only the item's title is shown.
                    if (metadata != null && metadata != ResultItem.empty()) {
                        final String lineSeparator = System.getProperty("line.separator");
                        if (metadata.getTitle().length() > 0) {
                            trackTitle = item.title + lineSeparator + lineSeparator + metadata.getTitle();
                        } else {
                            trackTitle = item.title;
                        }
                        shoutcast =
                                getString(
                                        (metadata.online != 0) ?
                                                R.string.metadata_status_online :
                                                R.string.metadata_status_offline) + lineSeparator
                                        + getString(
                                        R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners) + lineSeparator
                                        + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                        + lineSeparator + getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners) + lineSeparator + getString(
                                        R.string.metadata_bitrate, metadata.bitrate);

                    } else {
                        trackTitle = item.title;
                    }

                    Audio456072.this.trackShoutcast = shoutcast;
                    // Artist, album and year are cleared, which hides their sections in the
                    // dialog.
                    Audio456072.this.trackArtist = "";
                    Audio456072.this.trackAlbum = "";
                    Audio456072.this.trackYear = "";
                    Audio456072.this.trackDescription = item.description;
                    // A new result opens scrolled to the top.
                    Audio456072.this.trackInfoScrollY = 0;
                    Audio456072.this.showingTrackInfo = true;
                    Audio456072.this.showDialog(2);
                    Audio456072.this.isNewBadHtml(item.url);
                }
            });
        }

    }

    /**
     * Tints the shuffle button: active color for SHUFFLE, the plain icon in the inactive color for
     * SEQUENTIAL and for any other mode.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(
                            this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                case SHUFFLE:
                    color = this.activeColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(
                            this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to this screen's list and to the service's list, updates the button,
     * persists the choice and shows the message if one is given.
     */
    private void setPlaylistMode(ShuffleMode mode, String toastMessage) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist svcPlaylist = null;
        if (this.audioService != null) {
            svcPlaylist = this.audioService.getPlaylist();
        }

        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                // The service list is reshuffled only when it does not hold the same tracks as
                // this one, so a list shared with this screen is not shuffled twice.
                if (this.playlist == null || !svcPlaylist.hasSameTracks(this.playlist)) {
                    svcPlaylist.shuffle();
                }
            }
        }

        this.updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name under PLAYLIST_MODE, which getShuffleMode parses back;
                // commit writes synchronously.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Tints the repeat indicator: ONE_TRACK uses the repeat-one icon, the other modes the plain
     * repeat icon; ONE_TRACK and ALL_TRACKS are drawn in the active color, OFF in the inactive
     * one.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int color = this.inactiveColor;
            boolean changeColor = true;

            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(
                            this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(
                            this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(
                            this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils
                                    .resolveColor(this, R.attr.colorPrimary));
                    color = this.activeColor;
                    break;
                default:
                    changeColor = false;
                    repeatView.setImageDrawable(
                            this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            }

            if (changeColor) {
                repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }

        }
    }

    /**
     * Applies a repeat mode to the service and to this list, updates the indicator, persists it
     * under REPEAT_MODE and shows the message if one is given.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIndicator(repeatMode);
        SharedPreferences playlistPreferences = this.getPrefs();
        if (playlistPreferences != null) {
            SharedPreferences.Editor editor = playlistPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }
    }

    /**
     * Both buttons share one listener, told apart by which; the cancel listener covers back
     * presses and outside taps, which produce no button click.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible: pause only while playing and while the service
     * holds this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause;
        if (playing && this
                .isPlayingThisPlaylist()) {
            showPause = true;
        } else {
            showPause = false;
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Reports whether url differs from the remembered one; a null url gives false. Example:
     * lastBadHtml holds u and the item's url is u, so the result is false and onPrepareDialog
     * shows the item without fetching server metadata.
     */
    private boolean isNewBadHtml(String url) {
        boolean isNew = false;
        if (url != null) {
            if (!url.equals(this.lastBadHtml)) {
                isNew = true;
            }
        }

        return isNew;
    }

    /**
     * Used when write settings is not allowed: records the request, and OK opens the system screen
     * for this package with request code 50, which onActivityResult checks before resuming the
     * request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        "android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.selririx.ringtonesmobilelegends"));
                                Audio456072.this.startActivityForResult(intent, 50);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio456072.this.pendingRequestCode = -1;
                                Audio456072.this.pendingTrackIndex = -1;
                                return;
                            default:
                                Audio456072.this.pendingRequestCode = -1;
                                Audio456072.this.pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio456072.this.pendingRequestCode = -1;
                        Audio456072.this.pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Skips null or empty messages, so callers can pass an optional message straight through.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * Derives the control colors: -1 means take the text color of the toolbar theme, and any other
     * value is used as is. The inactive color is a muted form of the active one when a toolbar
     * theme is set, and equal to it otherwise.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils
                    .resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.activeColor = ThemeUtils
                        .getTextColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
            }
        } else {
            this.activeColor = color;
        }

        this.inactiveColor = this.activeColor;
        int toolbarTheme = ThemeUtils
                .resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveColor = ThemeUtils
                    .getMutedColor(ThemeUtils.getThemeStyle(this, toolbarTheme), this.activeColor);
        }

        // Shuffle and repeat start in the inactive color here; updateShuffleIndicator and
        // updateRepeatIndicator recolor them when a mode is applied.
        ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

        imageView = (ImageView) this.findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

    }

    /**
     * Hands one track to SetRingtoneService after checks: external storage must be mounted, the
     * position valid, the item not a live stream, and a ringtone needs a phone radio. Each failed
     * check shows a toast instead of starting the service.
     */
    private void setRingtoneOrSound(int position, int ringtoneType) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem = null;
                if (this.playlist.isValidIndex(position)) {
                    audioItem = this.playlist.getItem(position);
                }

                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        // getTypeName throws for any type other than the three sound kinds; every
                        // caller here passes one of those.
                        Toast.makeText(this, this
                                .getString(R.string.unable_to_set_live_stream,
                                        this.getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // A device without a phone radio can still set notification and alarm sounds;
                    // only the ringtone is refused.
                    if (!this.hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                        return;
                    }

                    // The item, the playlist's folder and the type travel as extras; the service's
                    // reply broadcasts go to SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.selririx.ringtonesmobilelegends.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.selririx.ringtonesmobilelegends.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.selririx.ringtonesmobilelegends.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this
                    .getString(R.string.unable_to_set_no_external_storage, this
                            .getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String totalTime) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(totalTime);
        }
    }

    /**
     * Selects and plays one track: the playlist's index moves first, then the service gets this
     * list and a play intent carrying the index.
     */
    private void playTrackAt(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        // The adapter is cast to PlaylistAdapter, the adapter type refreshAdapter installs;
        // without an adapter nothing plays.
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = ((PlaylistAdapter) adapter).getItem(trackIndex);
        }

        // With no service connected yet only the playlist's selection changes.
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(),
                    null, this,
                    this.audioService.getClass());
            intent.putExtra("com.selririx.ringtonesmobilelegends.extra.TRACK_INDEX", trackIndex);
            // startService keeps the service running past unbinding; the same intent is used to
            // bind when no connection exists yet.
            this.startService(intent);
            // Clearing titleView makes the next refreshPlayerUi re-read the now-playing text.
            this.titleView = null;
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
            } else {
                this.refreshPlayerUi();
            }
        }

    }

    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }

    }

    /**
     * Gives audio_event.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The ringtone, notification and alarm types have names; 3 and any other value throw
     * IllegalArgumentException.
     */
    private String getTypeName(int type) {
        // RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are 1, 2 and 4, so 3
        // falls into the throwing branch.
        int nameId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
        }

        return this.getString(nameId);
    }

    /**
     * statusText keeps the title even when the view cannot be found; it is saved in the bundle and
     * compared with no_track by the receivers and refreshPlayerUi.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.titleView != null) {
            this.titleView.setText(title);
        }

    }

    /**
     * Rebuilds the list from the resource arrays through the playlist manager: a builder without
     * resources, carrying this screen's id, source, modes and owner, becomes the manager's current
     * playlist, and the resource ids travel in the intent. The answer arrives as a
     * PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.selririx.ringtonesmobilelegends.Audio456072.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Audio456072_PlaylistManager.class);
        PlaylistExpander playlistBuilder = new PlaylistExpander(this);
        // Same id string as the direct build in onCreate, so both paths describe one playlist.
        playlistBuilder.id = "Audio456072/playlist_882967_495624_456072";
        playlistBuilder.source = PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = this.getShuffleMode();
        playlistBuilder.repeatMode = this.getRepeatMode();
        playlistBuilder.ownerName = this.getClass().getName();
        Audio456072_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.selririx.ringtonesmobilelegends.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio456072_track_files);
        intent.putExtra("com.selririx.ringtonesmobilelegends.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio456072_track_titles);
        intent.putExtra("com.selririx.ringtonesmobilelegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio456072_track_descriptions);
        intent.putExtra("com.selririx.ringtonesmobilelegends.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio456072_track_types);
        intent.putExtra("com.selririx.ringtonesmobilelegends.PlaylistManager.extra.FILENAME",
                "Audio456072_playlist.json");
        intent.putExtra("com.selririx.ringtonesmobilelegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /** Reconciles the cache records with this list; it does nothing until both are there. */
    private void syncCache() {
        // A running pass is cancelled with interrupt, so only the newest one refreshes the list; a
        // new task is needed each time because an AsyncTask runs only once.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheUpdateTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Reconciles the cache, installs or updates the adapter, scrolls back to the saved row, then
     * serves a pending autoplay once the playlist and the service are both present.
     */
    private void refreshAdapter() {
        syncCache();
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(
                        new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio456072));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            // getPreferences is this activity's own file, apart from getPrefs; listIndex is
            // written by savePlaylistState.
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            if (this.playlist != null && this.audioService != null) {
                // && binds tighter than ||, so the queued track plays when the service is stopped,
                // or when it is paused on a different playlist. autoPlayTrack is cleared even when
                // nothing plays, so the request is never retried.
                if (this.autoPlayTrack >= 0) {
                    boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                        this.playTrackAt(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                } else {
                    // Without a pending autoplay it returns early, before autoPlayPending is reset.
                    if (!this.autoPlayPending) {
                        return;
                    }

                    boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                        this.playTrackAt(0);
                    }
                }

                this.autoPlayPending = false;
            }

        }
    }

    /**
     * Holds REPEAT_MODE and PLAYLIST_MODE, written by setRepeatMode and setPlaylistMode.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.selririx.ringtonesmobilelegends.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored mode name with OFF as default; valueOf throws on a name that is no
     * RepeatMode. The playlist and service fallbacks apply only when no preferences object comes
     * back, since valueOf never returns null.
     */
    private RepeatMode getRepeatMode() {
        SharedPreferences prefs = this.getPrefs();
        RepeatMode repeatMode = null;
        // Equals RepeatMode.OFF.
        RepeatMode defValue = RepeatMode.valueOf(RepeatMode.OFF.name());
        if (prefs != null) {
            repeatMode = RepeatMode
                    .valueOf(prefs.getString("REPEAT_MODE", defValue.name()));
        }

        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else {
                repeatMode = defValue;
                if (this.audioService != null) {
                    repeatMode = this.audioService.getRepeatMode();
                }
            }
        }

        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, with SEQUENTIAL as default and PLAYLIST_MODE as key.
     */
    private ShuffleMode getShuffleMode() {
        SharedPreferences prefs = this.getPrefs();
        ShuffleMode shuffleMode = null;
        ShuffleMode defValue = ShuffleMode.valueOf(ShuffleMode.SEQUENTIAL.name());
        if (prefs != null) {
            shuffleMode = ShuffleMode
                    .valueOf(prefs.getString("PLAYLIST_MODE", defValue.name()));
        }

        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else {
                shuffleMode = defValue;
                if (this.audioService != null) {
                    shuffleMode = this.audioService.getShuffleMode();
                }
            }
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is, for refreshAdapter, together with the
     * playlist's playback state and selected index.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.currentIndex());
                    }

                    editor.commit();
                }
            }

        }
    }

    /**
     * False without a service or a playlist; otherwise isSamePlaylist decides.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playingThis = false;
        if (this.audioService != null && this.playlist != null) {
            playingThis = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        }

        return playingThis;
    }

    /**
     * Before Android M the write settings permission is granted at install, so the result is true;
     * from M on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * An absent TelephonyManager counts as having a radio, so only an explicit PHONE_TYPE_NONE
     * blocks ringtones.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh action if the menu exists; otherwise remembers the request, and
     * onCreateOptionsMenu starts it once the item is found.
     */
    private void startRefreshAnimation() {
        boolean startWhenAvailable = false;
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            startWhenAvailable = false;
        } else {
            startWhenAvailable = true;
        }

        this.startProgressWhenReady = startWhenAvailable;
    }

    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar when needed and puts it and the time label back to zero.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTime("0:00");
    }

    /**
     * Brings the controls in line with the service: when the service holds this list the bar is
     * enabled, scaled to the duration and set to the position, the times and title are refreshed
     * and progress updates start; otherwise everything resets to zero and no_track.
     */
    private void refreshPlayerUi() {
        // Found afresh on each call, since onStop drops the reference.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when titleView was dropped, no status exists or
                    // it shows no_track, so other text such as an error message stays.
                    if (this.titleView == null || this.statusText == null || this.statusText
                            .equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getPosition();
                    String timeDisplay;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        timeDisplay = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        timeDisplay = "0:00";
                    }

                    this.setCurrentTime(timeDisplay);
                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        timeDisplay = TimeFormatter.format(duration);
                    } else {
                        timeDisplay = "0:00";
                    }

                    this.setTotalTime(timeDisplay);
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while this list is the one playing; the
                        // label follows the thumb either way.
                        if (fromUser && Audio456072.this.audioService != null) {
                            if (Audio456072.this.isPlayingThisPlaylist()) {
                                Audio456072.this.audioService.seekTo(progress);
                            }

                            Audio456072.this.setCurrentTime(TimeFormatter.format(progress));
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * The manager reads the list from its static current playlist, so it is set before the SAVE
     * intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.selririx.ringtonesmobilelegends.Audio456072.PlaylistManager.action.SAVE", null,
                this, Audio456072_PlaylistManager.class);
        intent.putExtra("com.selririx.ringtonesmobilelegends.PlaylistManager.extra.FILENAME",
                "Audio456072_playlist.json");
        Audio456072_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void startBlink() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Showing the label after stopping keeps it from staying hidden mid-blink.
     */
    private void stopBlink() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Reads both modes from preferences and redraws the two indicators.
     */
    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            this.playTrackAt(position);
            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
        }

    }

    /**
     * Builds a track's context menu: the item id is the track position and the group id the
     * action, which onContextItemSelected reads back. An invalid position gives an empty menu.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null) {
            if (this.playlist.isValidIndex(position)) {
                AudioItem item = this.playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry needs both the allow flag and a phone radio.
                if (allowRingtone && this.hasPhoneRadio()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }

                if (allowNotification) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (allowAlarm) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (allowShare) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio456072_activity_title);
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

    @Override
    protected boolean isParentReachable() {
        return navHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Return from the write settings screen (request 50): if writing is allowed now, the stored
     * request resumes through setRingtoneWithPermission, which may still ask for storage
     * permission; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.setRingtoneWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control row by view id: play, pause, stop, prev and next, then shuffle and
     * repeat.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            if (v.getId() != R.id.play) {
                if (v.getId() != R.id.pause) {
                    if (v.getId() != R.id.stop) {
                        if (v.getId() != R.id.prev) {
                            if (v.getId() != R.id.next) {
                                if (v.getId() == R.id.indicator_shuffle) {
                                    // Toggles between the two shuffle modes, starting from the
                                    // stored one.
                                    if (this.getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                                        this.setPlaylistMode(ShuffleMode.SHUFFLE, this
                                                .getString(R.string.audio_shuffle_is_on));
                                        return;
                                    }

                                    this.setPlaylistMode(ShuffleMode.SEQUENTIAL, this
                                            .getString(R.string.audio_shuffle_is_off));
                                    return;
                                }

                                if (v.getId() == R.id.indicator_repeat) {
                                    RepeatMode repeatMode = this.getRepeatMode();
                                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to
                                    // OFF.
                                    switch (repeatMode) {
                                        case OFF:
                                            this.setRepeatMode(RepeatMode.ONE_TRACK, this
                                                    .getString(R.string.repeating_current_song));
                                            break;
                                        case ONE_TRACK:
                                            this.setRepeatMode(RepeatMode.ALL_TRACKS, this
                                                    .getString(R.string.repeating_all_songs));
                                            break;
                                        case ALL_TRACKS:
                                            this.setRepeatMode(RepeatMode.OFF, this
                                                    .getString(R.string.repeat_is_off));
                                    }
                                }

                                return;
                            }

                            // When this list is playing, next goes to the service; otherwise only
                            // the selection moves and the rows redraw.
                            if (this.isPlayingThisPlaylist()) {
                                this.startService(new Intent(this.audioService.getNextAction(),
                                        null, this,
                                        this.audioService.getClass()));
                                return;
                            }

                            if (this.playlist != null) {
                                this.playlist.advance(AdvanceReason.MANUAL);
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }

                                return;
                            }

                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            return;
                        }

                        // Prev follows the same split as next.
                        if (this.isPlayingThisPlaylist()) {
                            this.startService(
                                    new Intent(this.audioService.getPrevAction(), null, this,
                                            this.audioService.getClass()));
                            return;
                        }

                        if (this.playlist != null) {
                            this.playlist.previous();
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }

                            return;
                        }

                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Stop and pause are sent to the service without checking which list it holds.
                    if (this.audioService != null) {
                        this.startService(
                                new Intent(this.audioService.getStopAction(), null, this,
                                        this.audioService.getClass()));
                        return;
                    }

                    return;
                }

                if (this.audioService != null) {
                    this.startService(
                            new Intent(this.audioService.getPauseAction(), null, this,
                                    this.audioService.getClass()));
                    return;
                }

                return;
            }

            // Play hands this list to the service and plays its selected index, or 0 without a
            // list; nothing happens before the service connects.
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
                Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                int trackIndex = 0;

                if (this.playlist != null) {
                    trackIndex = this.playlist.currentIndex();
                }

                playIntent.putExtra("com.selririx.ringtonesmobilelegends.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.selririx.ringtonesmobilelegends.extra.PLAYER_TYPE", 0);
                this.startService(playIntent);
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
            }
        }
    }

    /**
     * Handles the context menu: the item id is the track position set by onCreateContextMenu and
     * the group picks the action. -1 goes to the superclass, and a handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {
            case 1:
                if (this.allowRingtone) {
                    // Sound requests go through requestWriteSettingsPermission first when write
                    // settings is not allowed, which later resumes them through onActivityResult.
                    int requestCode = 1;
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(requestCode, position);
                    } else {
                        this.requestWriteSettingsPermission(requestCode, position);
                    }
                }
                break;
            case 2:
                if (this.allowNotification) {
                    int requestCode = 2;
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(requestCode, position);
                    } else {
                        this.requestWriteSettingsPermission(requestCode, position);
                    }
                }
                break;
            case 3:
                if (this.allowAlarm) {
                    int requestCode = 3;
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(requestCode, position);
                    } else {
                        this.requestWriteSettingsPermission(requestCode, position);
                    }
                }
                break;
            case 4:
                if (this.allowShare) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem trackItem = this.playlist.getItem(position);
                        if (trackItem != null) {
                            String text = formatTrackTitle(trackItem);
                            // An empty share text falls back to listening_to with the app name.
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, AppColors.getAppName(this, this.appSourceId))
                                    : text;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(position);
                    if (trackItem != null) {
                        trackItem.source.isLive();
                        this.pendingItem = trackItem;
                        // Dialog 3 is the progress dialog; onPrepareDialog starts the fetch for
                        // pendingItem.
                        this.showDialog(3);
                    }
                }
                break;
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                        // PendingIntent matching ignores extras, so a fresh request code from
                        // IdGenerator keeps each autoplay intent apart from earlier ones.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        // The play intent carries the track, the playlist id, the manager prefix,
                        // the optional title and a pending intent for reloading the saved list; it
                        // is wrapped and handed to the download as its autoplay intent.
                        Intent playIntent = new Intent("com.selririx.ringtonesmobilelegends.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.selririx.ringtonesmobilelegends.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.selririx.ringtonesmobilelegends.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.selririx.ringtonesmobilelegends.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.selririx.ringtonesmobilelegends.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio456072_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.selririx.ringtonesmobilelegends.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio456072_PlaylistManager.createLoadIntent(this,
                                "Audio456072_playlist.json");
                        playIntent.putExtra("com.selririx.ringtonesmobilelegends.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service gets a direct call; otherwise a DOWNLOAD
                            // intent starts it with the same autoplay intent.
                            if (this.cacheService != null) {
                                this.cacheService.download(audioItem.url, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.selririx.ringtonesmobilelegends.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.selririx.ringtonesmobilelegends.extra.FROM_URI",
                                        audioItem.url);
                                downloadIntent.putExtra("com.selririx.ringtonesmobilelegends.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.selririx.ringtonesmobilelegends.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                this.startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            this.getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download without autoplay, with the same bound-or-intent split.
            case 12:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                        if (this.cacheService != null) {
                            this.cacheService.downloadFile(audioItem.url);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.selririx.ringtonesmobilelegends.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.selririx.ringtonesmobilelegends.extra.FROM_URI",
                                    audioItem.url);
                            downloadIntent.putExtra("com.selririx.ringtonesmobilelegends.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service.
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        this.cacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            // Both groups play the track.
            case 14:
            case 15:
                this.playTrackAt(position);
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                break;
            case 16:
                if (this.audioService != null && this.playlist != null) {
                    boolean isCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    // Pause and stop act only when the service holds this playlist and isCurrentIndex
                    // accepts the position.
                    boolean canPlayThisTrack = isCurrentPlaylist && this.playlist.isCurrentIndex(position);
                    if (canPlayThisTrack) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);
                        Intent intent = new Intent(this.audioService.getPauseAction(), null, this,
                                this.audioService.getClass());
                        this.startService(intent);
                    }
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null) {
                    boolean isCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    boolean canPlayThisTrack = isCurrentPlaylist && this.playlist.isCurrentIndex(position);
                    if (canPlayThisTrack) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);
                        Intent intent = new Intent(this.audioService.getStopAction(), null, this,
                                this.audioService.getClass());
                        this.startService(intent);
                    }
                }
                break;
            // Rewind: the playing track seeks to zero; with a bound cache its saved progress is
            // set to zero whether or not it plays.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean isCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    boolean canPlay = isCurrentPlaylist && this.playlist.isCurrentIndex(position);
                    boolean updateAdapter = false;
                    if (canPlay) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            String url = this.playlist.urlAt(position);
                            this.cacheService.setProgress(url, 0);
                        }
                        updateAdapter = true;
                    } else if (this.cacheService != null) {
                        String url = this.playlist.urlAt(position);
                        this.cacheService.setProgress(url, 0);
                        updateAdapter = true;
                    }

                    if (updateAdapter) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file, directly or through a DELETE intent.
            case 19:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteCachedFile(audioItem.url);
                        } else {
                            Intent deleteIntent = new Intent(
                                    "com.selririx.ringtonesmobilelegends.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.selririx.ringtonesmobilelegends.extra.FROM_URI",
                                    audioItem.url);
                            this.startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio456072_activity_title);
        // The music controls are inflated from a stub; if inflation yields nothing the stub is
        // hidden.
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated layout keeps its own root id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton view = (ImageButton) this.findViewById(R.id.prev);
        if (view != null) {
            view.setOnClickListener(this);
        }

        view = (ImageButton) this.findViewById(R.id.next);
        if (view != null) {
            view.setOnClickListener(this);
        }

        view = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setOnClickListener(this);
        }

        view = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setOnClickListener(this);
        }

        // recyclerView is used unchecked later, so the layout must contain it.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appSourceId == -1) {
            this.appSourceId = AppColors.getDefaultSourceId(this);
        }

        boolean pendingTrackInfo = false;

        // Restores the dialog, title and refresh state saved by onSaveInstanceState, under the
        // same keys.
        if (bundle != null) {
            boolean isShowingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = isShowingTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = bundle.getParcelable("GettingTrackInfo");
            // A restored pending fetch makes the playlist load below ignore the saved file's age.
            pendingTrackInfo = this.pendingItem != null;
            this.trackTitle = bundle.getString("TrackInfoTitle");
            this.trackAlbum = bundle.getString("TrackInfoAlbum");
            this.trackArtist = bundle.getString("TrackInfoArtist");
            this.trackYear = bundle.getString("TrackInfoYear");
            this.trackShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // -1 means no autoplay.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;
        // When the manager is not already loading, an expandable list is loaded from the saved
        // file, and any other list is built from the arrays at once.
        if (!Audio456072_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio456072_track_types,
                    R.array.Audio456072_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Maximum age: 0 when track info is being restored, else 86400000 ms, that is 24
                // hours.
                long maxAge = pendingTrackInfo || this.showingTrackInfo ? 0L : 86400000L;
                this.startPlaylistLoad(maxAge);
            } else {
                PlaylistExpander keyedBuilder = new PlaylistExpander(this);
                keyedBuilder.id = "Audio456072/playlist_882967_495624_456072";
                PlaylistExpander builder = keyedBuilder.withResources(this, R.array.Audio456072_track_files,
                        R.array.Audio456072_track_titles,
                        R.array.Audio456072_track_descriptions,
                        R.array.Audio456072_track_types);
                builder.source = PlaylistSource.AUTOMATIC;
                builder.shuffleMode = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                builder.ownerName = this.getClass().getName();

                this.playlist = builder.build();
                this.refreshAdapter();
            }
        } else {
            // A load is already running, for example after recreation, so this screen waits for
            // its broadcast; expandability is recomputed only without a bundle, since a bundle
            // restored it.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio456072_track_types,
                    R.array.Audio456072_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if (Audio456072_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // The hardware volume keys change media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadInto(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // Theme colors first; onToolbarSwatchReady may replace them later.
        this.applyToolbarColors(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 a spinner while info loads; both clear their state
     * when dismissed.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).
                        inflate(R.layout.audio_track_info, null);
                return (new AlertDialog.Builder(this)).
                        setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                Audio456072.this.showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio456072.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(this.getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface cancelledDialog) {
                        // Cancelling acts only while a task runs; the dialog is then discarded.
                        if (Audio456072.this.currentTask != null) {
                            Audio456072.this.currentTask.cancel(true);
                            Audio456072.this.currentTask = null;
                            Audio456072.this.pendingItem = null;
                            Audio456072.this.removeDialog(3);
                        }
                    }
                });
                return dialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the menu; refresh is kept only when needRefreshAction is set, and a refresh
     * requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.allowShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadInto(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (this.currentTask != null) {
            this.currentTask.cancel(true);
            this.currentTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isItemHandled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Refresh saves the scroll state and rebuilds the list from resources.
            case R.id.refresh:
                this.savePlaylistState();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    isItemHandled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.OFF, null);
                } else {
                    isItemHandled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    isItemHandled = false;
                }
                break;
            // Share text: the service's now-playing text and url when it has a track, else the
            // selected item via formatTrackTitle, else the app name.
            case R.id.share:
                String text = "";
                if (this.audioService == null || !this.audioService.hasTrack()) {
                    if (this.playlist != null && this.playlist.currentIndex() != -1) {
                        AudioItem currentItem = this.playlist.getCurrentItem();
                        text = this.formatTrackTitle(currentItem);
                    }
                } else {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, title);
                    }
                    AudioItem playingItem = this.audioService.getCurrentItem();
                    if (playingItem != null && playingItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + playingItem.url;
                    }
                }
                if (text.length() == 0) {
                    text = this.getString(R.string.listening_to,
                            AppColors.getAppName(this, this.appSourceId));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(intent);
                break;
            case R.id.shuffle_mode_off:
                this.setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
                isItemHandled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setPlaylistMode(ShuffleMode.SHUFFLE, null);
                isItemHandled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass()));
                }
                break;
            default:
                isItemHandled = false;
                break;
        }
        // Unhandled items fall through to the superclass.
        return isItemHandled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves scroll and playback state on each pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaylistState();
        this.retainingInstance = false;
    }

    /**
     * Fills the dialogs before display: for 2, each text section shows when its value is non-empty
     * and hides with its heading and line otherwise; for 3, it starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                String text;
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (this.trackTitle != null && this.trackTitle.length() > 0) {
                        text = this.trackTitle;
                    } else {
                        text = this.getString(R.string.track_has_no_title);
                    }
                    textView.setText(text);
                }
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackArtist != null && this.trackArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackAlbum != null && this.trackAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackYear != null && this.trackYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackDescription != null && this.trackDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    // Posted so the scroll applies after the text has laid out.
                                    scrollView.scrollTo(0, Audio456072.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            AudioItem item = this.pendingItem;
            if (item != null) {
                // Live streams query the server, unless the url matches lastBadHtml, in which case
                // the item shows without metadata.
                if (item.source.isLive()) {
                    if (!this.isNewBadHtml(item.url)) {
                        this.showTrackInfo(item, ResultItem.empty());
                        return;
                    }

                    this.pendingItem = item;
                    Audio456072_TrackInfoItemListener task = new Audio456072_TrackInfoItemListener(this, item);
                    ShoutcastInfoTask metadataTask = new ShoutcastInfoTask(task);
                    this.currentTask = metadataTask;
                    metadataTask.execute(new String[]{item.url});
                } else {
                    this.pendingItem = item;
                    Audio456072_TrackInfoResultCallback taskHandler = new Audio456072_TrackInfoResultCallback(this, item);
                    // Assets are read through a file descriptor; other items go to PathInfoTask by
                    // url.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(taskHandler);
                        this.currentTask = task;

                        try {
                            String assetPath = item.url;
                            // Asset paths are taken relative to the playlist folder when one is
                            // set; a list still loading after a restore has none yet.
                            if (this.playlist != null && this.playlist.folder != null && !"".equals(this.playlist.folder)) {
                                assetPath = this.playlist.folder + "/" + assetPath;
                            }

                            AssetFileDescriptor afd = this.getAssets().openFd(assetPath);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            this.currentTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Audio456072_TrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        PathInfoTask task = new PathInfoTask(taskHandler);
                        this.currentTask = task;
                        task.execute(new String[]{item.url});
                    }
                }
            } else {
                // With no pending item, an error toast runnable is posted.
                if (this.handler != null) {
                    this.handler.post(new Audio456072_ErrorToastRunnable(this));
                }
            }
        }
    }

    /**
     * Checks the radio entries for the stored modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                boolean isSequential = this.getShuffleMode() == ShuffleMode.SEQUENTIAL;
                int shuffleMode = R.id.shuffle_mode_on;
                if (isSequential) {
                    shuffleMode = R.id.shuffle_mode_off;
                }

                MenuItem modeMenuItem = shuffleMenu.findItem(shuffleMode);
                if (modeMenuItem != null) {
                    modeMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                RepeatMode repeatMode = this.getRepeatMode();
                int modeId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem repeatModeItem = repeatMenu.findItem(modeId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage request: codes 1 to 3 map to the three types when granted, a denial does
     * nothing, and other codes go to the superclass. Pending state is cleared either way.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int ringtoneType = -1;
        boolean handled = true;
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                }
                break;
            default:
                handled = false;
                break;
        }

        if (ringtoneType != -1) {
            this.setRingtoneOrSound(this.pendingTrackIndex, ringtoneType);
        } else if (!handled) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Returning to an expandable list checks the manager's saved status: EXPANDED rebuilds from
     * resources, SAVED reloads the file with a one-day limit, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio456072_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    this.startPlaylistLoad(86400000L);
                }
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.selririx.ringtonesmobilelegends.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.selririx.ringtonesmobilelegends.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Saves the dialog, title and refresh state under the keys onCreate reads; the dialog's scroll
     * is taken from the live view.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        // The key must match the one onCreate reads.
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                int scrollY = scrollView.getScrollY();
                this.trackInfoScrollY = scrollY;
                bundle.putInt("TrackInfoScrollY", scrollY);
            }
        }

        bundle.putString("TrackInfoTitle", this.trackTitle);
        bundle.putString("TrackInfoAlbum", this.trackAlbum);
        bundle.putString("TrackInfoArtist", this.trackArtist);
        bundle.putString("TrackInfoYear", this.trackYear);
        bundle.putString("TrackInfoShoutcast", this.trackShoutcast);
        bundle.putString("TrackInfoDescription", this.trackDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio and cache services, registers the three local receivers and syncs the
     * controls.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested blocks a second bind while the first is still in flight; onStop clears
        // both flags after unbinding.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            // The bind intent names START with player type 0; bindService does not deliver this
            // action to onStartCommand.
            Intent intent = new Intent("com.selririx.ringtonesmobilelegends.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.selririx.ringtonesmobilelegends.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
        }

        // LocalBroadcastManager delivers only broadcasts from this process; each receiver is
        // registered once and dropped in onStop.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selririx.ringtonesmobilelegends.broadcast.STATE_CHANGED");
            filter.addAction("com.selririx.ringtonesmobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.selririx.ringtonesmobilelegends.broadcast.POSITION_CHANGED");
            filter.addAction("com.selririx.ringtonesmobilelegends.broadcast.TRACK_CHANGED");
            filter.addAction("com.selririx.ringtonesmobilelegends.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.selririx.ringtonesmobilelegends.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.selririx.ringtonesmobilelegends.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.selririx.ringtonesmobilelegends.Audio456072.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.selririx.ringtonesmobilelegends.Audio456072.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.selririx.ringtonesmobilelegends.Audio456072.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.selririx.ringtonesmobilelegends.Audio456072.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.selririx.ringtonesmobilelegends.Audio456072.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // Without a service yet this shows the no_track state until onServiceConnected refreshes
        // again.
        this.refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved unless the manager is already saving or expanding.
        if (this.playlistExpandable && !Audio456072_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        // The cache pass is cancelled so it does not run on after the cache service is unbound.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // A bind still pending is unbound too. The blinking stops; onServiceConnected starts it
        // again.
        this.stopBlink();
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again.
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * A swatch color other than -1 paints the controls background; the inverse color tints the
     * controls, with -1 falling back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int inverseColor) {
        if (color != -1) {
            this.toolbarColor = color;
            LinearLayout controlsView = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarColors(inverseColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }
}
