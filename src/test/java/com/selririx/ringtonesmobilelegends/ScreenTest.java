package com.selririx.ringtonesmobilelegends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collection;

/** Each of the six screens, opened from the launcher as a tap does. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {{"Audio456069", 3}, {"Audio456072", 3}, {"Audio456074", 5},
                {"Audio456075", 3}, {"Audio456076", 5}, {"Audio456077", 3}});
    }

    private final String name;
    private final int tracks;
    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private Activity screen;
    private AudioService service;

    public ScreenTest(String name, int tracks) {
        this.name = name;
        this.tracks = tracks;
    }

    @Before
    public void setUp() throws Exception {
        screen = host.open(host.launch(), name);
        service = host.service(AudioService.class);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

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

    private String title(int position) {
        return service.getPlaylist().getItem(position).title;
    }

    @Test
    public void opensWithItsTitleAndTracks() {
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
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        seekBar.setProgress(700);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 700, true);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        host.idle();
        assertTrue(service.getPosition() >= 700);
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        menu(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theAutoPlayTrackExtraPlaysThatTrack() throws Exception {
        Intent intent = new Intent().setClassName(app, getClass().getPackage().getName() + "." + name).putExtra("AutoPlayTrack", 2);
        host.start(intent);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(2, service.getPlaylist().currentIndex());
    }
}
