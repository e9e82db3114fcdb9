/*
 * Fetches a stream server's status page and turns its comma-separated body into a TrackInfo of
 * listener counts, status, bitrate and stream title. load resolves the page beside the stream url
 * and reads it while checking isCancelled, stopping once about 64 KiB are held. It then cuts out
 * the text between the body tags and parses the fields. A page without that shape, too few fields
 * or a non-numeric count ends in ProtocolException. The listener and onFailure callbacks go
 * unchanged to the TrackInfoLoader base.
 */
package com.mivorio.dev524178.app497720;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream server's status page, /7.html beside the stream:
 * "current,status,peak,max,unique,bitrate,stream title" inside its body. Any other page ends in
 * ProtocolException, a missing one in FileNotFoundException.
 */
public class OnlineInfoLoader extends TrackInfoLoader<String> {

    public OnlineInfoLoader(Listener listener, Runnable onFailure) {
        super(listener, onFailure);
    }

    @Override
    TrackInfo load(String streamUri) throws Exception {
        URL stream = new URL(streamUri);
        HttpURLConnection connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
        // Stream servers answer a player's request with the stream itself, a browser's with the page.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        String page;
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // The size check runs before each write, so the last chunk may carry the buffer up to
            // 4095 bytes past 65536; a cancel stops the read and parses whatever arrived.
            for (int n; (n = in.read(buffer)) != -1 && bytes.size() < 65536 && !isCancelled(); ) {
                bytes.write(buffer, 0, n);
            }
            page = bytes.toString(StandardCharsets.UTF_8.name());
        } finally {
            connection.disconnect();
        }
        String lower = page.toLowerCase();
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        // Both tags are looked up in the lowercased copy, so their case doesn't matter; the
        // offsets still fit the original string because only letters change.
        if (start < 0 || end < start) {
            throw new ProtocolException("Not a status page: " + streamUri);
        }
        // The limit of 7 keeps any commas of the title inside the last field, so
        // "5,1,9,100,42,128,A, B" gives the title "A, B".
        String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 7) {
            throw new ProtocolException("Not a status page: " + streamUri);
        }
        TrackInfo info = new TrackInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            // The second field, the server's status, is stored as the online value.
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            throw new ProtocolException("Not a status page: " + streamUri);
        }
        info.streamTitle = fields[6].trim();
        return info;
    }
}
