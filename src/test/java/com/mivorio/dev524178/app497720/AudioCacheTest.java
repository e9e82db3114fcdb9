/*
 * Exercises AudioCacheService together with FileDownloader and AudioCacheUpdater against a local
 * HttpServer on a free port, recording every local broadcast the cache and the downloader send.
 * setUp starts three routes, a 3000-byte WAV, an HTML page served under a .wav name and a 3 MiB
 * WAV that blocks until released, and registers a receiver for both sets of actions. Tests queue
 * work on the host's cache service, drain it with host.run, then check the broadcast trail and the
 * item state. tearDown releases the slow route, stops the server and destroys every cache service
 * built here.
 */
package com.mivorio.dev524178.app497720;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Every extra key is this prefix plus a name, e.g. EXTRA + "TRACK_INDEX".
     */
    private static final String EXTRA = "com.mivorio.dev524178.app497720.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main looper by the receiver below and read through actions(), which idles that
     * looper first.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Every cache service built by newCacheService, each destroyed in tearDown.
     */
    private final List<AudioCacheService> services = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Counted down by the slow route once its headers are out, so a test knows the transfer has
     * begun before it cancels.
     */
    private final CountDownLatch slowRequested = new CountDownLatch(1);
    /**
     * Holds the slow route's body back until counted down; tearDown counts it too, so a blocked
     * handler never waits out its ten seconds after a test fails early.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private AppHost host;
    /**
     * The host's own cache service, not one built by newCacheService.
     */
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // Port 0 lets the system pick a free port, read back into base once the server has
        // started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.wav", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/wav");
            // The declared 3000 bytes match the body written, which is the length the cached file
            // is later checked against.
            exchange.sendResponseHeaders(200, 3000);
            exchange.getResponseBody().write(new byte[3000]);
            exchange.close();
        });
        server.createContext("/page.wav", exchange -> {
            // An HTML content type on a .wav path, so the response is not audio whatever the name
            // says.
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            // Length 5 is the five bytes of "<html".
            exchange.sendResponseHeaders(200, 5);
            exchange.getResponseBody().write("<html".getBytes());
            exchange.close();
        });
        server.createContext("/slow.wav", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, 3 * 1048576);
            OutputStream body = exchange.getResponseBody();
            // Signalled after the headers go out but before any body, so the client is
            // mid-transfer when the cancel arrives.
            slowRequested.countDown();
            try {
                // Waits at most ten seconds for release; the write then fails if the client has
                // already gone.
                slowRelease.await(10, TimeUnit.SECONDS);
                body.write(new byte[3 * 1048576]);
            } catch (Exception ignored) {
                // The client went away after cancelling.
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        IntentFilter filter = new IntentFilter();
        // With CATEGORY_DEFAULT in the filter, broadcasts that carry that category still match,
        // while those with none match regardless.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED",
                "ALREADY_IN_CACHE"}) {
            filter.addAction("com.mivorio.dev524178.app497720.AudioCache.broadcast." + name);
        }
        for (String name : new String[] {"PROGRESS", "CANCELLED", "ERROR"}) {
            filter.addAction("com.mivorio.dev524178.app497720.FileDownloader.broadcast." + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        cache = host.cache;
    }

    @After
    public void tearDown() {
        // Released before the server stops, so a handler still blocked in the slow route finishes
        // at once.
        slowRelease.countDown();
        server.stop(0);
        // The app runs one cache service; those of this test stop listening before the next.
        services.forEach(AudioCacheService::onDestroy);
        host.close();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private AudioCacheService newCacheService() {
        // Built and created through Robolectric, then recorded so tearDown can destroy it.
        AudioCacheService created = Robolectric.buildService(AudioCacheService.class).create().get();
        services.add(created);
        // The instance is taken back through the ServiceBinder that onBind returns, the way a
        // bound client reaches the service.
        return (AudioCacheService) ((ServiceBinder<?>) created.onBind(new Intent())).serviceReference.get();
    }

    private List<String> actions() {
        // Idling the main looper first delivers broadcasts posted from worker threads before the
        // list is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent broadcast : broadcasts) {
            // The greedy .* consumes up to the dot before the last word followed by ".broadcast.",
            // and $1 keeps that word onward, so the full action becomes e.g.
            // "AudioCache.broadcast.DOWNLOADED".
            names.add(broadcast.getAction().replaceAll(".*\\.(\\w+\\.broadcast\\.)", "$1"));
        }
        return names;
    }

    @Test
    public void aDownloadLandsInTheCacheAndHandsOnItsPlayIntent() throws Exception {
        String key = base + "/track.wav";
        // The intent the cache fires once the download lands; it asks AudioService to play track
        // 0.
        Intent play = new Intent(app, AudioService.class).setAction("com.mivorio.dev524178.app497720.audio.action.PLAY")
                .putExtra(EXTRA + "TRACK_INDEX", 0);
        // A one-track playlist whose only file is the key, so the play intent has that track to
        // start.
        host.audio.setPlaylist(new Playlist.PlaylistExpander("screen", "Cached")
                .addTracks(new String[] {key}, new String[] {"Track"}, new String[] {""}, new String[] {"audio"}).build());
        cache.setCurrentCache("audio_cache.dat");
        // download returns true and leaves the item QUEUED; nothing is fetched until host.run.
        assertTrue(cache.download(key, false, true, PendingIntent.getService(app, 7, play, PendingIntent.FLAG_IMMUTABLE)));
        assertEquals(CacheItem.CacheState.QUEUED, cache.getItem(key).state);
        host.run();

        assertTrue(actions().contains("AudioCache.broadcast.DOWNLOADING"));
        assertTrue(actions().contains("FileDownloader.broadcast.PROGRESS"));
        assertTrue(actions().contains("AudioCache.broadcast.DOWNLOADED"));
        assertTrue(cache.isInCache(key));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(key).state);
        // 3000 is the route's body length, so the whole response reached the file.
        assertEquals(3000, new File(cache.getFilePath(key)).length());
        assertTrue(host.audio.isPlaying());
        // Playing but not streaming: playback came from the cached copy.
        assertFalse(host.audio.isStreaming());

        // A second request for a cached key returns true, broadcasts ALREADY_IN_CACHE and sets the
        // item READY instead of fetching again.
        assertTrue(cache.downloadDefault(key));
        assertTrue(actions().contains("AudioCache.broadcast.ALREADY_IN_CACHE"));
        assertEquals(CacheItem.CacheState.READY, cache.getItem(key).state);
        assertTrue(shadowOf(cache).isForegroundStopped());

        assertTrue(cache.deleteItem(key));
        // Deletion finishes off the calling thread, so DELETED is awaited before the file is
        // checked.
        AppHost.waitFor(() -> actions().contains("AudioCache.broadcast.DELETED"));
        assertFalse(new File(cache.getFilePath(key)).exists());
        assertFalse(cache.isInCache(key));
    }

    @Test
    public void aRunningDownloadIsCancelled() throws Exception {
        String key = base + "/slow.wav";
        // The cache starts FileDownloader with startService; the test takes that intent and drives
        // the downloader by hand.
        cache.downloadDefault(key);
        Intent download = shadowOf(app).getNextStartedService();
        IntentServiceController<FileDownloader> downloader =
                Robolectric.buildIntentService(FileDownloader.class, download).create();
        // Pauses the IntentService's own worker looper, reached through its private mServiceLooper
        // field, so the service's thread handles no intents; onHandleIntent runs on the test's own
        // thread instead.
        Field worker = IntentService.class.getDeclaredField("mServiceLooper");
        worker.setAccessible(true);
        shadowOf((Looper) worker.get(downloader.get())).pause();
        Thread transfer = new Thread(() -> downloader.get().onHandleIntent(download));
        transfer.start();
        // Waits until the server has sent headers, so the cancel lands mid-transfer.
        assertTrue(slowRequested.await(10, TimeUnit.SECONDS));
        cache.cancelDownload(key);
        Intent cancel = shadowOf(app).getNextStartedService();
        // The cancel is handed over through onStartCommand while the transfer thread is still
        // inside onHandleIntent, as a second start from the system would arrive.
        downloader.get().onStartCommand(cancel, 0, 2);
        // Only now is the body released, and the transfer thread is joined with a ten-second cap.
        slowRelease.countDown();
        transfer.join(10000);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(actions().contains("FileDownloader.broadcast.CANCELLED"));
        assertFalse(actions().contains("AudioCache.broadcast.DOWNLOADED"));
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(key).state);
        // No partial file is left at the cache path.
        assertFalse(new File(cache.getFilePath(key)).exists());

        // The queued cancel is no download, and a download queued after it still runs, here into
        // a folder, where it takes the remote file's name.
        assertFalse(shadowOf(downloader.get()).isStoppedBySelf());
        // Cleared so the checks below see only the broadcasts of these two intents.
        broadcasts.clear();
        downloader.get().onHandleIntent(cancel);
        downloader.get().onHandleIntent(new Intent(app, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", base + "/track.wav").putExtra(EXTRA + "TO_PATH", app.getCacheDir().getPath()));
        // All 3000 bytes of the route land under that name in the cache folder.
        assertEquals(3000, new File(app.getCacheDir(), "track.wav").length());
        assertFalse(actions().contains("FileDownloader.broadcast.ERROR"));
        assertFalse(actions().contains("FileDownloader.broadcast.CANCELLED"));

        // A cancel-all request with no extras.
        downloader.get().onStartCommand(new Intent(FileDownloader.ACTION_CANCEL), 0, 3);
        // The worker looper is still paused, so this CANCELLED can only have come from
        // onStartCommand itself.
        assertTrue(actions().contains("FileDownloader.broadcast.CANCELLED"));
    }

    @Test
    public void httpFailuresRefusedTypesAndBadParametersReportErrors() {
        // /missing.wav has no route, so the server answers 404; /page.wav answers with an HTML
        // type.
        cache.downloadDefault(base + "/missing.wav");
        cache.downloadDefault(base + "/page.wav");
        host.run();
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(base + "/missing.wav").state);
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(base + "/page.wav").state);
        // The filter takes ERROR under both prefixes, so the two failures add up to four
        // broadcasts.
        assertEquals(4, actions().stream().filter(a -> a.endsWith("broadcast.ERROR")).count());

        broadcasts.clear();
        // A download intent with FROM_URI but no TO_PATH.
        Robolectric.buildIntentService(FileDownloader.class, new Intent(app, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", base + "/track.wav")).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        // The first broadcast after clearing carries the parameter error message.
        assertEquals("Invalid download parameters", broadcasts.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void theCacheMapIsSavedAndLoadedBackAndMerged() throws Exception {
        cache.setCurrentCache("audio_cache.dat");
        host.run();
        String key = base + "/track.wav";
        cache.downloadDefault(key);
        host.run();
        // Saving is asked for through the service's SAVE_CACHE action, as another component would
        // send it.
        cache.onStartCommand(new Intent("com.mivorio.dev524178.app497720.AudioCache.action.SAVE_CACHE"), 0, 1);
        host.run();
        assertTrue(actions().contains("AudioCache.broadcast.SAVED"));

        // Another screen's cache, saved earlier, holds a second track.
        AudioCacheMap other = new AudioCacheMap();
        // The earlier map holds a path from createFilePath and the downloaded flag, enough for
        // isInCache to report it after a merge.
        other.setFilePath(base + "/other.wav", other.createFilePath(base + "/other.wav"));
        other.setDownloaded(base + "/other.wav", true);
        other.save(app, "Audio71932_cache.dat", new CacheTaskState());

        String path = cache.getFilePath(key);
        // Destroying the service and clearing the static entry for audio_cache.dat makes the new
        // service read the file back instead of reusing the map in memory.
        cache.onDestroy();
        host.run();
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService reloaded = newCacheService();
        reloaded.setCurrentCache("audio_cache.dat");
        host.run();
        assertTrue(reloaded.isInCache(key));
        // The reloaded map keeps the same file path for the key.
        assertEquals(path, reloaded.getFilePath(key));

        // The merge adds the other file's entries while keeping the ones already loaded.
        reloaded.startMerge("Audio71932_cache.dat");
        host.run();
        assertTrue(reloaded.isInCache(key));
        assertTrue(reloaded.isInCache(base + "/other.wav"));
        // The merged file is removed in the background once taken in, hence the wait.
        AppHost.waitFor(() -> !app.getFileStreamPath("Audio71932_cache.dat").exists());
        assertFalse(app.getFileStreamPath("Audio71932_cache.dat").exists());
    }

    @Test
    public void theUpdaterMarksAnItemDownloadedInASavedCache() throws Exception {
        String key = base + "/track.wav";
        // The updater gets a saved cache file name, a key and a path; it writes the change into
        // that file and broadcasts DOWNLOADED.
        Robolectric.buildIntentService(AudioCacheUpdater.class,
                new Intent("com.mivorio.dev524178.app497720.AudioCacheUpdater.action.SET_DOWNLOADED")
                        .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "Audio71937_cache.dat")
                        .putExtra(EXTRA + "KEY", key).putExtra(EXTRA + "PATH", "/data/cache/x_track.wav"))
                .create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(actions().contains("AudioCache.broadcast.DOWNLOADED"));
        AudioCacheMap saved = new AudioCacheMap();
        // Read back into a fresh map to show the change reached the file.
        saved.load(app, "Audio71937_cache.dat", new CacheTaskState());
        assertTrue(saved.isInCache(key));
        // The item name is the last segment of the given path, x_track.wav.
        assertEquals("x_track.wav", saved.getItemName(key));
        assertEquals(CacheItem.CacheState.DOWNLOADED, saved.getState(key));
    }
}
