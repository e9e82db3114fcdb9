/*
 * Drives an Audio71937 screen under Robolectric through AppHost, which launches the activity and
 * exposes the audio and cache services the assertions read. Each test gets a fresh host and
 * activity from open, and close takes both down, so no state carries between tests. The tests
 * cover a playlist taken straight from the screen's arrays, playback started by a row tap, the
 * info dialog for a tagged track and for a stream, and the cache, uncache and share entries.
 */
package com.mivorio.dev524178.app497720;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The paths of Audio71937's own: a playlist with nothing to expand, tags, stream figures and failures in the info dialog. */
@RunWith(RobolectricTestRunner.class)
public class Audio71937Test {

    private AppHost host;
    private ActivityController<Audio71937> controller;
    private Audio71937 screen;

    @Before
    public void open() throws Exception {
        host = new AppHost();
        controller = host.launch(Audio71937.class, "Evening Radio");
        screen = controller.get();
    }

    @After
    public void close() {
        // The activity goes through pause, stop and destroy before the host closes, the reverse of
        // the order open built them in.
        controller.pause().stop().destroy();
        host.close();
    }

    @Test
    public void itsPlaylistIsBuiltStraightFromItsArraysAndATappedRowPlays() {
        RecyclerView list = AppHost.layOut((RecyclerView) screen.findViewById(R.id.recycler), 800);
        assertEquals(3, list.getAdapter().getItemCount());
        // Unlike Audio71939's feed-expanded playlist, which reads SAVED, this one reports UNKNOWN
        // through the manager's getStatus.
        assertEquals(PlaylistStatus.UNKNOWN, Audio71937_PlaylistManager.getStatus(screen));
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        // The click's effects are checked only after host.run lets the queued work finish.
        host.run();
        assertEquals(1, host.audio.getPlaylist().getCurrentIndex());
        assertEquals("Evening track", AppHost.text(screen, R.id.track_title));
        host.choose(screen, 1, 16);
        assertTrue(host.audio.isPaused());
        host.choose(screen, 1, 17);
        assertTrue(host.audio.isStopped());
    }

    @Test
    public void theInfoDialogShowsTagsStreamFiguresAndFailures() throws Exception {
        host.choose(screen, 1, 6);
        assertEquals("Evening track", AppHost.infoDialogText(R.id.title_text));
        assertEquals("Served Tracks", AppHost.infoDialogText(R.id.album_text));
        assertEquals("2026", AppHost.infoDialogText(R.id.year_text));
        AppHost.closeInfoDialog(screen);
        host.choose(screen, 2, 6);
        // For the stream row the title view holds two parts split by a blank line: the row's
        // title, then the stream's own name.
        assertEquals("Evening radio\n\nSample Radio - Evening Show", AppHost.infoDialogText(R.id.title_text));
        assertTrue(AppHost.infoDialogText(R.id.shoutcast_text).contains("Bitrate: 128 kbps"));
        AppHost.closeInfoDialog(screen);

        // The failure checks get the stream row and its title plus the track row and the remote
        // address it plays from.
        host.checkInfoFailures(screen, 2, "Evening radio", 1, "http://localhost:18089/audio/evening_track.wav");
    }

    @Test
    public void theCacheAndShareEntriesReachTheCacheService() throws Exception {
        String remote = "http://localhost:18089/audio/evening_track.wav";
        host.choose(screen, 1, 12);
        assertTrue(host.cache.isInCache(remote));
        host.choose(screen, 1, 19);
        // Removal is awaited rather than asserted at once, as it may finish after choose returns.
        AppHost.waitFor(() -> !host.cache.isInCache(remote));
        assertFalse(host.cache.isInCache(remote));
        host.choose(screen, 1, 4);
        // The share text is "Listening to", the track title and its remote address, taken from the
        // started activity's EXTRA_TEXT.
        assertEquals("Listening to Evening track " + remote,
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
