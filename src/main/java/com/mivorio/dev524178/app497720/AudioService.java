/*
 * Plays tracks using one MediaPlayer per track. play releases the old player, builds a new one and
 * prepares it asynchronously, and onPrepared starts it. Every state change goes through setState,
 * which copies it onto the playlist, broadcasts it and shows or removes the notification. A play
 * request for a playlist the service does not hold waits in pendingPlaylistId and pendingIndex
 * until a playlist manager calls onPlaylistLoaded. Completion, errors and the next and previous
 * actions move through the playlist and then call play again.
 */
package com.mivorio.dev524178.app497720;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer: bundled assets, files and remote uris,
 * live streams included. Screens start it with its actions and bind to it to read its state;
 * it reports changes with local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        AudioManager.OnAudioFocusChangeListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION = "com.mivorio.dev524178.app497720.audio.action.";
    private static final String EXTRA = "com.mivorio.dev524178.app497720.extra.";
    private static final String BROADCAST = "com.mivorio.dev524178.app497720.broadcast.";
    private static final String CHANNEL = "playback";
    private static final int NOTIFICATION_ID = 1;
    /** The cache that every screen makes current in the cache service. */
    private static final String SHARED_CACHE = "audio_cache.dat";
    /** Errors in a row after which the service stops instead of trying the next track. */
    static final int MAX_ERRORS = 3;

    /** The service while it runs, for the playlist managers' hooks. */
    private static volatile AudioService running;

    /** Playback errors in a row; a screen clears it when the user starts something. */
    public int errorCount;

    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * True only between onPrepared and releasePlayer. Seek, position, duration, pause and resume
     * check it because those MediaPlayer calls are only valid once the player is prepared.
     */
    private boolean prepared;
    /** Whether playback paused by a passing loss of audio focus resumes when focus returns. */
    private boolean resumeEnabled;
    private String nowPlayingText = "";
    /** A play request waiting for its playlist to be loaded by a playlist manager. */
    private String pendingPlaylistId;
    private int pendingIndex = -1;
    private LocalBroadcastManager broadcastManager;

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    /** A playlist read back from its file takes the service's place and state when the service
     * plays the same tracks; a play request that waited for it starts. */
    static void onPlaylistLoaded(final Playlist playlist) {
        // The sync runs first, so a loaded playlist takes the service's index and state even when
        // no request is waiting for it.
        syncWithService(playlist);
        final AudioService service = running;
        if (playlist != null && service != null && playlist.id != null
                && playlist.id.equals(service.pendingPlaylistId)) {
            // Posting to the main looper runs setPlaylist and play on the same thread as
            // onStartCommand.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Cleared before playing, so a later load of the same id does not start
                    // playback again.
                    service.pendingPlaylistId = null;
                    service.setPlaylist(playlist);
                    // A pendingIndex of -1 makes play start from the first track in play order.
                    service.play(service.pendingIndex);
                }
            });
        }
    }

    /** A playlist was expanded into a new one: the expanded one is brought up to date with the
     * service in the same way, so the screen that shows it next shows what plays. */
    static void onPlaylistExpanded(Playlist expanded) {
        syncWithService(expanded);
    }

    private static void syncWithService(Playlist playlist) {
        AudioService service = running;
        Playlist playing = service != null ? service.playlist : null;
        if (playlist == null) {
            return;
        }
        // Matching uses isSamePlaylist rather than identity, so a separate object holding the
        // playing tracks also gets the current index and state.
        if (playing != null && playing.isSamePlaylist(playlist)) {
            playlist.setCurrentIndex(playing.getCurrentIndex());
            playlist.playerState = service.state;
        } else {
            // Any other playlist is marked stopped, whatever state it recorded before.
            playlist.playerState = PlaybackState.Stopped;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here and cleared in onDestroy, so the static hooks see null when no service is
        // alive.
        running = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from API 26, and low importance keeps the playback
        // notification from making a sound.
        if (Build.VERSION.SDK_INT >= 26) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        running = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            // A load is requested only when an id is given, it differs from the held playlist, and
            // a load intent came with it. Without the intent, the request falls through to resume
            // or play on the playlist already held.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)) && loadIntent != null) {
                // The playlist is loaded by its manager first; onPlaylistLoaded then plays.
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                String title = intent.getStringExtra(EXTRA + "TITLE");
                // The request's title shows while the playlist loads, before any track is chosen.
                setNowPlayingText(title != null ? title : "");
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent drops the pending request and leaves playback as it
                    // was.
                    pendingPlaylistId = null;
                }
            } else if (state == PlaybackState.Paused && playlist != null
                    && (index == -1 || playlist.isCurrentIndex(index))) {
                resume();
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            // When advance reports no next track, playback stops.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            } else {
                stop();
            }
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null) {
                // play always follows, at whatever index previous leaves current.
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        }
        // START_NOT_STICKY: if the process is killed, the service is not recreated until a new
        // intent arrives.
        return START_NOT_STICKY;
    }

    /** Plays the track at the index, or the first in play order for -1. */
    void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // An out-of-range index, including -1, is handed to advance, which picks the track. If
        // advance declines, nothing changes.
        if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
        } else if (!playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            return;
        }
        // The old player is released before the new one is built, so two players never exist at
        // once.
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        setNowPlayingText(currentItem.title != null && currentItem.title.length() > 0
                ? currentItem.title : currentItem.uri);
        // TRACK_CHANGED is sent before preparation, so screens update even if preparation then
        // fails.
        sendBroadcast("TRACK_CHANGED", EXTRA + "TRACK_INDEX", playlist.getCurrentIndex());
        ((AudioManager) getSystemService(AUDIO_SERVICE)).requestAudioFocus(this,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        // A new player for each track; all three listeners point back at this service.
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                // Assets are opened as a descriptor with a start offset and length. The descriptor
                // is closed once setDataSource has taken it.
                AssetFileDescriptor fd = getAssets().openFd(currentItem.assetPath(playlist.folder));
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                // A completed download in the shared cache is played instead of the remote uri, as
                // long as its file still exists.
                String cached = getCachedFile(currentItem);
                player.setDataSource(cached != null ? cached : currentItem.uri);
            }
            setState(PlaybackState.Preparing);
            // prepareAsync returns at once, and onPrepared or onError follows later.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            Log.e("AudioService", "Cannot play " + currentItem.uri, e);
            // Setup failures take the same path as player errors, so they count toward MAX_ERRORS
            // and move on to the next track.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void resume() {
        // Only a prepared, paused player resumes. Otherwise nothing happens and no state is
        // broadcast.
        if (prepared && state == PlaybackState.Paused) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    private void pause() {
        // Clearing resumeEnabled means a pause requested by the user is not undone when focus
        // returns. The focus handler sets it again after its own pause.
        resumeEnabled = false;
        if (prepared && state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        // Releases the player, gives up audio focus, then broadcasts Stopped, which also removes
        // the notification.
        releasePlayer();
        ((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(this);
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // A track that finishes normally resets the error streak.
        errorCount = 0;
        // COMPLETED tells advance that the track ended by itself rather than by a user's request.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    /** Reports the error and tries the next track, until MAX_ERRORS errors in a row. */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        errorCount++;
        String title = currentItem != null ? currentItem.title : "";
        sendBroadcast("ERROR", EXTRA + "ERROR_MESSAGE", getString(R.string.error_playing_track, title));
        // Example: three failing tracks in a row raise errorCount to 1, 2 and 3, and the third
        // stops playback instead of advancing. Returning true keeps MediaPlayer from also calling
        // onCompletion.
        if (errorCount < MAX_ERRORS && playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
        return true;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Regaining focus resumes only a pause caused by a temporary loss.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (resumeEnabled) {
                resumeEnabled = false;
                resume();
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            // A permanent loss pauses and clears resumeEnabled, so the track stays paused when
            // focus returns.
            pause();
        } else if (state == PlaybackState.Playing) {
            pause();
            // Set after pause(), because pause() clears it.
            resumeEnabled = true;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Copied onto the playlist so screens that read the playlist see the service's state.
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", PlayerType.STREAM.ordinal());
        broadcastManager.sendBroadcast(intent);
        // Stopped removes the notification. Paused keeps it but leaves the foreground, while
        // Preparing and Playing hold the foreground.
        if (newState == PlaybackState.Stopped) {
            stopForeground(true);
        } else {
            showNotification(newState != PlaybackState.Paused);
        }
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        sendBroadcast("NOW_PLAYING_TEXT_CHANGED", EXTRA + "NOW_PLAYING_TEXT", text);
    }

    private void sendBroadcast(String name, String extra, Object value) {
        Intent intent = new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT);
        // Integer values go in as int extras and every other value is cast to String, so only
        // Integer or String values can be passed.
        if (value instanceof Integer) {
            intent.putExtra(extra, (Integer) value);
        } else {
            intent.putExtra(extra, (String) value);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /** The notification returns to the screen whose playlist plays; its id is that screen. */
    private void showNotification(boolean foreground) {
        // The playlist id is used as the activity class name. Without a playlist or id, the
        // notification opens Activity000.
        Intent screen = new Intent().setClassName(this, playlist != null && playlist.id != null
                ? playlist.id : Activity000.class.getName()).putExtra("fromNotification", true);
        Notification notification = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setContentIntent(PendingIntent.getActivity(this, 0, screen,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build();
        if (foreground) {
            startForeground(NOTIFICATION_ID, notification);
        } else {
            // stopForeground(false) leaves the foreground but keeps the notification, and notify
            // then refreshes its text.
            stopForeground(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
        }
    }

    public void seekTo(int position) {
        if (prepared) {
            // The position is broadcast right after the seek is requested, not when MediaPlayer
            // finishes it.
            player.seekTo(position);
            sendBroadcast("POSITION_CHANGED", EXTRA + "SEEK_POSITION", position);
        }
    }

    public int getCurrentPosition() {
        // -1 means there is no prepared player; getDuration reports the same way.
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /** Whether the current track comes over the network rather than from the cache. */
    public boolean isStreaming() {
        // A remote track counts as streaming only when no cached file exists for it.
        return currentItem != null && currentItem.isRemote() && getCachedFile(currentItem) == null;
    }

    /** The downloaded copy of a remote track in the screens' shared cache, or null. */
    private static String getCachedFile(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getCacheMap(SHARED_CACHE);
        // Only an item marked as fully downloaded counts. A listed file that is missing from disk
        // gives null.
        String path = cache != null && cache.isInCache(item.uri) ? cache.getFilePath(item.uri) : "";
        return path.length() > 0 && new File(path).exists() ? path : null;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        // Never null: before the first track, an empty item is returned.
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    public void setResumeEnabled(boolean enabled) {
        resumeEnabled = enabled;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist, the defaults are sequential play and repeat off.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Without a playlist, the requested repeat mode is not stored.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }
}
