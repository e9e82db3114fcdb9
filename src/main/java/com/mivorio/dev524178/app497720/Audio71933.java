package com.mivorio.dev524178.app497720;

/**
 * The Jazz Hour screen: its playlist comes from Audio71933_PlaylistManager, and its own four pieces fill
 * the track info dialog.
 */
public class Audio71933 extends MivorioPlaylistActivity {

    public Audio71933() {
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
    TrackInfoLoader.Listener createOnlineInfoPiece(AudioItem item) {
        return new TrackLoadListener(this, item);
    }

    @Override
    TrackInfoLoader.TagCallback createTagPiece(AudioItem item) {
        return new TrackDetailsCallback(this, item);
    }

    @Override
    Runnable createNoInfoPiece(AudioItem item) {
        return new TrackInfoRunnable(this, item);
    }

    @Override
    Runnable createErrorPiece() {
        return new UnableToLoadRunnable(this);
    }
}
