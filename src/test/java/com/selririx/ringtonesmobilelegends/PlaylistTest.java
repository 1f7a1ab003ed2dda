/*
 * Checks Playlist against the app's real resource arrays under Robolectric: folder entries
 * expanding into asset files, a save-and-load round trip through PlaylistLoader, and how advance
 * and previous move through sequential and shuffled orders under the repeat modes. Tests set the
 * current index and modes on the list before calling shuffle, advance or previous.
 */
package com.selririx.ringtonesmobilelegends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The id is set before withResources and build; the tests expect the text before its slash to
     * come back as the list's folder, so the Audio456074 id gives folder "Audio456074".
     */
    private Playlist build(String id, int files, int titles, int descriptions, int types) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.id = id;
        return expander.withResources(app, files, titles, descriptions, types).build();
    }

    @Test
    public void aFolderEntryBecomesTheAudioFilesOfThatAssetsFolder() {
        // The expansion test needs the Audio456074 arrays to hold an expandable entry and the
        // Audio456069 arrays to hold none.
        assertTrue(Playlist.isExpandable(app, R.array.Audio456074_track_types, R.array.Audio456074_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio456069_track_types, R.array.Audio456069_track_files));
        Playlist list = build("Audio456074/playlist_882967_495624_456074", R.array.Audio456074_track_files,
                R.array.Audio456074_track_titles, R.array.Audio456074_track_descriptions, R.array.Audio456074_track_types);
        assertEquals("Audio456074", list.folder);
        assertEquals(5, list.size());
        assertEquals("skill_ready.ogg", list.getItem(0).url);
        // Files from a subfolder keep their path relative to the list's folder, so items 3 and 4
        // carry the "more/" prefix.
        assertEquals("more/shield.ogg", list.getItem(3).url);
        assertEquals("more/spark.ogg", list.getItem(4).url);
        assertTrue(list.getItem(4).isAsset());
    }

    @Test
    public void aSavedListLoadsBackInTheOrderShownWithItsTrackAndModes() throws Exception {
        Playlist list = build("Audio456076/playlist_882967_495624_456076", R.array.Audio456076_track_files,
                R.array.Audio456076_track_titles, R.array.Audio456076_track_descriptions, R.array.Audio456076_track_types);
        // Setting a non-zero index and non-default modes before shuffle means the saved file has a
        // shuffled order and state that the loaded list must reproduce.
        list.setCurrentIndex(2);
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffle();
        new Playlist.PlaylistLoader(list).write(app, "saved.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(app, "saved.json");
        Playlist loaded = loader.read(app);
        List<String> order = new ArrayList<>();
        List<String> loadedOrder = new ArrayList<>();
        // Comparing urlAt position by position passes only if loading keeps the saved shuffled
        // order rather than the plain resource order.
        for (int i = 0; i < list.size(); i++) {
            order.add(list.urlAt(i));
            loadedOrder.add(loaded.urlAt(i));
        }
        assertEquals(order, loadedOrder);
        assertEquals(list.currentIndex(), loaded.currentIndex());
        assertEquals(list.getCurrentItem().url, loaded.getCurrentItem().url);
        assertEquals("Audio456076", loaded.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertTrue(loaded.isSamePlaylist(list));
    }

    @Test
    public void shuffledNextPlaysEveryOtherTrackOnceFromTheCurrentAndWrapsOnlyWhenAllRepeat() {
        Playlist list = build("Audio456074/playlist_882967_495624_456074", R.array.Audio456074_track_files,
                R.array.Audio456074_track_titles, R.array.Audio456074_track_descriptions, R.array.Audio456074_track_types);
        list.setCurrentIndex(3);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffling must leave the current track in place: index 3 still holds more/shield.ogg.
        list.shuffle();
        assertEquals(3, list.currentIndex());
        assertEquals("more/shield.ogg", list.urlAt(3));
        // previous fails right after shuffling, so the current track heads the shuffled play order
        // even though its list index stays 3.
        assertFalse(list.previous());
        Set<Integer> played = new HashSet<>(Collections.singleton(3));
        // Without ALL_TRACKS, advance returns false after the last track of the shuffled order,
        // and each index it reaches must be new to the set.
        while (list.advance(Playlist.AdvanceReason.MANUAL)) {
            assertTrue(played.add(list.currentIndex()));
        }
        assertEquals(5, played.size());
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Under ALL_TRACKS the order wraps to its head, the track that was current at shuffle
        // time.
        assertTrue(list.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(3, list.currentIndex());
    }

    @Test
    public void advanceAndPreviousWrapOnlyWhenAllTracksRepeat() {
        Playlist list = build("Audio456069/playlist_882967_495624_456069", R.array.Audio456069_track_files,
                R.array.Audio456069_track_titles, R.array.Audio456069_track_descriptions, R.array.Audio456069_track_types);
        // This list has three tracks, so index 2 is the last; advance fails there and keeps the
        // index.
        list.setCurrentIndex(2);
        assertFalse(list.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, list.currentIndex());
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(list.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, list.currentIndex());
        assertTrue(list.previous());
        assertEquals(2, list.currentIndex());
        list.repeatMode = Playlist.RepeatMode.OFF;
        list.setCurrentIndex(0);
        assertFalse(list.previous());
        // Index 3 is past the end, and getItem returns null for it instead of throwing.
        assertEquals(null, list.getItem(3));
    }
}
