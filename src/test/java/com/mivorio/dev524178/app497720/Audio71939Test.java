/*
 * Drives an Audio71939 screen under Robolectric through AppHost, with a fresh host and activity
 * per test. The tests check that its playlist arrives expanded to four rows and reports SAVED both
 * after launch and after a refresh from the menu. They also check that the info dialog shows tags
 * for a bundled tone and figures for a stream, and that the download-and-play entry caches an
 * episode and starts it playing.
 */
package com.mivorio.dev524178.app497720;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The paths of Audio71939's own: its manager's names, tags, stream figures and failures in the info dialog, its cache calls. */
@RunWith(RobolectricTestRunner.class)
public class Audio71939Test {

    private AppHost host;
    private ActivityController<Audio71939> controller;
    private Audio71939 screen;

    @Before
    public void open() throws Exception {
        host = new AppHost();
        controller = host.launch(Audio71939.class, "Podcast Corner");
        screen = controller.get();
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
        host.close();
    }

    @Test
    public void theFeedIsExpandedIntoThePlaylistAndRefreshedFromTheMenu() {
        RecyclerView list = AppHost.layOut((RecyclerView) screen.findViewById(R.id.recycler), 800);
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals(PlaylistStatus.SAVED, Audio71939_PlaylistManager.readStatus(screen));
        // Refresh is sent through the activity's menu, the same path a tap there takes; the status
        // must still read SAVED once host.run has finished the work.
        org.robolectric.Shadows.shadowOf(screen).clickMenuItem(R.id.refresh);
        host.run();
        assertEquals(PlaylistStatus.SAVED, Audio71939_PlaylistManager.readStatus(screen));
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        host.run();
        assertEquals("Episode 2", host.audio.getCurrentItem().title);
    }

    @Test
    public void theInfoDialogShowsTagsStreamFiguresAndFailures() throws Exception {
        host.choose(screen, 0, 6);
        assertEquals("Corner tone", AppHost.infoDialogText(R.id.title_text));
        assertEquals("Sample Band", AppHost.infoDialogText(R.id.artist_text));
        assertEquals("Bundled Tones", AppHost.infoDialogText(R.id.album_text));
        AppHost.closeInfoDialog(screen);
        host.choose(screen, 3, 6);
        // Only the opening of the stream text is pinned down.
        assertTrue(AppHost.infoDialogText(R.id.shoutcast_text).startsWith("Stream is online"));
        AppHost.closeInfoDialog(screen);

        // Row 3 is the stream, with its title, and row 2 is the episode, with the remote address
        // it is fetched from.
        host.checkInfoFailures(screen, 3, "Corner radio", 2, "http://localhost:18089/podcast/episode2.wav");
    }

    @Test
    public void downloadAndPlayPlaysTheCachedEpisode() {
        // The episode in row 1 ends up cached under its remote address, current at playlist index
        // 1 and playing.
        host.choose(screen, 1, 11);
        assertTrue(host.cache.isInCache("http://localhost:18089/podcast/episode1.wav"));
        assertEquals(1, host.audio.getPlaylist().getCurrentIndex());
        assertTrue(host.audio.isPlaying());
    }
}
