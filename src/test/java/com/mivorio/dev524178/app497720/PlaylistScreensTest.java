/*
 * Each test passes one screen class, its title and the word that its own track and radio names
 * start with to check, so all seven screens go through the same steps and assertions. A new
 * AppHost is made before every test and closed after it, so each screen starts with a host of its
 * own. check launches the screen through the host, lays out its list, taps a row and runs the
 * host's pending work, then opens two info dialogs through host.choose and reads their text.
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

/**
 * The seven screens that share MivorioPlaylistActivity, each through the launcher: the list that
 * its manager expands, a tapped row playing, and its own callbacks' info for a file and a live stream.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreensTest {

    /**
     * Replaced before every test, so nothing in it carries over from one screen to the next.
     */
    private AppHost host;

    @Before
    public void open() throws Exception {
        host = new AppHost();
    }

    @After
    public void close() {
        host.close();
    }

    /**
     * title goes to host.launch; word is the prefix expected on the tapped row's track title and
     * on the radio title in the second dialog, for example "Jazz track" and "Jazz radio".
     */
    private void check(Class<? extends MivorioPlaylistActivity> type, String title, String word) throws Exception {
        ActivityController<? extends MivorioPlaylistActivity> controller = host.launch(type, title);
        MivorioPlaylistActivity screen = controller.get();
        // The list must be laid out before rows exist as view holders;
        // findViewHolderForAdapterPosition gives null for a row that has not been laid out.
        RecyclerView list = AppHost.layOut((RecyclerView) screen.findViewById(R.id.recycler), 800);
        // Five rows with "Episode 2" at index 4 means the feed's two episodes have been expanded
        // into the list's last rows.
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("Episode 2", ((AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(4)).title);

        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Runs the host's queued work so that the playback started by the tap has happened before
        // the player is checked.
        host.run();
        assertTrue(host.audio.isPlaying());
        assertEquals(word + " track", host.audio.getCurrentItem().title);

        // Row 0 gives the file track's info, with its artist; row 2 further down gives the live
        // stream's info.
        host.choose(screen, 0, 6);
        assertEquals("Sample Band", AppHost.infoDialogText(R.id.artist_text));
        // Closed before the next choose, so the text read next comes from the second dialog and
        // not the first.
        AppHost.closeInfoDialog(screen);
        host.choose(screen, 2, 6);
        // The part after the blank line is the stream title, the last field of the status page
        // that the sample server serves.
        assertEquals(word + " radio\n\nSample Radio - Evening Show", AppHost.infoDialogText(R.id.title_text));
        assertTrue(AppHost.infoDialogText(R.id.shoutcast_text).startsWith("Stream is online"));
        // Runs the rest of the activity lifecycle in order, so every test ends with the screen
        // destroyed.
        controller.pause().stop().destroy();
    }

    @Test
    public void morningMix() throws Exception {
        check(Audio71931.class, "Morning Mix", "Morning");
    }

    @Test
    public void jazzHour() throws Exception {
        check(Audio71933.class, "Jazz Hour", "Jazz");
    }

    @Test
    public void studySounds() throws Exception {
        check(Audio71934.class, "Study Sounds", "Study");
    }

    @Test
    public void natureWalk() throws Exception {
        check(Audio71935.class, "Nature Walk", "Nature");
    }

    @Test
    public void newsDesk() throws Exception {
        check(Audio71936.class, "News Desk", "News");
    }

    @Test
    public void nightOwl() throws Exception {
        check(Audio71938.class, "Night Owl", "Night");
    }

    @Test
    public void weekendBeats() throws Exception {
        check(Audio71940.class, "Weekend Beats", "Weekend");
    }
}
