/*
 * Exercises a playlist built from Audio227244's five-entry arrays: shuffle order, the three repeat
 * modes at either end, the comparison methods, out-of-range lookups and an item's round trip
 * through a Parcel.
 */
package com.E.L.I.lab.dev3939.andapps070;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

/**
 * The rules of a playlist built from Audio227244's arrays (five entries, as listed).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Builds a fresh playlist on each call, so a test can change one playlist without touching
     * another; calls differ only in id, shuffle mode and repeat mode.
     */
    private static Playlist playlist(String id, Playlist.ShuffleMode shuffleMode, Playlist.RepeatMode repeatMode) {
        Context context = RuntimeEnvironment.getApplication();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context).withResources(context,
                R.array.Audio227244_track_files, R.array.Audio227244_track_titles,
                R.array.Audio227244_track_descriptions, R.array.Audio227244_track_types);
        builder.playlistId = id;
        builder.shuffleMode = shuffleMode;
        builder.repeatMode = repeatMode;
        return builder.build();
    }

    @Test
    public void shufflePlaysEveryItemOnce() {
        Playlist playlist = playlist("a", Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF);
        Set<Integer> played = new HashSet<Integer>();
        // Advances from the newly built state until advance returns false. HashSet.add returns
        // false on a repeat, so any index played twice fails the test.
        while (playlist.advance(Playlist.AdvanceMode.MANUAL)) {
            assertTrue(played.add(playlist.getCurrentIndex()));
        }
        // Five distinct indices means every entry of the five-entry list was reached.
        assertEquals(5, played.size());
    }

    @Test
    public void repeatModesAtTheEndAndPreviousAtTheStart() {
        Playlist playlist = playlist("a", Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ONE_TRACK);
        // Index 4 is the last entry, where automatic advance shows each repeat mode: ONE_TRACK
        // stays on 4, OFF refuses and stays on 4, and ALL_TRACKS wraps to 0.
        playlist.setCurrentIndex(4);
        assertTrue(playlist.advance(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(4, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        assertFalse(playlist.advance(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(4, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.advance(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());

        // With ALL_TRACKS still set, previous from 0 wraps to 4; with OFF it stays at 0.
        playlist.previous();
        assertEquals(4, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void comparisons() {
        Playlist playlist = playlist("a", Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        Playlist other = playlist("b", Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF);
        Playlist same = playlist("a", Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        assertFalse(playlist.isSamePlaylist(null));
        // A different id and shuffle mode with the same entries still counts as the same content,
        // but not as equal.
        assertTrue(playlist.isSameContent(other));
        assertFalse(playlist.isEqualTo(other));
        assertTrue(playlist.isEqualTo(same));
        same.getItem(1).uri = "http://localhost:8765/other.wav";
        // Called after changing an item and before the comparisons that follow.
        Playlist.prepareCompare();
        // Changing one item's uri leaves it the same playlist, but no longer an equal one.
        assertTrue(playlist.isSamePlaylist(same));
        assertFalse(playlist.isEqualTo(same));
    }

    @Test
    public void badIndexGivesNoItemAndItemSurvivesParcel() {
        Playlist playlist = playlist("a", Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        // Both -1 and 5, one past the last index, give null instead of throwing.
        assertNull(playlist.getItem(-1));
        assertNull(playlist.getItem(5));

        AudioItem item = playlist.getItem(2);
        item.artist = "Artist";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinding to position 0 lets createFromParcel read from where writeToParcel began.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertTrue(copy.isSameTrack(item));
        assertEquals(item.title, copy.title);
        assertEquals("Artist", copy.artist);
        assertEquals(item.description, copy.description);
    }
}
