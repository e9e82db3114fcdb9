package com.mivorio.dev524178.app497720;

/**
 * The News Desk screen: its playlist comes from Audio71936_PlaylistManager, and its own four pieces fill
 * the track info dialog.
 */
public class Audio71936 extends MivorioPlaylistActivity {

    public Audio71936() {
        super(Audio71936_PlaylistManager.class, Audio71936_PlaylistManager.getActionPrefix(),
                R.array.Audio71936_track_files, R.array.Audio71936_track_titles,
                R.array.sample_track_descriptions, R.array.sample_track_types);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio71936_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio71936_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackInfoLoader.Listener createOnlineInfoPiece(AudioItem item) {
        return new Audio71936$16(this, item);
    }

    @Override
    TrackInfoLoader.TagCallback createTagPiece(AudioItem item) {
        return new Audio71936$17(this, item);
    }

    @Override
    Runnable createNoInfoPiece(AudioItem item) {
        return new Audio71936$18(this, item);
    }

    @Override
    Runnable createErrorPiece() {
        return new Audio71936$19(this);
    }
}
