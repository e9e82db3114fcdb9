package com.mivorio.dev524178.app497720;

/**
 * The Study Sounds screen: its playlist comes from Audio71934_PlaylistManager, and its own four pieces fill
 * the track info dialog.
 */
public class Audio71934 extends MivorioPlaylistActivity {

    public Audio71934() {
        super(Audio71934_PlaylistManager.class, Audio71934_PlaylistManager.getActionPrefix(),
                R.array.Audio71934_track_files, R.array.Audio71934_track_titles,
                R.array.sample_track_descriptions, R.array.sample_track_types);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio71934_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio71934_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackInfoLoader.Listener createOnlineInfoPiece(AudioItem item) {
        return new Audio71934$16(this, item);
    }

    @Override
    TrackInfoLoader.TagCallback createTagPiece(AudioItem item) {
        return new Audio71934$17(this, item);
    }

    @Override
    Runnable createNoInfoPiece(AudioItem item) {
        return new Audio71934$18(this, item);
    }

    @Override
    Runnable createErrorPiece() {
        return new Audio71934$19(this);
    }
}
