/*
 * Playlist screen backed by Audio71934_PlaylistManager, whose static accessors hold the current
 * playlist for the two manager overrides. The four factories create nested callbacks that keep
 * this activity, and usually the item, in final fields declared after their methods. Tag and
 * no-info outcomes overwrite the screen's trackInfo fields, refresh the view and show dialog 2. An
 * info failure can only set lastBadHtml, and an error only removes dialog 3 and shows a toast.
 */
package com.mivorio.dev524178.app497720;

import android.widget.Toast;

/**
 * The Study Sounds screen: its playlist comes from Audio71934_PlaylistManager, and its own four track-info
 * callbacks fill the track info dialog.
 */
public class Audio71934 extends MivorioPlaylistActivity {

    public Audio71934() {
        // Only the file and title arrays are specific to this screen, and the action prefix is
        // fetched from the manager's getter.
        super(Audio71934_PlaylistManager.class, Audio71934_PlaylistManager.getActionPrefix(),
                R.array.Audio71934_track_files, R.array.Audio71934_track_titles,
                R.array.sample_track_descriptions, R.array.sample_track_types);
    }

    @Override
    Playlist getManagerPlaylist() {
        // Delegates straight to the manager with no caching here.
        return Audio71934_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio71934_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackInfoLoader.Listener createInfoListener(AudioItem item) {
        // Each request gets its own listener, so a reply always carries the item it was created
        // with.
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

    static final class InfoListener
        implements TrackInfoLoader.Listener
    {

        InfoListener(Audio71934 audio71934, AudioItem audioitem)
        {
            outer = audio71934;
            item = audioitem;
        }

        @Override
        public final void onInfoLoaded(String uri, TrackInfo trackinfo)
        {
            // The item passed on is the one captured when the listener was built, not whatever the
            // screen shows now.
            outer.showTrackInfo(item, trackinfo);
        }

        @Override
        public final void onInfoFailed(String uri, int code)
        {
            // Only status codes NO_PAGE and NOT_A_STATUS_PAGE store the message as the info
            // error. All other codes are ignored.
            if(code == TrackInfoLoader.NO_PAGE || code == TrackInfoLoader.NOT_A_STATUS_PAGE)
            {
                // A newer stored value replaces the older one.
                outer.lastBadHtml = uri;
            }
        }

        final Audio71934 outer;
        final AudioItem item;
    }

    static final class TagsCallback
        implements TrackInfoLoader.TagCallback
    {

        TagsCallback(Audio71934 audio71934, AudioItem audioitem)
        {
            outer = audio71934;
            item = audioitem;
        }

        @Override
        public final void onTagsLoaded(TrackInfo trackdetails)
        {
            // Dialog 3 is removed before dialog 2 is shown.
            outer.removeDialog(3);
            outer.clearPendingTrackInfo();
            // The title always comes from the item, even when tags arrived.
            outer.trackInfoTitle = item.title;
            // Null details blank artist, album and year, so values from an earlier track never
            // show.
            if(trackdetails != null)
            {
                outer.trackInfoArtist = trackdetails.artist;
                outer.trackInfoAlbum = trackdetails.album;
                outer.trackInfoYear = trackdetails.year;
            } else
            {
                outer.trackInfoArtist = "";
                outer.trackInfoAlbum = "";
                outer.trackInfoYear = "";
            }
            outer.trackInfoShoutcast = "";
            // The description is also the item's, so it is present on both branches.
            outer.trackInfoDescription = item.description;
            // For example, tags with artist A, album B and year C give the view the item's title,
            // A, B, C, an empty comment and the item's description.
            outer.refreshTrackInfoView();
            // Set before showDialog(2).
            outer.showingTrackInfo = true;
            outer.dismissTrackInfoLoading();
            outer.showDialog(2);
        }

        final Audio71934 outer;
        final AudioItem item;
    }

    /**
     * Writes the same fields as a null-tags result, but the loading state is dismissed before the
     * fields are written.
     */
    static final class NoInfoRunnable
        implements Runnable
    {

        NoInfoRunnable(Audio71934 audio71934, AudioItem audioitem)
        {
            outer = audio71934;
            item = audioitem;
        }

        @Override
        public final void run()
        {
            // Shows only the item's own title and description. Every other info field is blanked so
            // earlier values do not remain.
            outer.removeDialog(3);
            outer.clearPendingTrackInfo();
            outer.dismissTrackInfoLoading();
            outer.trackInfoTitle = item.title;
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            // The view is refreshed once all six fields are set.
            outer.refreshTrackInfoView();
            outer.showingTrackInfo = true;
            outer.showDialog(2);
        }

        final Audio71934 outer;
        final AudioItem item;
    }

    /**
     * The only outcome that shows no dialog 2 and keeps the trackInfo fields as they were.
     */
    static final class ErrorToastRunnable
        implements Runnable
    {

        ErrorToastRunnable(Audio71934 audio71934)
        {
            outer = audio71934;
        }

        @Override
        public final void run()
        {
            outer.removeDialog(3);
            // Removes dialog 3 first.
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        final Audio71934 outer;
    }
}
