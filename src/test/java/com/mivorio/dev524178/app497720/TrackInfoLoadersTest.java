/*
 * Serves a status page from a local HttpServer and runs OnlineInfoLoader against it, collecting
 * each Listener callback, a TrackInfo or a failure code, in results. The loader is pointed at a
 * /stream URL and is answered through the server's /7.html context, on the same host and port. The
 * Host header selects the reply: a request to localhost gets a line that is not a status page, and
 * any other host gets comma-separated figures. result waits for the loader's background work to
 * call back, then takes the oldest entry.
 */
package com.mivorio.dev524178.app497720;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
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
        public void onInfoFailed(String uri, int code) {
            results.add(code);
        }
    };

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, which base and the localhost URLs read back
        // after start.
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
        // The loader calls back from its own work, so the test waits for a result instead of
        // reading results at once.
        AppHost.waitFor(() -> !results.isEmpty());
        return results.remove(0);
    }

    @Test
    public void aStatusPageGivesTheStreamFigures() throws Exception {
        // A null failure action is passed here; only the success path runs.
        new OnlineInfoLoader(listener, null).execute("http://" + base + "/stream");
        TrackInfo info = (TrackInfo) result();
        // The figures go by position: 5 current, 1 online, 9 peak, 100 max, 7 unique, 128 bitrate,
        // and everything after the sixth comma is the title, so its own comma stays in it.
        assertEquals(1, info.online);
        assertEquals(5, info.currentListeners);
        assertEquals(7, info.uniqueListeners);
        assertEquals(9, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Band - Song, live", info.getStreamTitle());

    }

    @Test
    public void eachFailureHasItsCodeAndRunsTheFailureAction() throws Exception {
        int[] failures = new int[1];
        Runnable failed = () -> failures[0]++;
        // Three failures in turn: localhost gets "ICY 200 OK", giving NOT_A_STATUS_PAGE; with the
        // context removed the server answers 404, giving NO_PAGE; with the server stopped nothing
        // answers, giving UNREADABLE. The shared action ran once for each, so the count is 3.
        new OnlineInfoLoader(listener, failed).execute("http://localhost:" + server.getAddress().getPort() + "/stream");
        assertEquals(TrackInfoLoader.NOT_A_STATUS_PAGE, result());
        server.removeContext("/7.html");
        new OnlineInfoLoader(listener, failed).execute("http://" + base + "/stream");
        assertEquals(TrackInfoLoader.NO_PAGE, result());
        server.stop(0);
        new OnlineInfoLoader(listener, failed).execute("http://" + base + "/stream");
        assertEquals(TrackInfoLoader.UNREADABLE, result());
        assertEquals(3, failures[0]);
    }
}
