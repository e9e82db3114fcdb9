/*
 * Reads the title, artist, album and year of an audio file or url into a TrackInfo for the
 * TrackInfoLoader base. load picks the data source call and always releases the retriever.
 */
package com.mivorio.dev524178.app497720;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote or local audio file by its uri.
 */
public class RemoteInfoTask extends TrackInfoLoader<String> {

    public RemoteInfoTask(TagCallback tagCallback, Runnable onFailure) {
        super(tagCallback, onFailure);
    }

    @Override
    TrackInfo load(String uri) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Uris with a scheme go through the variant that takes request headers, here an empty
            // map; anything else is treated as a file path.
            if (uri.contains("://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return tags(retriever);
        } finally {
            // Releases the retriever even when setDataSource or extraction throws.
            retriever.release();
        }
    }

    /**
     * Tags the file lacks stay null, because extractMetadata returns null for them.
     */
    static TrackInfo tags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }
}
