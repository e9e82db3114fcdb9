/*
 * Playlist screen backed by Audio71935_PlaylistManager for its current playlist. Its factories
 * create nested callbacks holding this activity and, except for the error runnable, one item. Here
 * the tags callback takes the title from the loaded tags rather than the item. The no-info
 * runnable leaves the title empty, so on both paths the item supplies only the description.
 */
package com.mivorio.dev524178.app497720;

import android.widget.Toast;

/**
 * The Nature Walk screen: its playlist comes from Audio71935_PlaylistManager, and its own four track-info
 * callbacks fill the track info dialog.
 */
public class Audio71935 extends MivorioPlaylistActivity {

    public Audio71935() {
        // Descriptions and types are the shared sample arrays, while the file and title arrays
        // belong to this screen.
        super(Audio71935_PlaylistManager.class, Audio71935_PlaylistManager.getActionPrefix(),
                R.array.Audio71935_track_files, R.array.Audio71935_track_titles,
                R.array.sample_track_descriptions, R.array.sample_track_types);
    }

    @Override
    Playlist getManagerPlaylist() {
        // Reads the playlist back through the manager's static getter.
        return Audio71935_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio71935_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackInfoLoader.Listener createInfoListener(AudioItem item) {
        // A new listener per request keeps each result paired with the item that asked for it.
        return new InfoListener(this, item);
    }

    @Override
    TrackInfoLoader.TagCallback createTagsCallback(AudioItem item) {
        return new TagsCallback(this, item);
    }

    @Override
    Runnable createNoInfoRunnable(AudioItem item) {
        return new NoInfoRunnable(this, item);
    }

    @Override
    Runnable createErrorRunnable() {
        return new ErrorToastRunnable(this);
    }

    /**
     * Holds the activity and item in final fields that the constructor sets once.
     */
    static final class InfoListener implements TrackInfoLoader.Listener {
        final AudioItem item;
        final Audio71935 outer;

        InfoListener(Audio71935 audio, AudioItem audioItem) {
            this.outer = audio;
            this.item = audioItem;

        }

        @Override
        public final void onInfoLoaded(String uri, TrackInfo result) {
            // Passes the captured item, not any later selection, to showTrackInfo.
            outer.showTrackInfo(item, result);
        }

        @Override
        public final void onInfoFailed(String downloadUrl, int statusCode) {
            // Only status codes NO_PAGE and NOT_A_STATUS_PAGE record the URL; every other code
            // leaves lastBadHtml unchanged.
            if ((statusCode == TrackInfoLoader.NO_PAGE) || (statusCode == TrackInfoLoader.NOT_A_STATUS_PAGE))
                outer.lastBadHtml = downloadUrl;
        }

    }

    /**
     * Writes the loaded tags into the activity's trackInfo fields and then shows dialog 2.
     */
    static final class TagsCallback implements TrackInfoLoader.TagCallback {
        final AudioItem item;
        final Audio71935 outer;

        TagsCallback(Audio71935 audio, AudioItem audioItem) {
            this.outer = audio;
            this.item = audioItem;

        }

        @Override
        public final void onTagsLoaded(TrackInfo trackInfo) {
            outer.removeDialog(3);
            outer.clearPendingTrackInfo();
            // With no track info, title, artist and album are blanked so values from a previous
            // track are not shown.
            if (trackInfo != null) {
                // Unlike the other screens' callbacks, the title here is read from the tags.
                outer.trackInfoTitle = trackInfo.title;
                outer.trackInfoArtist = trackInfo.artist;
                outer.trackInfoAlbum = trackInfo.album;
            } else {
                outer.trackInfoTitle = "";
                outer.trackInfoArtist = "";
                outer.trackInfoAlbum = "";
            }
            outer.trackInfoShoutcast = "";
            // The item's description is used on both branches.
            outer.trackInfoDescription = item.description;
            // For example, null tags leave the view with an empty title, artist, album and
            // comment, plus the item's description.
            outer.refreshTrackInfoView();
            // Set before dismissTrackInfoLoading, as on the other screens.
            outer.showingTrackInfo = true;
            // Loading is dismissed after the refresh, whereas the no-info runnable below dismisses
            // it before writing any field.
            outer.dismissTrackInfoLoading();
            outer.showDialog(2);
        }

    }

    static final class NoInfoRunnable implements Runnable {
        final AudioItem item;
        final Audio71935 outer;

        NoInfoRunnable(Audio71935 audio, AudioItem audioItem) {
            this.outer = audio;
            this.item = audioItem;

        }

        @Override
        public final void run() {
            outer.removeDialog(3);
            outer.clearPendingTrackInfo();
            outer.dismissTrackInfoLoading();
            // Details come from the item alone; title, artist, album and comment are left blank.
            outer.trackInfoTitle = "";
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoShoutcast = "";
            // This is the only value taken from the item.
            outer.trackInfoDescription = item.description;
            outer.refreshTrackInfoView();
            outer.showingTrackInfo = true;
            outer.showDialog(2);
        }

    }

    /**
     * Removes dialog 3 and shows a toast, while the trackInfo fields and showingTrackInfo stay as
     * they were.
     */
    static final class ErrorToastRunnable implements Runnable {
        final Audio71935 outer;

        ErrorToastRunnable(Audio71935 audio) {
            this.outer = audio;

        }

        @Override
        public final void run() {
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

    }
}
