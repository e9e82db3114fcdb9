package com.mivorio.dev524178.app497720;

/**
 * The Night Owl screen: its playlist comes from Audio71938_PlaylistManager, and its own four pieces fill
 * the track info dialog.
 */
public class Audio71938 extends MivorioPlaylistActivity {

    public Audio71938() {
        super(Audio71938_PlaylistManager.class, Audio71938_PlaylistManager.getActionPrefix(),
                R.array.Audio71938_track_files, R.array.Audio71938_track_titles,
                R.array.sample_track_descriptions, R.array.sample_track_types);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio71938_PlaylistManager.getLastPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio71938_PlaylistManager.setLastPlaylist(playlist);
    }

    @Override
    TrackInfoLoader.Listener createOnlineInfoPiece(AudioItem item) {
        return new Audio71938$16(this, item);
    }

    @Override
    TrackInfoLoader.TagCallback createTagPiece(AudioItem item) {
        return new Audio71938$17(this, item);
    }

    @Override
    Runnable createNoInfoPiece(AudioItem item) {
        return new Audio71938$18(this, item);
    }

    @Override
    Runnable createErrorPiece() {
        return new Audio71938$19(this);
    }
}
