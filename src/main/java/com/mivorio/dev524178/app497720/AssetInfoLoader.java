/*
 * Reads metadata tags from an asset's file descriptor for TrackInfoLoader, and RemoteInfoTask.tags
 * turns the retriever's values into a TrackInfo.
 */
package com.mivorio.dev524178.app497720;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a bundled asset through its file descriptor.
 */
public class AssetInfoLoader extends TrackInfoLoader<AssetFileDescriptor> {

    public AssetInfoLoader(TagCallback tagCallback, Runnable onFailure) {
        super(tagCallback, onFailure);
    }

    @Override
    TrackInfo load(AssetFileDescriptor asset) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit reading to the asset's own bytes within the descriptor.
            // The finally block releases the retriever and closes the asset on success or
            // exception, so the descriptor must not be reused afterwards.
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            return RemoteInfoTask.tags(retriever);
        } finally {
            retriever.release();
            asset.close();
        }
    }
}
