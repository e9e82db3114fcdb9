package com.mivorio.dev524178.app497720;

/**
 * The Morning Mix screen: its playlist comes from Audio71931_PlaylistManager, and its own four pieces fill
 * the track info dialog.
 */
public class Audio71931 extends MivorioPlaylistActivity {

    public Audio71931() {
        super(Audio71931_PlaylistManager.class, Audio71931_PlaylistManager.getActionPrefix(),
                R.array.Audio71931_track_files, R.array.Audio71931_track_titles,
                R.array.sample_track_descriptions, R.array.sample_track_types);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio71931_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio71931_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackInfoLoader.Listener createOnlineInfoPiece(AudioItem item) {
        return new Audio71931$16(this, item);
    }

    @Override
    TrackInfoLoader.TagCallback createTagPiece(AudioItem item) {
        return new Audio71931$17(this, item);
    }

    @Override
    Runnable createNoInfoPiece(AudioItem item) {
        return new Audio71931$18(this, item);
    }

    @Override
    Runnable createErrorPiece() {
        return new Audio71931$19(this);
    }
}
