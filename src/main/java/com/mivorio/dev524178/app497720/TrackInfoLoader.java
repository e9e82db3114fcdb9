package com.mivorio.dev524178.app497720;

import android.os.AsyncTask;

/**
 * Loads a track's info off the main thread and reports it to a Listener, or its tags to a
 * TagCallback. cancel(true) stops the report.
 */
public abstract class TrackInfoLoader<Source> extends AsyncTask<Source, Void, TrackInfo> {

    public interface Listener {
        void onInfoLoaded(String uri, TrackInfo trackInfo);

        void onInfoFailed(String uri, Exception ex);
    }

    /** Receives a file's tags; a track whose tags cannot be read gives nulls. */
    public interface TagCallback {
        void onTagsLoaded(String title, String artist, String album, String year);
    }

    private final Listener listener;
    private final TagCallback tagCallback;
    private String uri;
    private Exception failure;

    TrackInfoLoader(Listener listener) {
        this.listener = listener;
        this.tagCallback = null;
    }

    TrackInfoLoader(TagCallback tagCallback) {
        this.listener = null;
        this.tagCallback = tagCallback;
    }

    /** Reads the info of the source; uri names it in the reports. */
    abstract TrackInfo load(Source source) throws Exception;

    @SafeVarargs
    @Override
    protected final TrackInfo doInBackground(Source... sources) {
        uri = String.valueOf(sources[0]);
        try {
            return load(sources[0]);
        } catch (Exception e) {
            failure = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        if (listener != null) {
            if (failure != null) {
                listener.onInfoFailed(uri, failure);
            } else {
                listener.onInfoLoaded(uri, trackInfo);
            }
        } else if (tagCallback != null) {
            TrackInfo tags = trackInfo != null ? trackInfo : new TrackInfo();
            tagCallback.onTagsLoaded(tags.title, tags.artist, tags.album, tags.year);
        }
    }
}
