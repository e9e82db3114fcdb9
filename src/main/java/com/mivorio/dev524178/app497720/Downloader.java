/*
 * Streams an HTTP response body into a temporary file and renames it to the target only when the
 * whole body was read and the listener never asked to stop. Errors surface as IOException. The
 * listener gets the advertised length once, then running totals spaced by its interval.
 */
package com.mivorio.dev524178.app497720;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a uri over HTTP into a file, reporting progress and stopping when told to.
 */
public class Downloader {

    public interface ProgressListener {
        /** Bytes between two progress reports. */
        int getProgressInterval();

        void setTotalBytes(long totalBytes);

        /** Returns true to stop the download. */
        boolean onProgress(long bytesDownloaded);
    }

    /**
     * Writes the body into a ".part" file beside the target, renamed once complete. A refused
     * mime type or a status other than 2xx throws; a stop leaves no file.
     */
    public static void download(String uri, File file, String acceptHeader,
            Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        // Writing to a sibling ".part" file means the target path only ever receives a complete
        // body.
        File part = new File(file.getPath() + ".part");
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int status = connection.getResponseCode();
            // Integer division accepts 200 to 299: 204 / 100 gives 2, while 304 gives 3 and
            // throws.
            if (status / 100 != 2) {
                throw new IOException("HTTP " + status + " for " + uri);
            }
            String type = connection.getContentType();
            // Only the part before any parameters counts, lowercased, so "Audio/MPEG; charset=x"
            // is checked as "audio/mpeg"; a missing header gives "".
            String mimeType = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType + " for " + uri);
            }
            listener.setTotalBytes(connection.getContentLengthLong());
            long total = 0;
            long reported = 0;
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                for (int n; !stopped && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    total += n;
                    // With an interval of 65536 and full 16384-byte reads, a report follows every
                    // fourth read; shorter reads move it to the first total at least 65536 past
                    // the last report.
                    if (total - reported >= listener.getProgressInterval()) {
                        reported = total;
                        stopped = listener.onProgress(total);
                    }
                }
            }
            // An unreported tail gets one last report at the full total, and the listener can
            // still stop the download there.
            if (stopped || (reported != total && listener.onProgress(total))) {
                part.delete();
                return;
            }
            if (!part.renameTo(file)) {
                throw new IOException("Cannot write " + file);
            }
        } finally {
            connection.disconnect();
            // On an exception this removes the partial file; after a successful rename it finds
            // nothing.
            part.delete();
        }
    }
}
