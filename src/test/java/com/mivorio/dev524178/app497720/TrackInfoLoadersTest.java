package com.mivorio.dev524178.app497720;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoLoadersTest {

    private HttpServer server;
    private String base;
    private final List<Object> results = new ArrayList<>();
    private final TrackInfoLoader.Listener listener = new TrackInfoLoader.Listener() {
        @Override
        public void onInfoLoaded(String uri, TrackInfo trackInfo) {
            results.add(trackInfo);
        }

        @Override
        public void onInfoFailed(String uri, Exception ex) {
            results.add(ex);
        }
    };

    @Before
    public void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] page = (exchange.getRequestHeaders().getFirst("Host").startsWith("localhost")
                    ? "ICY 200 OK" : "<html><body>5,1,9,100,7,128,Band - Song, live</body></html>")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        base = "127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private Object result() throws InterruptedException {
        AppHost.waitFor(() -> !results.isEmpty());
        return results.remove(0);
    }

    @Test
    public void aStatusPageGivesTheStreamFigures() throws Exception {
        new OnlineInfoLoader(listener).execute("http://" + base + "/stream");
        TrackInfo info = (TrackInfo) result();
        assertEquals(1, info.online);
        assertEquals(5, info.currentListeners);
        assertEquals(7, info.uniqueListeners);
        assertEquals(9, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Band - Song, live", info.getStreamTitle());

        new OnlineInfoLoader(listener).execute("http://localhost:" + server.getAddress().getPort() + "/stream");
        assertTrue(result() instanceof ProtocolException);
    }

    @Test
    public void anAssetsTagsComeBack() throws Exception {
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("audio/tone_a.wav");
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        List<String> tags = new ArrayList<>();
        new AssetInfoLoader((title, artist, album, year) -> {
            tags.add(artist);
            tags.add(year);
            results.add(tags);
        }).execute(asset);
        result();
        assertEquals("Band", tags.get(0));
        assertEquals("1999", tags.get(1));
    }
}
