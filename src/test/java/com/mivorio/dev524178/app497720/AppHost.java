package com.mivorio.dev524178.app497720;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Plays Android's part for the app under Robolectric: runs the app's two bound services, binds
 * the screens to them and delivers the intents that the app starts services with. The media
 * stack knows every source as a 30 second track; external storage is mounted. A server on this
 * machine stands in for the sample playlists' remote side: tracks, a podcast feed with two
 * episodes and a live stream's status page.
 */
final class AppHost implements AutoCloseable {

    static final String FEED = "<rss><channel><title>Sample podcast</title>"
            + "<item><title>Episode 1</title><description>The first episode</description>"
            + "<enclosure url=\"http://localhost:18089/podcast/episode1.wav\"/></item>"
            + "<item><title>Episode 2</title><description>The second episode</description>"
            + "<enclosure url=\"http://localhost:18089/podcast/episode2.wav\"/></item></channel></rss>";
    static final String STATUS_PAGE = "<html><body>3,1,10,100,5,128,Sample Radio - Evening Show</body></html>";

    final HttpServer server;

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio = Robolectric.buildService(AudioService.class).create().get();
    final AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();

    AppHost() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18089), 0);
        byte[] tone = Files.readAllBytes(Paths.get("src/main/assets/audio/tone_a.wav"));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.endsWith(".xml") ? FEED.getBytes(StandardCharsets.UTF_8)
                    : path.endsWith("7.html") ? STATUS_PAGE.getBytes(StandardCharsets.UTF_8) : tone;
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".xml") ? "application/rss+xml"
                    : path.endsWith("7.html") ? "text/html" : "audio/wav");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (String action : new String[] {"START", "PLAY"}) {
            Intent bind = new Intent("com.mivorio.dev524178.app497720.audio.action." + action, null, app, AudioService.class);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), audio.onBind(bind));
        }
        Intent bindCache = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache, bindCache.getComponent(), cache.onBind(bindCache));
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** Delivers the started intents, and those they start, until none is left. */
    void run() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            ComponentName component = started.getComponent();
            // Robolectric lists the screens' binds among the starts: START and a bare intent bind.
            if (started.getAction() == null ? component.getClassName().equals(AudioCacheService.class.getName())
                    : started.getAction().endsWith("audio.action.START")) {
                continue;
            }
            if (component.getClassName().equals(AudioService.class.getName())) {
                audio.onStartCommand(started, 0, 1);
            } else if (component.getClassName().equals(AudioCacheService.class.getName())) {
                cache.onStartCommand(started, 0, 1);
            } else {
                try {
                    Class<?> type = Class.forName(component.getClassName());
                    if (IntentService.class.isAssignableFrom(type)) {
                        Robolectric.buildIntentService(type.asSubclass(IntentService.class), started).create().handleIntent();
                    }
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
