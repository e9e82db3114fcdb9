/*
 * Runs the playlist manager IntentServices Audio71931_PlaylistManager to
 * Audio71940_PlaylistManager through saving, loading and expanding, then uses Audio71932's manager
 * alone for missing, stale and unreadable files, a cancel before a load and a feed-backed
 * expansion. Each manager's action and broadcast names are built from its class name, and its
 * static setter and getters are found by reflection on return and parameter types, since the first
 * two tests loop over classes. Broadcasts go into one list per test and are read back by their
 * last name segment. The feed is served on local port 18089.
 */
package com.mivorio.dev524178.app497720;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {

    private static final String EXTRA = "com.mivorio.dev524178.app497720.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();

    private static String prefix(Class<?> manager) {
        // Turns Audio71932_PlaylistManager into
        // "com.mivorio.dev524178.app497720.Audio71932.PlaylistManager.", the prefix under which
        // its actions, e.g. action.SAVE, and broadcasts are named.
        return "com.mivorio.dev524178.app497720." + manager.getSimpleName().replace("_", ".") + ".";
    }

    /**
     * Registers a new receiver for that manager's five broadcast actions, all feeding the shared
     * list.
     */
    private void listen(Class<?> manager) {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
                "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(prefix(manager) + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * Idles the main looper so queued broadcasts arrive, then returns the newest action's last
     * segment, e.g. PLAYLIST_SAVED.
     */
    private String lastBroadcast() {
        shadowOf(Looper.getMainLooper()).idle();
        String action = broadcasts.get(broadcasts.size() - 1).getAction();
        return action.substring(action.lastIndexOf('.') + 1);
    }

    private static Intent intent(Class<?> manager, String action, String filename) {
        return new Intent(prefix(manager) + "action." + action).putExtra(EXTRA + "FILENAME", filename);
    }

    private static <T extends IntentService> IntentServiceController<T> handle(Class<T> manager, Intent intent) {
        return Robolectric.buildIntentService(manager, intent).create().handleIntent();
    }

    /**
     * Returns the result of the first static method with the given return type and argument count
     * whose first parameter accepts the first argument; a null first argument matches any type.
     * getDeclaredMethods has no set order, so each such signature has to be unique within a
     * manager.
     */
    private static Object callStatic(Class<?> manager, Class<?> returns, Object... args) throws Exception {
        for (Method method : manager.getDeclaredMethods()) {
            if (method.getReturnType() == returns && method.getParameterCount() == args.length
                    && (args.length == 0 || args[0] == null || method.getParameterTypes()[0].isInstance(args[0]))
                    && java.lang.reflect.Modifier.isStatic(method.getModifiers())) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(returns.getSimpleName());
    }

    /**
     * Two tracks, one local file and one live stream, with ALL_TRACKS and index 1 set so a load
     * can be checked to keep both.
     */
    private static Playlist samplePlaylist(String id) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "Sample");
        expander.addTracks(new String[] {"audio/a.wav", "http://localhost:1/b.wav"}, new String[] {"A", "B"},
                new String[] {"first", "second"}, new String[] {"audio", "live_stream"});
        Playlist playlist = expander.build();
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(1);
        return playlist;
    }

    /** Expands Audio71932's sample arrays as its screen asks its manager to. */
    private void expandTheSampleArrays(boolean saveAfter) {
        // The current playlist starts empty under the ID "screen".
        Audio71932_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("screen", "Audio71932").build());
        listen(Audio71932_PlaylistManager.class);
        handle(Audio71932_PlaylistManager.class, intent(Audio71932_PlaylistManager.class, "EXPAND", "expanded.json")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio71932_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio71932_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio71932_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio71932_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", saveAfter));
    }

    @Test
    public void everyManagerSavesAPlaylistAndLoadsItBack() throws Exception {
        // Numbers 31 to 40 name the ten manager classes.
        for (int number = 31; number <= 40; number++) {
            @SuppressWarnings("unchecked")
            Class<IntentService> manager = (Class<IntentService>) Class.forName(
                    "com.mivorio.dev524178.app497720.Audio719" + number + "_PlaylistManager");
            broadcasts.clear();
            listen(manager);
            Playlist saved = samplePlaylist("playlist" + number);
            // A void return and a Playlist argument select the manager's static setter for its
            // current playlist.
            callStatic(manager, void.class, saved);
            handle(manager, intent(manager, "SAVE", number + ".json"));
            assertEquals(manager.getSimpleName(), "PLAYLIST_SAVED", lastBroadcast());

            // Clears the current playlist, so the LOAD that follows must fill it from the file.
            callStatic(manager, void.class, (Playlist) null);
            handle(manager, intent(manager, "LOAD", number + ".json"));
            assertEquals(manager.getSimpleName(), "PLAYLIST_LOADED", lastBroadcast());
            // The ContextWrapper cast steers callStatic to the status reader; a file loaded just
            // now reads FRESH.
            assertEquals(PlaylistStatus.FRESH, callStatic(manager, PlaylistStatus.class, (ContextWrapper) app));
            // No arguments and a Playlist return select the getter.
            Playlist loaded = (Playlist) callStatic(manager, Playlist.class);
            assertTrue(loaded.isSamePlaylist(saved));
            assertEquals(1, loaded.getCurrentIndex());
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
            // The load broadcast carries the saved playlist's ID.
            assertEquals("playlist" + number, broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "PLAYLIST_ID"));

            try (FileOutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
                out.write("not a playlist".getBytes(StandardCharsets.UTF_8));
            }
            // A file that is not a playlist yields PLAYLIST_NOT_LOADED and status ERROR_LOADING.
            handle(manager, intent(manager, "LOAD", "bad.json"));
            assertEquals(manager.getSimpleName(), "PLAYLIST_NOT_LOADED", lastBroadcast());
            assertEquals(manager.getSimpleName(), PlaylistStatus.ERROR_LOADING,
                    callStatic(manager, PlaylistStatus.class, (ContextWrapper) app));
        }
    }

    @Test
    public void everyManagerBringsTheExpandedPlaylistUpToDateWithThePlaybackService() throws Exception {
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        // The service plays the Audio71937 arrays at index 2; each manager expands the same arrays
        // and must come out with the service's playlist, current index included.
        Playlist playing = new Playlist.PlaylistExpander("playing", "Evening").addTracks(app, R.array.Audio71937_track_files,
                R.array.Audio71937_track_titles, R.array.Audio71937_track_descriptions, R.array.Audio71937_track_types).build();
        playing.setCurrentIndex(2);
        audio.get().setPlaylist(playing);
        for (int number = 31; number <= 40; number++) {
            @SuppressWarnings("unchecked")
            Class<IntentService> manager = (Class<IntentService>) Class.forName(
                    "com.mivorio.dev524178.app497720.Audio719" + number + "_PlaylistManager");
            // Each manager starts from a fresh empty playlist and gets EXPAND with an empty file
            // name.
            callStatic(manager, void.class, new Playlist.PlaylistExpander("screen", "Screen").build());
            handle(manager, intent(manager, "EXPAND", "")
                    .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio71937_track_files)
                    .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio71937_track_titles)
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio71937_track_descriptions)
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio71937_track_types));
            Playlist expanded = (Playlist) callStatic(manager, Playlist.class);
            assertTrue(manager.getSimpleName(), expanded.isSamePlaylist(playing));
            assertEquals(manager.getSimpleName(), 2, expanded.getCurrentIndex());
        }
        audio.destroy();
    }

    @Test
    public void missingAndStaleFilesAreNotLoaded() throws Exception {
        listen(Audio71932_PlaylistManager.class);
        handle(Audio71932_PlaylistManager.class, intent(Audio71932_PlaylistManager.class, "LOAD", "none.json"));
        assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());
        // The first broadcast carries STATUS NOT_FOUND for the missing file.
        assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));

        try (FileOutputStream out = app.openFileOutput("old.json", Context.MODE_PRIVATE)) {
            // The playlist's JSON is wrapped with a timestamp of 1000; against the
            // MAX_AGE_MILLISECS of 60000 below, the load reads it as STALE.
            out.write(("{\"timestamp\":1000,\"playlist\":" + samplePlaylist("old").toJson() + "}")
                    .getBytes(StandardCharsets.UTF_8));
        }
        handle(Audio71932_PlaylistManager.class, intent(Audio71932_PlaylistManager.class, "LOAD", "old.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L));
        assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());
        assertEquals(PlaylistStatus.STALE, Audio71932_PlaylistManager.readStatus(app));
    }

    @Test
    public void cancelWinsOverALoadedPlaylist() throws Exception {
        Audio71932_PlaylistManager.setCurrentPlaylist(samplePlaylist("kept"));
        handle(Audio71932_PlaylistManager.class, intent(Audio71932_PlaylistManager.class, "SAVE", "kept.json"));
        listen(Audio71932_PlaylistManager.class);
        Intent load = intent(Audio71932_PlaylistManager.class, "LOAD", "kept.json");
        // Built but not yet handled, so the CANCEL can be delivered before the LOAD runs.
        IntentServiceController<Audio71932_PlaylistManager> controller =
                Robolectric.buildIntentService(Audio71932_PlaylistManager.class, load).create();
        // CANCEL goes through onStartCommand with no file name; the LOAD handled next ends in
        // ERROR with status CANCELLED_LOADING even though the file exists.
        controller.get().onStartCommand(intent(Audio71932_PlaylistManager.class, "CANCEL", null), 0, 1);
        controller.handleIntent();
        assertEquals("ERROR", lastBroadcast());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio71932_PlaylistManager.readStatus(app));
    }

    @Test
    public void expandingBuildsItemsFromTheResourceArraysAndTheFeed() throws Exception {
        // Bound to the fixed port 18089, which the expansion below has to reach; the next test
        // runs with nothing listening there.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18089), 0);
        server.createContext("/podcast/feed.xml", exchange -> {
            // A two-item RSS channel in which only the second item has a description.
            byte[] feed = ("<rss><channel><title>Feed</title>"
                    + "<item><title>Episode 1</title><enclosure url=\"http://localhost:18089/e1.wav\"/></item>"
                    + "<item><title>Episode 2</title><description>Two</description>"
                    + "<enclosure url=\"http://localhost:18089/e2.wav\"/></item></channel></rss>")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, feed.length);
            exchange.getResponseBody().write(feed);
            exchange.close();
        });
        server.start();
        // The server stops in finally, so a failing expansion does not keep the port.
        try {
            expandTheSampleArrays(true);
        } finally {
            server.stop(0);
        }
        assertEquals("PLAYLIST_SAVED", lastBroadcast());
        // The first broadcast is PLAYLIST_EXPANDED and the last PLAYLIST_SAVED, because
        // SAVE_AFTER_EXPANDING was true.
        assertEquals("PLAYLIST_EXPANDED", broadcasts.get(0).getAction().replaceAll(".*\\.", ""));
        assertEquals(PlaylistStatus.SAVED, Audio71932_PlaylistManager.readStatus(app));
        Playlist expanded = Audio71932_PlaylistManager.getCurrentPlaylist();
        assertEquals(6, expanded.size());
        assertEquals("Tone A", expanded.getItem(0).title);
        assertTrue(expanded.getItem(3).trackType.isLiveStream());
        assertEquals("Episode 2", expanded.getItem(5).title);
        // Item 5 is the feed's second episode, with its enclosure URL as the URI.
        assertEquals("http://localhost:18089/e2.wav", expanded.getItem(5).uri);
        assertEquals("The episodes of the local server's feed", expanded.getItem(4).description);
        assertTrue(Playlist.isExpandable(app, R.array.Audio71932_track_types, R.array.Audio71932_track_files));
    }

    @Test
    public void anUnreadableFeedEndsTheExpansionInError() throws Exception {
        // With no server on 18089 the feed cannot be read.
        expandTheSampleArrays(false);
        assertEquals("ERROR", lastBroadcast());
        // Even the failure broadcast carries the playlist's ID.
        assertNotNull(broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio71932_PlaylistManager.readStatus(app));
    }
}
