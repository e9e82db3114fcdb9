/*
 * Connects the shared playlist screen to one playlist manager. The constructor gives the base
 * class the manager class, its action prefix and four string arrays. Each hook below either
 * returns or replaces the manager's static current playlist, or builds a new Audio71940-specific
 * callback or runnable for one item.
 */
package com.mivorio.dev524178.app497720;

/**
 * The Weekend Beats screen: its playlist comes from Audio71940_PlaylistManager, and its own four track-info
 * callbacks fill the track info dialog.
 */
public class Audio71940 extends MivorioPlaylistActivity {

    public Audio71940() {
        // The track file and title arrays belong to this screen, while the description and type
        // arrays are the shared sample ones.
        super(Audio71940_PlaylistManager.class, Audio71940_PlaylistManager.getActionPrefix(),
                R.array.Audio71940_track_files, R.array.Audio71940_track_titles,
                R.array.sample_track_descriptions, R.array.sample_track_types);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio71940_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio71940_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackInfoLoader.Listener createInfoListener(AudioItem item) {
        return new Audio71940DownloadCallback(this, item);
    }

    @Override
    TrackInfoLoader.TagCallback createTagsCallback(AudioItem item) {
        return new Audio71940InfoCallback(this, item);
    }

    @Override
    Runnable createNoInfoRunnable(AudioItem item) {
        return new Audio71940InfoRunnable(this, item);
    }

    @Override
    Runnable createErrorRunnable() {
        return new Audio71940ErrorToastRunnable(this);
    }
}
