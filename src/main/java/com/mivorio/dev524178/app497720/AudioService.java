package com.mivorio.dev524178.app497720;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the tracks of a playlist.
 */
public class AudioService extends Service {

    public enum PlaybackState { STOPPED, PREPARING, PLAYING, PAUSED }

    /** The service while it runs, for the playlist managers' hooks. */
    private static volatile AudioService running;

    private Playlist playlist;
    private PlaybackState state = PlaybackState.STOPPED;

    /** A playlist read back from its file: it takes the service's place and state when the
     * service plays the same tracks, and is otherwise stopped. */
    static void onPlaylistLoaded(Playlist playlist) {
        syncWithService(playlist);
    }

    /** A playlist was expanded into a new one: the original is brought up to date with the
     * service in the same way, so a screen still holding it shows what plays. */
    static void onPlaylistExpanded(Playlist original) {
        syncWithService(original);
    }

    private static void syncWithService(Playlist playlist) {
        AudioService service = running;
        Playlist playing = service != null ? service.playlist : null;
        if (playlist == null) {
            return;
        }
        if (playing != null && playing.isSamePlaylist(playlist)) {
            playlist.setCurrentIndex(playing.getCurrentIndex());
            playlist.playerState = service.state;
        } else {
            playlist.playerState = PlaybackState.STOPPED;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
    }

    @Override
    public void onDestroy() {
        running = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
