/*
 * Runs every test once for each of six screen activities, each paired with the number of rows it
 * should list. Before each test, the Host helper launches the app, opens the named screen as a tap
 * would, and returns the AudioService the tests inspect. Tests then act through views, options
 * menu items and row context menus. After each action, click and menu let the main looper idle and
 * run the started services, so the service has handled the command before the asserts. The checks
 * cover service state, shown texts, toasts, stored preferences, shared text, the track info dialog
 * and the media row written when a track becomes a system sound.
 */
package com.selririx.ringtonesmobilelegends;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.app.Application;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/** Each of the six screens, opened from the launcher as a tap does. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {
    /**
     * The "{0}" pattern names each run after its screen; each row gives the screen's class simple
     * name and its expected track count.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {{"Audio456069", 3}, {"Audio456072", 3}, {"Audio456074", 5},
                {"Audio456075", 3}, {"Audio456076", 5}, {"Audio456077", 3}});
    }

    private final String name;
    private final int tracks;
    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    /**
     * Reassigned by recreate in one test, so helpers always read views from the current activity
     * instance.
     */
    private Activity screen;
    private AudioService service;

    public ScreenTest(String name, int tracks) {
        this.name = name;
        this.tracks = tracks;
    }

    @Before
    public void setUp() throws Exception {
        // The screen is opened first, and the service is fetched from the Host afterwards.
        screen = host.open(host.launch(), name);
        service = host.service(AudioService.class);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * A click usually only posts work or starts the service with an intent; idling and then
     * running services lets both finish before the caller asserts.
     */
    private void click(int id) {
        screen.findViewById(id).performClick();
        host.idle();
        host.runServices();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        host.idle();
        host.runServices();
    }

    /**
     * Reads titles from the service's playlist, so view texts are checked against the data the
     * service plays and not against the adapter.
     */
    private String title(int position) {
        return service.getPlaylist().getItem(position).title;
    }

    @Test
    public void opensWithItsTitleAndTracks() {
        // The expected title is looked up by resource name, the screen name plus
        // "_activity_title", so each screen needs such a string resource.
        assertEquals(app.getString(app.getResources().getIdentifier(name + "_activity_title", "string", app.getPackageName())),
                ((AppCompatActivity) screen).getSupportActionBar().getTitle());
        assertEquals(tracks, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void tappingARowPlaysItAndTheScreenFollows() {
        host.tapRow(screen, 1);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(1, service.getPlaylist().currentIndex());
        assertEquals(title(1), text(R.id.track_title));
        assertEquals("0:01", text(R.id.time_total));
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Only the playing row shows a state icon; row 0's image has no drawable while row 1
        // plays.
        assertNotNull(((ImageView) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.row_state)).getDrawable());
        assertNull(((ImageView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.row_state)).getDrawable());
    }

    @Test
    public void theControlsPauseResumeMoveSeekAndStop() {
        host.tapRow(screen, 0);
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        click(R.id.next);
        assertEquals(1, service.getPlaylist().currentIndex());
        assertEquals(title(1), text(R.id.track_title));
        click(R.id.prev);
        assertEquals(0, service.getPlaylist().currentIndex());
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The first stop-touch comes before any progress change and must not disturb playback.
        // Then progress is set to 700 and reported as user-made, and the second stop-touch applies
        // the seek.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        seekBar.setProgress(700);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 700, true);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        // Idles so the seek reaches the service; the >= check treats bar progress and service
        // position as the same unit.
        host.idle();
        assertTrue(service.getPosition() >= 700);
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        // Once playback is stopped there is no current track, so going to it only shows the
        // no_current_track toast.
        menu(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shuffleAndRepeatFollowTheIndicatorsAndTheMenuAndAreStored() {
        host.tapRow(screen, 0);
        // The modes are stored in the private preferences file named after the AudioActivity class
        // (mode 0), as enum constant names.
        SharedPreferences prefs = app.getSharedPreferences("com.selririx.ringtonesmobilelegends.AudioActivity", 0);
        // Each tap on the repeat indicator steps OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
        // with a toast naming the new mode.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        // The menu sets a mode directly rather than stepping, and the choice is stored under
        // REPEAT_MODE as "ALL_TRACKS".
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", ""));
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // The shuffle mode is stored under PLAYLIST_MODE and is overwritten by the later menu
        // choice.
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", ""));
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", ""));
    }

    @Test
    public void shareSendsWhatIsListenedTo() {
        host.tapRow(screen, 0);
        menu(R.id.share);
        assertEquals(app.getString(R.string.listening_to, title(0)), host.sharedText(screen));
        // Context menu item 4 on row 2 shares that row, so the shared text switches from the
        // playing track to row 2's title.
        host.pickFromContextMenu(screen, 2, 4);
        assertEquals(app.getString(R.string.listening_to, title(2)), host.sharedText(screen));
    }

    @Test
    public void trackInfoShowsABundledTracksTagsAndDescription() throws Exception {
        AudioItem item = ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(1);
        // The shadow retriever only answers for a data source equal to the one registered, so the
        // key is built from the asset's descriptor, start offset and length. The screen must open
        // the track the same way for these tags to appear.
        AssetFileDescriptor asset = app.getAssets().openFd(name + "/" + item.url);
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, item.title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Selririx");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        // Context menu item 6 on row 1 opens the info dialog, which shows the registered tags, the
        // item's description and hides the shoutcast line for a bundled track.
        host.pickFromContextMenu(screen, 1, 6);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(item.title, ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Selririx", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Tones", ((TextView) dialog.findViewById(R.id.album_text)).getText().toString());
        assertEquals("2026", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
        assertEquals(item.description, ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    /** The screen's own type for the sound tests: ringtone, notification or alarm in turn. */
    private int type() {
        // The screen's position in screens() modulo 3, plus 1, so values run 1, 2, 3, 1, 2, 3;
        // Audio456075 at position 3 gives 3 % 3 + 1 = 1. The value is both the context menu item
        // and the index into the sound-type tables below.
        return screens().stream().map(p -> p[0]).collect(Collectors.toList()).indexOf(name) % 3 + 1;
    }

    private void writeSettings(int mode) {
        // Sets the write-settings app op for this app's own uid and package. The test first sets
        // it to errored so the screen must ask, then allows it before the settings result returns.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(),
                app.getPackageName(), mode);
    }

    @Test
    public void aTrackBecomesTheSoundAfterTheSettingsAndStoragePermissions() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        // Collects broadcasts whose actions start with the given prefix and end in RINGTONE_SET or
        // ERROR, so the first result shows how the service finished.
        List<Intent> results = host.record("com.selririx.ringtonesmobilelegends.SetRingtoneService.", "RINGTONE_SET", "ERROR");
        writeSettings(AppOpsManager.MODE_ERRORED);
        host.pickFromContextMenu(screen, 2, type());
        // First the app asks to change system settings, and the user allows it there.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        // The dialog's positive button must start the system's manage-write-settings screen for a
        // result.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The op is allowed before the result is delivered, so the screen's recheck passes and it
        // goes on to ask for storage.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // Then it asks for storage, which the user grants.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        host.idle();
        // The granted permission starts the setting service, and only runServices makes it run.
        host.runServices();
        // The failure message is the ERROR extra, so a failed run reports the service's own
        // message.
        assertEquals(results.get(0).getStringExtra("com.selririx.ringtonesmobilelegends.extra.ERROR_MESSAGE"),
                "com.selririx.ringtonesmobilelegends.SetRingtoneService.RINGTONE_SET", results.get(0).getAction());
        // The default sound of that type is now the track's copy.
        AudioItem item = ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(2);
        // Slot 0 is filler because type() runs from 1 to 3; for type 3 this picks TYPE_ALARM.
        int ringtoneType = new int[] {0, RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}[type()];
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, ringtoneType);
        try (InputStream copy = app.getContentResolver().openInputStream(uri);
             InputStream original = app.getAssets().open(name + "/" + item.url)) {
            // The default sound must be a byte-for-byte copy of the bundled asset.
            assertArrayEquals(readAll(original), readAll(copy));
        }
        String flag = new String[] {"", MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM}[type()];
        // The stored row must carry a 1 in the flag column for its type and a relative path under
        // the matching standard sounds directory.
        try (Cursor row = app.getContentResolver().query(uri, new String[] {flag, MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(1, row.getInt(0));
            assertTrue(row.getString(1).startsWith(new String[] {"", Environment.DIRECTORY_RINGTONES,
                    Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS}[type()]));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reads until read returns -1 at the end of the stream; a zero-byte read would also end
        // the loop.
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    @Test
    public void aDeniedPermissionOrUnmountedStorageSetsNothing() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Item 2 on row 0 needs storage; a denied result must start no service.
        host.pickFromContextMenu(screen, 0, 2);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        host.idle();
        assertNull(shadowOf(app).peekNextStartedService());

        // With the permission granted but storage removed, item 3 (alarm) only toasts that there
        // is no external storage, naming the alarm sound, and still starts nothing.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        host.pickFromContextMenu(screen, 0, 3);
        assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void aRecreatedScreenKeepsThePlayingTrackAndItsModes() {
        host.tapRow(screen, 1);
        click(R.id.indicator_repeat);
        // recreate returns the new activity instance; the service outlives it, so playback, repeat
        // mode and the shown track carry over.
        screen = host.recreate();
        assertEquals(title(1), text(R.id.track_title));
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(tracks, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        // The recreated screen's controls must still reach the same service.
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
    }

    @Test
    public void theAutoPlayTrackExtraPlaysThatTrack() throws Exception {
        // Starts the screen directly by class name with an AutoPlayTrack extra of 2, without the
        // launcher; the screen must start playing that row on its own.
        Intent intent = new Intent().setClassName(app, getClass().getPackage().getName() + "." + name).putExtra("AutoPlayTrack", 2);
        host.start(intent);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(2, service.getPlaylist().currentIndex());
    }
}
