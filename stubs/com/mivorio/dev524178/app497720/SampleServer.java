/*
 * Every request gets status 200 whatever its path: paths ending in .xml get FEED, paths ending in
 * 7.html get statusPage and add one to statusRequests, and everything else gets the tone's bytes,
 * with a matching Content-Type.
 */
package com.mivorio.dev524178.app497720;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for the remote side of the sample playlists, which is not part of the app: a web
 * server on this machine (localhost:18089, as the playlists name it) that serves the tracks, a
 * podcast feed with two episodes for any .xml path, and a stream server's 7.html status page.
 * Every track is the bundled tone's bytes.
 */
final class SampleServer implements AutoCloseable {

    static final String FEED = "<rss><channel><title>Sample podcast</title>"
            + "<item><title>Episode 1</title><description>The first episode</description>"
            + "<enclosure url=\"http://localhost:18089/podcast/episode1.wav\"/></item>"
            + "<item><title>Episode 2</title><description>The second episode</description>"
            + "<enclosure url=\"http://localhost:18089/podcast/episode2.wav\"/></item></channel></rss>";
    static final String STATUS_PAGE = "<html><body>3,1,10,100,5,128,Sample Radio - Evening Show</body></html>";
    /** The tracks that the playlists and the feed name. */
    static final String[] TRACKS = {"/audio/remote_track.wav", "/audio/evening_track.wav",
            "/podcast/episode1.wav", "/podcast/episode2.wav", "/audio/morning_track.wav", "/audio/jazz_track.wav",
            "/audio/study_track.wav", "/audio/nature_track.wav", "/audio/news_track.wav", "/audio/night_track.wav",
            "/audio/weekend_track.wav"};

    private final HttpServer server;
    /** The status page that the server gives; a test may swap it for one that is not. */
    volatile String statusPage = STATUS_PAGE;
    volatile int statusRequests;

    SampleServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18089), 0);
        byte[] tone = Files.readAllBytes(Paths.get("src/main/assets/audio/tone_a.wav"));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            statusRequests += path.endsWith("7.html") ? 1 : 0;
            byte[] body = path.endsWith(".xml") ? FEED.getBytes(StandardCharsets.UTF_8)
                    : path.endsWith("7.html") ? statusPage.getBytes(StandardCharsets.UTF_8) : tone;
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".xml") ? "application/rss+xml"
                    : path.endsWith("7.html") ? "text/html" : "audio/wav");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
