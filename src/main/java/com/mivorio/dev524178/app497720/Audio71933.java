/*
 * Playlist screen whose playlist is held by Audio71933_PlaylistManager, with its action prefix
 * read from that manager's ACTION_PREFIX field. The four factories each return a new object bound
 * to this activity and, for all but the error runnable, to the given item. What those objects do
 * is set by their own classes.
 */
package com.mivorio.dev524178.app497720;

/**
 * The Jazz Hour screen: its playlist comes from Audio71933_PlaylistManager, and its own four track-info
 * callbacks fill the track info dialog.
 */
public class Audio71933 extends MivorioPlaylistActivity {

    public Audio71933() {
        // Descriptions and types use the shared sample arrays, while the files and titles are
        // specific to this screen.
        super(Audio71933_PlaylistManager.class, Audio71933_PlaylistManager.ACTION_PREFIX,
                R.array.Audio71933_track_files, R.array.Audio71933_track_titles,
                R.array.sample_track_descriptions, R.array.sample_track_types);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio71933_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio71933_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackInfoLoader.Listener createInfoListener(AudioItem item) {
        return new TrackLoadListener(this, item);
    }

    @Override
    TrackInfoLoader.TagCallback createTagsCallback(AudioItem item) {
        return new TrackDetailsCallback(this, item);
    }

    @Override
    Runnable createNoInfoRunnable(AudioItem item) {
        return new TrackInfoRunnable(this, item);
    }

    @Override
    Runnable createErrorRunnable() {
        return new UnableToLoadRunnable(this);
    }
}
