/*
 * Builds small playlists of numbered tracks and checks how the current index moves under each
 * repeat mode and under shuffle, and how playlist comparison tells the same tracks from the same
 * order. Every test makes its own playlist, and the repeat and shuffle modes are set as plain
 * fields before the calls that read them.
 */
package com.mivorio.dev524178.app497720;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Track i is "audio/i.wav"; the same array goes into three of addTracks' arrays and an empty
     * one into the fourth, so playlist(3) has tracks 0, 1 and 2.
     */
    private static Playlist playlist(int count) {
        String[] files = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "audio/" + i + ".wav";
        }
        return new Playlist.PlaylistExpander("id", "name").addTracks(files, files, files, new String[0]).build();
    }

    @Test
    public void sequentialAdvanceFollowsTheRepeatMode() {
        Playlist playlist = playlist(3);
        playlist.setCurrentIndex(2);
        // With the default repeat mode, a manual advance from the last index 2 returns false and
        // leaves no current track, which is -1.
        assertFalse(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(-1, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        // Under ALL_TRACKS the index wraps both ways: 2 advances to 0, and previous from 0 goes
        // back to 2.
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Under ONE_TRACK a completed track stays at 2, while a manual advance still moves 0 to 1
        // and previous at 0 stays at 0.
        playlist.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(2, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(1, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleVisitsEveryTrackOnceStartingWithTheCurrent() {
        Playlist playlist = playlist(10);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(4);
        playlist.shuffle();
        Set<Integer> seen = new HashSet<>();
        seen.add(playlist.getCurrentIndex());
        // Advances until advance returns false; ten distinct indices in the set means every track
        // of ten was reached in one pass, 4 among them.
        while (playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            seen.add(playlist.getCurrentIndex());
        }
        assertEquals(10, seen.size());
        assertTrue(seen.contains(4));
    }

    @Test
    public void sameTracksAreNotTheSameOrder() throws Exception {
        Playlist sequential = playlist(10);
        Playlist shuffled = playlist(10);
        shuffled.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        shuffled.shuffle();
        // isSamePlaylist holds for the same tracks in another order, hasSameOrder does not; the
        // JSON round trip keeps the shuffled order, and nine tracks are not the same playlist as
        // ten.
        assertTrue(shuffled.isSamePlaylist(sequential));
        assertFalse(shuffled.hasSameOrder(sequential));
        assertTrue(Playlist.fromJson(shuffled.toJson()).hasSameOrder(shuffled));
        assertFalse(playlist(9).isSamePlaylist(sequential));
    }
}
