package com.mivorio.dev524178.app497720;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The paths of Audio71939's own: its manager's names, tags in the info dialog, its cache calls. */
@RunWith(RobolectricTestRunner.class)
public class Audio71939Test {

    private AppHost host;
    private ActivityController<Audio71939> controller;
    private Audio71939 screen;

    @Before
    public void open() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        host = new AppHost();
        controller = host.launch(Audio71939.class, "Podcast Corner");
        screen = controller.get();
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
        host.close();
        DataSource.reset();
    }

    @Test
    public void theFeedIsExpandedIntoThePlaylistAndRefreshedFromTheMenu() {
        RecyclerView list = AppHost.layOut((RecyclerView) screen.findViewById(R.id.recycler), 800);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(PlaylistStatus.SAVED, Audio71939_PlaylistManager.readStatus(screen));
        org.robolectric.Shadows.shadowOf(screen).clickMenuItem(R.id.refresh);
        host.run();
        assertEquals(PlaylistStatus.SAVED, Audio71939_PlaylistManager.readStatus(screen));
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        host.run();
        assertEquals("Episode 2", host.audio.getCurrentItem().title);
    }

    @Test
    public void theInfoDialogShowsAnAssetsTags() throws Exception {
        AssetFileDescriptor asset = host.app.getAssets().openFd("audio/tone_a.wav");
        DataSource source = DataSource.toDataSource("asset@" + asset.getStartOffset());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Corner Theme");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Corner Album");
        host.choose(screen, 0, 6);
        assertEquals("Corner Theme", AppHost.infoDialogText(R.id.title_text));
        assertEquals("Corner Album", AppHost.infoDialogText(R.id.album_text));
    }

    @Test
    public void downloadAndPlayPlaysTheCachedEpisode() {
        host.choose(screen, 1, 11);
        assertTrue(host.cache.isInCache("http://localhost:18089/podcast/episode1.wav"));
        assertEquals(1, host.audio.getPlaylist().getCurrentIndex());
        assertTrue(host.audio.isPlaying());
    }
}
