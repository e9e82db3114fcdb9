/*
 * Drives AudioService directly under Robolectric's ShadowMediaPlayer, where every source lasts
 * 10000 ms, and records the service's local broadcasts. Commands go in through onStartCommand with
 * a track index, and the main looper is idled after each so state and broadcasts settle before the
 * assertions. The tests cover play, pause, skipping, seeking and stopping, how the repeat mode
 * picks the next track when one ends, moving past failing tracks until MAX_ERRORS, and a play
 * request that first has a playlist manager load another playlist.
 */
package com.mivorio.dev524178.app497720;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String EXTRA = "com.mivorio.dev524178.app497720.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioService service;

    @Before
    public void setUp() {
        // MediaInfo(10000, 0) gives each source a 10000 ms duration and no preparation delay, so
        // idling 11 seconds always runs a track to its end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED",
                "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("com.mivorio.dev524178.app497720.broadcast." + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        AudioService created = Robolectric.buildService(AudioService.class).create().get();
        // The instance is taken back through the ServiceBinder that onBind returns, as a bound
        // client would reach it.
        service = (AudioService) ((ServiceBinder<?>) created.onBind(new Intent())).serviceReference.get();
    }

    /**
     * Each track's file, title and description are all the same URL; e.g. count 2 gives track0.wav
     * and track1.wav. The type array is passed empty.
     */
    static Playlist remotePlaylist(String id, int count) {
        String[] files = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "http://localhost:18089/track" + i + ".wav";
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "Remote");
        return expander.addTracks(files, files, files, new String[0]).build();
    }

    private void send(String action, int index) {
        // Callers pass -1 for commands aimed at the current track; every call uses start id 1.
        service.onStartCommand(new Intent(action).putExtra(EXTRA + "TRACK_INDEX", index), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Scans back from the newest broadcast for the latest STATE_CHANGED and returns null if none
     * arrived.
     */
    private String lastState() {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().endsWith("STATE_CHANGED")) {
                return broadcasts.get(i).getStringExtra(EXTRA + "STATE");
            }
        }
        return null;
    }

    @Test
    public void playPauseNextPreviousAndStopChangeTheStateAndBroadcastIt() {
        service.setPlaylist(remotePlaylist("screen", 3));
        send(service.getPlayAction(), 1);
        assertEquals("Playing", lastState());
        assertTrue(service.isPrepared());
        assertEquals(10000, service.getDuration());
        // The now-playing text is the URL because remotePlaylist uses it as the title too.
        assertEquals("http://localhost:18089/track1.wav", service.getNowPlayingText());
        assertEquals(1, service.getPlaylist().getCurrentIndex());

        send(service.getPauseAction(), -1);
        assertEquals("Paused", lastState());
        // Play with -1 resumes the current track, keeping index 1.
        send(service.getPlayAction(), -1);
        assertEquals("Playing", lastState());
        assertEquals(1, service.getPlaylist().getCurrentIndex());

        send(service.getNextAction(), -1);
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        send(service.getPreviousAction(), -1);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        service.seekTo(500);
        shadowOf(Looper.getMainLooper()).idle();
        // The newest broadcast carries the seek target in SEEK_POSITION.
        assertEquals(500, broadcasts.get(broadcasts.size() - 1).getIntExtra(EXTRA + "SEEK_POSITION", 0));

        send(service.getStopAction(), -1);
        assertEquals("Stopped", lastState());
        // Once stopped, the service reports position -1.
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void theEndOfATrackAdvancesByTheRepeatMode() {
        service.setPlaylist(remotePlaylist("screen", 2));
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1);
        // Each 11-second idle outlasts one 10-second track: ONE_TRACK replays index 1, ALL_TRACKS
        // then wraps from the last track to 0, and OFF steps 0 to 1 and stops after that last
        // track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(service.isStopped());
    }

    @Test
    public void errorsSkipToTheNextTrackUntilTooManyInARow() {
        // Only tracks 0 to 2 throw on their data source; track 3 of the four would play.
        for (int i = 0; i < 3; i++) {
            ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:18089/track" + i + ".wav"),
                    new IOException("unreachable"));
        }
        service.setPlaylist(remotePlaylist("screen", 4));
        send(service.getPlayAction(), 0);
        // Failures in a row leave errorCount at MAX_ERRORS and the service stopped rather than
        // skipping on.
        assertEquals(AudioService.MAX_ERRORS, service.errorCount);
        assertTrue(service.isStopped());
        // The first ERROR names track 0, the first that failed.
        assertEquals("Could not play http://localhost:18089/track0.wav",
                broadcasts.stream().filter(b -> b.getAction().endsWith("ERROR")).findFirst().get()
                        .getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void aPlayRequestForAnotherPlaylistLoadsItThroughItsManagerFirst() {
        // A three-track playlist is saved as p.json through the manager, so the later load has a
        // file to read.
        Audio71932_PlaylistManager.setCurrentPlaylist(remotePlaylist("Audio71932", 3));
        Robolectric.buildIntentService(Audio71932_PlaylistManager.class,
                new Intent(Audio71932_PlaylistManager.getActionPrefix() + "action.SAVE")
                        .putExtra("com.mivorio.dev524178.app497720.PlaylistManager.extra.FILENAME", "p.json"))
                .create().handleIntent();
        // The service starts on another playlist, so the PLAYLIST_ID in the request does not match
        // it.
        service.setPlaylist(remotePlaylist("other", 1));
        Intent load = Audio71932_PlaylistManager.createLoadIntent(app, "p.json");
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(EXTRA + "TRACK_INDEX", 2)
                .putExtra(EXTRA + "PLAYLIST_ID", "Audio71932").putExtra(EXTRA + "TITLE", "Third")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE)), 0, 1);
        // Until the load comes back the service shows the given title and does not play.
        assertEquals("Third", service.getNowPlayingText());
        assertFalse(service.isPlaying());

        // The PendingIntent's load shows up as a started service, which is then handled by
        // building the manager.
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        Robolectric.buildIntentService(Audio71932_PlaylistManager.class, started).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        // After the load the service holds the Audio71932 playlist at index 2 and plays it.
        assertEquals("Audio71932", service.getPlaylist().id);
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
    }
}
