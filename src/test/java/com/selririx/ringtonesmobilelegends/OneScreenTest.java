/*
 * Runs user flows on the Audio456075 screen, opened from the launcher through Host, and checks the
 * AudioService instance that Host created to answer the app's binds. The click helper idles the
 * main thread and runs the started services, so assertions read the service after a click's work
 * is done.
 */
package com.selririx.ringtonesmobilelegends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashSet;
import java.util.Set;

/** Flows that a user tries on one screen, Audio456075, opened from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class OneScreenTest {
    private final Host host = new Host();
    private Activity screen;
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        screen = host.open(host.launch(), "Audio456075");
        // host.service returns the instance Host bound at construction, so this is the service the
        // screen talks to.
        service = host.service(AudioService.class);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.idle();
        host.runServices();
    }

    private String row(int position) {
        return ((TextView) host.row(screen, position).findViewById(R.id.row_title)).getText().toString();
    }

    private String playing() {
        return service.getPlaylist().getCurrentItem().title;
    }

    @Test
    public void withShuffleATappedRowPlaysAndNextGoesThroughTheRestOnce() {
        // Titles captured before shuffle is turned on, to show later that shuffling leaves the
        // shown order alone.
        String[] shown = {row(0), row(1), row(2)};
        click(R.id.indicator_shuffle);
        host.tapRow(screen, 0);
        assertEquals(shown[0], playing());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        Set<String> played = new HashSet<>();
        played.add(playing());
        // Starts at -1 so the loop runs at least once, and stops when a next leaves the index
        // where it was. Each step must either stay put or reach a title not yet played, so no
        // track repeats before the end.
        for (int index = -1; index != service.getPlaylist().currentIndex(); ) {
            index = service.getPlaylist().currentIndex();
            click(R.id.next);
            assertTrue(index == service.getPlaylist().currentIndex() || played.add(playing()));
        }
        assertEquals(shown[0], row(0));
        // With shuffle off, next from row 0 must land on row 1's title.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        host.tapRow(screen, 0);
        click(R.id.next);
        assertEquals(shown[1], playing());
        assertEquals(shown[1], row(1));
    }

    @Test
    public void trackInfoAskedForASecondTrackShowsThatTrack() {
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        host.pickFromContextMenu(screen, 0, 6);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(adapter.getItem(0).title, ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        // The positive button dismisses the first dialog before the second pick.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        host.pickFromContextMenu(screen, 1, 6);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(adapter.getItem(1).title, ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals(adapter.getItem(1).description, ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
    }
}
