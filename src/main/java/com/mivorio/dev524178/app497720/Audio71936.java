/*
 * Playlist screen backed by Audio71936_PlaylistManager, with nested callbacks that keep this
 * activity and item in private final fields. On this screen the trackInfo description field is
 * filled from the item's uri. Tags and no-info outcomes both end in dialog 2. An info failure may
 * set lastBadHtml, and an error removes dialog 3 and shows a toast.
 */
package com.mivorio.dev524178.app497720;

import android.widget.Toast;

/**
 * The News Desk screen: its playlist comes from Audio71936_PlaylistManager, and its own four track-info
 * callbacks fill the track info dialog.
 */
public class Audio71936 extends MivorioPlaylistActivity {

    public Audio71936() {
        // The action prefix comes from the manager's getter, and only the file and title arrays
        // are this screen's own.
        super(Audio71936_PlaylistManager.class, Audio71936_PlaylistManager.getActionPrefix(),
                R.array.Audio71936_track_files, R.array.Audio71936_track_titles,
                R.array.sample_track_descriptions, R.array.sample_track_types);
    }

    @Override
    Playlist getManagerPlaylist() {
        // Delegates to the manager's static getter, so any instance sees the same playlist.
        return Audio71936_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio71936_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackInfoLoader.Listener createInfoListener(AudioItem item) {
        // Creating a listener per call binds each result to the item that requested it.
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

    static final class InfoListener implements TrackInfoLoader.Listener {
        InfoListener(Audio71936 outer, AudioItem item) {
            super();

            // The parameters share the fields' names, so the this. prefix is what assigns the
            // fields.
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onInfoLoaded(String uri, TrackInfo track) {
            // Forwards the track together with the item captured at construction.
            outer.showTrackInfo(item, track);
        }

        @Override
        public final void onInfoFailed(String error, int errorCode) {
            // Only codes NO_PAGE and NOT_A_STATUS_PAGE are kept in lastBadHtml. Other errors are
            // dropped.
            if (errorCode == TrackInfoLoader.NO_PAGE || errorCode == TrackInfoLoader.NOT_A_STATUS_PAGE) {
                // A later stored value overwrites the previous one.
                outer.lastBadHtml = error;
            }
        }

        private final Audio71936 outer;
        private final AudioItem item;
    }

    /**
     * Fills the trackInfo fields from the item and the tags, then shows dialog 2.
     */
    static final class TagsCallback implements TrackInfoLoader.TagCallback {
        TagsCallback(Audio71936 outer, AudioItem item) {
            super();

            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onTagsLoaded(TrackInfo trackDetails) {
            outer.removeDialog(3);

            outer.clearPendingTrackInfo();

            // The title comes from the item whether or not tags arrived.
            outer.trackInfoTitle = item.title;

            // Missing details become empty strings, so no values from an earlier track remain.
            if (trackDetails != null) {
                outer.trackInfoArtist = trackDetails.artist;
                outer.trackInfoAlbum = trackDetails.album;
            }
            else {
                outer.trackInfoArtist = "";
                outer.trackInfoAlbum = "";
            }

            outer.trackInfoShoutcast = "";
            // The item's uri, not its description, goes into the description field on both paths
            // of this screen.
            outer.trackInfoDescription = item.uri;

            // For example, tags with artist A and album B give the item's title, A, B, an empty
            // comment and the uri.
            outer.refreshTrackInfoView();

            // The flag is set and dismissTrackInfoLoading runs before showDialog(2), which is the
            // last step.
            outer.showingTrackInfo = true;

            outer.dismissTrackInfoLoading();

            outer.showDialog(2);
        }

        private final Audio71936 outer;
        private final AudioItem item;
    }

    /**
     * Unlike the tags callback, this dismisses loading before writing any field.
     */
    static final class NoInfoRunnable implements Runnable {
        NoInfoRunnable(Audio71936 outer, AudioItem item) {
            super();

            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void run() {
            // Fallback path: only the title and URL come from the item and the rest is blanked,
            // then dialog 2 is shown as on success.
            outer.removeDialog(3);

            outer.clearPendingTrackInfo();

            outer.dismissTrackInfoLoading();

            outer.trackInfoTitle = item.title;
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoShoutcast = "";
            // As in the tags callback, the uri fills the description field.
            outer.trackInfoDescription = item.uri;

            outer.refreshTrackInfoView();

            // The flag is set only after the refresh and before dialog 2 appears.
            outer.showingTrackInfo = true;

            outer.showDialog(2);
        }

        private final Audio71936 outer;
        private final AudioItem item;
    }

    /**
     * The only outcome here that leaves the trackInfo fields unchanged.
     */
    static final class ErrorToastRunnable implements Runnable {
        ErrorToastRunnable(Audio71936 outer) {
            super();

            this.outer = outer;
        }

        @Override
        public final void run() {
            // Dialog 3 is dismissed and a long toast replaces dialog 2.
            outer.removeDialog(3);

            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        private final Audio71936 outer;
    }
}
