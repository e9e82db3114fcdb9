/*
 * Playlist screen whose current playlist is held by Audio71931_PlaylistManager and read or
 * replaced through the two manager overrides. Each factory builds a fresh nested callback bound to
 * this activity and, for all but the error runnable, to one item. The tags callback and the
 * no-info runnable write the shared trackInfo fields and show dialog 2. The info listener forwards
 * results to showTrackInfo, and the error runnable only shows a toast.
 */
package com.mivorio.dev524178.app497720;

import android.widget.Toast;

/**
 * The Morning Mix screen: its playlist comes from Audio71931_PlaylistManager, and its own four track-info
 * callbacks fill the track info dialog.
 */
public class Audio71931 extends MivorioPlaylistActivity {

    public Audio71931() {
        // The file and title arrays are this screen's own, while descriptions and types come from
        // the shared sample arrays.
        super(Audio71931_PlaylistManager.class, Audio71931_PlaylistManager.getActionPrefix(),
                R.array.Audio71931_track_files, R.array.Audio71931_track_titles,
                R.array.sample_track_descriptions, R.array.sample_track_types);
    }

    @Override
    Playlist getManagerPlaylist() {
        // Reads through the manager's static accessor, so the result does not depend on which
        // instance of this activity asks.
        return Audio71931_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio71931_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackInfoLoader.Listener createInfoListener(AudioItem item) {
        // A new listener per call ties each result to the item it was requested for, e.g. two
        // requests in a row each report their own item.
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
        final Audio71931 outer;
        final AudioItem audioItem;

        InfoListener(Audio71931 activity, AudioItem item) {
            outer = activity;
            audioItem = item;
        }

        @Override
        public void onInfoLoaded(String uri, TrackInfo info) {
            outer.showTrackInfo(audioItem, info);
        }

        @Override
        public void onInfoFailed(String message, int code) {
            // Only codes NOT_A_STATUS_PAGE and NO_PAGE store the message; all other errors are
            // dropped.
            if(code == TrackInfoLoader.NO_PAGE || code == TrackInfoLoader.NOT_A_STATUS_PAGE) {
                // Each stored message replaces the previous one, so lastBadHtml holds only the
                // latest.
                outer.lastBadHtml = message;
            }
        }
    }

    static final class TagsCallback implements TrackInfoLoader.TagCallback {
        final Audio71931 outer;
        final AudioItem audioItem;

        TagsCallback(Audio71931 activity, AudioItem item) {
            outer = activity;
            audioItem = item;
        }

        @Override
        public void onTagsLoaded(TrackInfo trackDetails) {
            // Dialog 3 is removed before dialog 2 is shown.
            outer.removeDialog(3);
            outer.clearPendingTrackInfo();
            // The title comes from the item on both branches, never from the tags.
            outer.trackInfoTitle = audioItem.title;
            // Null details leave the artist, album and year blank rather than keeping values from a
            // previous track.
            if(trackDetails != null) {
                outer.trackInfoArtist = trackDetails.artist;
                outer.trackInfoAlbum = trackDetails.album;
                outer.trackInfoYear = trackDetails.year;
            }
            else {
                outer.trackInfoArtist = "";
                outer.trackInfoAlbum = "";
                outer.trackInfoYear = "";
            }

            // The comment is always cleared, whether or not details arrived.
            outer.trackInfoShoutcast = "";
            // The description also comes from the item, so it shows even when the tags are null.
            outer.trackInfoDescription = audioItem.description;
            // Refresh runs after every field is written, e.g. with null tags the view gets the
            // item's title and description and four empty strings.
            outer.refreshTrackInfoView();
            outer.showingTrackInfo = true;
            outer.dismissTrackInfoLoading();
            // All info fields are assigned before this call, so dialog 2 reads the current track's
            // values.
            outer.showDialog(2);
        }
    }

    /**
     * Produces the same field values as the tags callback with null tags, but dismisses the
     * loading state before writing them rather than after.
     */
    static final class NoInfoRunnable implements Runnable {
        final Audio71931 outer;
        final AudioItem audioItem;

        NoInfoRunnable(Audio71931 activity, AudioItem item) {
            outer = activity;
            audioItem = item;
        }

        @Override
        public void run() {
            // Same result as a load with no details: only the title and description come from the
            // item.
            outer.removeDialog(3);
            outer.clearPendingTrackInfo();
            outer.dismissTrackInfoLoading();
            outer.trackInfoTitle = audioItem.title;
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = audioItem.description;
            // Refresh happens only once all six fields hold this item's values.
            outer.refreshTrackInfoView();
            outer.showingTrackInfo = true;
            // Fields are assigned first so dialog 2 shows this item's values.
            outer.showDialog(2);
        }
    }

    /**
     * Leaves the trackInfo fields and showingTrackInfo untouched and never shows dialog 2.
     */
    static final class ErrorToastRunnable implements Runnable {
        final Audio71931 outer;

        ErrorToastRunnable(Audio71931 activity) {
            outer = activity;
        }

        @Override
        public void run() {
            // Dialog 3 is removed first, then the failure is reported with a long toast.
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
