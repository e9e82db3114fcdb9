/*
 * Playlist screen that keeps its playlist through Audio71938_PlaylistManager's last-playlist
 * accessors rather than a current-playlist pair. Its factories make nested callbacks holding this
 * activity and, except for the error runnable, the item. Tag and no-info outcomes write the title,
 * artist, album, year, comment and description, refresh the view and show dialog 2. Failures may
 * set lastBadHtml, and errors only show a toast.
 */
package com.mivorio.dev524178.app497720;

import android.widget.Toast;

/**
 * The Night Owl screen: its playlist comes from Audio71938_PlaylistManager, and its own four track-info
 * callbacks fill the track info dialog.
 */
public class Audio71938 extends MivorioPlaylistActivity {

    public Audio71938() {
        // The file and title arrays are this screen's, while descriptions and types are the shared
        // sample arrays.
        super(Audio71938_PlaylistManager.class, Audio71938_PlaylistManager.getActionPrefix(),
                R.array.Audio71938_track_files, R.array.Audio71938_track_titles,
                R.array.sample_track_descriptions, R.array.sample_track_types);
    }

    @Override
    Playlist getManagerPlaylist() {
        // Reads through getLastPlaylist, and the setter below writes through setLastPlaylist, so
        // the pair stays consistent.
        return Audio71938_PlaylistManager.getLastPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio71938_PlaylistManager.setLastPlaylist(playlist);
    }

    @Override
    TrackInfoLoader.Listener createInfoListener(AudioItem item) {
        // Each request gets a new listener that carries its own item.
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
     * Holds the activity and item captured at construction for both callbacks.
     */
    static final class InfoListener implements TrackInfoLoader.Listener {
        final Audio71938 outer;
        final AudioItem item;

        InfoListener(Audio71938 audio, AudioItem audioitem) {
            super();
            this.outer = audio;
            this.item = audioitem;
        }

        @Override
        public void onInfoLoaded(String uri, TrackInfo trackinfo) {
            // The captured item goes to showTrackInfo together with the result.
            outer.showTrackInfo(item, trackinfo);
        }

        @Override
        public void onInfoFailed(String html, int errorCode) {
            // Only error codes NO_PAGE and NOT_A_STATUS_PAGE keep the returned html in lastBadHtml;
            // every other error is dropped.
            if ((errorCode == TrackInfoLoader.NO_PAGE) ||
                    (errorCode == TrackInfoLoader.NOT_A_STATUS_PAGE)) {
                // Each kept value replaces the last.
                outer.lastBadHtml = html;
            }
        }
    }

    static final class TagsCallback implements TrackInfoLoader.TagCallback {
        final Audio71938 outer;
        final AudioItem item;

        TagsCallback(Audio71938 audio, AudioItem audioitem) {
            super();
            this.outer = audio;
            this.item = audioitem;
        }

        /**
        * Every field is assigned before showDialog(2). A null trackdetails clears artist, album and
        * year, so no value from an earlier track remains.
        */
        @Override
        public void onTagsLoaded(TrackInfo trackdetails) {
            // Update the UI
            outer.removeDialog(3);
            outer.clearPendingTrackInfo();
            // The title is the item's on both branches.
            outer.trackInfoTitle = item.title;
            if (trackdetails != null) {
                outer.trackInfoArtist = trackdetails.artist;
                outer.trackInfoAlbum = trackdetails.album;
                outer.trackInfoYear = trackdetails.year;
            } else {
                outer.trackInfoArtist = "";
                outer.trackInfoAlbum = "";
                outer.trackInfoYear = "";
            }
            outer.trackInfoShoutcast = "";
            // The description also comes from the item, so a null-tags result still shows both
            // item values.
            outer.trackInfoDescription = item.description;
            outer.refreshTrackInfoView();
            outer.showingTrackInfo = true;
            // Loading is dismissed after the flag is set and before dialog 2 is shown.
            outer.dismissTrackInfoLoading();
            outer.showDialog(2);					
        }
    }

    static final class NoInfoRunnable implements Runnable {
        final Audio71938 outer;
        final AudioItem item;

        NoInfoRunnable(Audio71938 audio, AudioItem audioitem) {
            super();
            this.outer = audio;
            this.item = audioitem;
        }

        /**
        * Only title and description come from the item; artist, album, year and shoutcast are cleared
        * before showDialog(2).
        */
        @Override
        public void run() {
            // Update the UI
            outer.removeDialog(3);
            outer.clearPendingTrackInfo();
            // Here loading is dismissed before any field is written, the reverse of the tags
            // callback.
            outer.dismissTrackInfoLoading();
            outer.trackInfoTitle = item.title;
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            // For example, an item titled T with description D leaves the view showing T, four
            // empty strings and D.
            outer.refreshTrackInfoView();
            outer.showingTrackInfo = true;
            outer.showDialog(2);					
        }
    }

    /**
     * Holds only the activity, since there is no item to report.
     */
    static final class ErrorToastRunnable implements Runnable {
        final Audio71938 outer;

        ErrorToastRunnable(Audio71938 audio) {
            super();
            this.outer = audio;
        }

        /**
        * Dismisses dialog 3 without showing dialog 2; the user gets only a toast.
        */
        @Override
        public void run() {
            // Update the UI
            outer.removeDialog(3);
            // The message is a string resource shown for the long duration.
            Toast.makeText(
                    outer, 
                    R.string.unable_to_get_track_info, 
                    Toast.LENGTH_LONG).show();
        }
    }
}
