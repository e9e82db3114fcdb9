/*
 * Runs one subclass-defined load on an AsyncTask worker and routes the outcome on the main thread.
 * doInBackground records the source's string form as uri and turns any exception into a negative
 * failure code. onPostExecute uses that code to choose between the failure report plus the failure
 * Runnable, a success report, or the tag callback. The constructor decides whether the listener or
 * the tag callback is set; the other one stays null.
 */
package com.mivorio.dev524178.app497720;

import android.os.AsyncTask;

import java.io.FileNotFoundException;
import java.net.ProtocolException;

/**
 * Loads a track's info off the main thread and reports it to a Listener, or its tags to a
 * TagCallback; a failure also runs the failure Runnable that the loader was given. cancel(true)
 * stops the report.
 */
public abstract class TrackInfoLoader<Source> extends AsyncTask<Source, Void, TrackInfo> {

    /** Failure codes: the server answered with a page that is not a status page. */
    static final int NOT_A_STATUS_PAGE = -1;
    /** The source could not be reached or read. */
    static final int UNREADABLE = -2;
    /** The server answered, but has no such page. */
    static final int NO_PAGE = -3;

    public interface Listener {
        void onInfoLoaded(String uri, TrackInfo trackInfo);

        void onInfoFailed(String uri, int code);
    }

    /** Receives a file's tags; a tag that the file lacks is null. */
    public interface TagCallback {
        void onTagsLoaded(TrackInfo tags);
    }

    private final Listener listener;
    private final TagCallback tagCallback;
    private final Runnable onFailure;
    private String uri;
    /**
     * Stays 0 until a load throws; every failure code is negative, so 0 means success.
     */
    private int failureCode;

    TrackInfoLoader(Listener listener, Runnable onFailure) {
        this.listener = listener;
        this.tagCallback = null;
        this.onFailure = onFailure;
    }

    TrackInfoLoader(TagCallback tagCallback, Runnable onFailure) {
        this.listener = null;
        this.tagCallback = tagCallback;
        this.onFailure = onFailure;
    }

    /** Reads the info of the source; uri names it in the reports. */
    abstract TrackInfo load(Source source) throws Exception;

    @SafeVarargs
    @Override
    protected final TrackInfo doInBackground(Source... sources) {
        // Only the first source is used; String.valueOf gives "null" for a null source instead of
        // throwing.
        uri = String.valueOf(sources[0]);
        try {
            return load(sources[0]);
        } catch (Exception e) {
            // ProtocolException maps to NOT_A_STATUS_PAGE and FileNotFoundException to NO_PAGE;
            // anything else, such as an IllegalArgumentException, maps to UNREADABLE.
            failureCode = e instanceof ProtocolException ? NOT_A_STATUS_PAGE
                    : e instanceof FileNotFoundException ? NO_PAGE : UNREADABLE;
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        // Not reached after cancel(true), because AsyncTask then calls onCancelled instead; with a
        // tag callback, a failure only runs the Runnable.
        if (failureCode != 0) {
            if (listener != null) {
                listener.onInfoFailed(uri, failureCode);
            }
            if (onFailure != null) {
                onFailure.run();
            }
        } else if (listener != null) {
            listener.onInfoLoaded(uri, trackInfo);
        } else if (tagCallback != null) {
            tagCallback.onTagsLoaded(trackInfo);
        }
    }
}
