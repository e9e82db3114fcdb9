package com.mivorio.dev524178.app497720;

/**
 * The Nature Walk screen: its playlist comes from Audio71935_PlaylistManager, and its own four pieces fill
 * the track info dialog.
 */
public class Audio71935 extends MivorioPlaylistActivity {

    public Audio71935() {
        super(Audio71935_PlaylistManager.class, Audio71935_PlaylistManager.getActionPrefix(),
                R.array.Audio71935_track_files, R.array.Audio71935_track_titles,
                R.array.sample_track_descriptions, R.array.sample_track_types);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio71935_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio71935_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackInfoLoader.Listener createOnlineInfoPiece(AudioItem item) {
        return new Audio71935$16(this, item);
    }

    @Override
    TrackInfoLoader.TagCallback createTagPiece(AudioItem item) {
        return new Audio71935$17(this, item);
    }

    @Override
    Runnable createNoInfoPiece(AudioItem item) {
        return new Audio71935$18(this, item);
    }

    @Override
    Runnable createErrorPiece() {
        return new Audio71935$19(this);
    }
}
