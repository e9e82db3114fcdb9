/*
 * Carries either a stream's listener figures and current title or a file's tags as plain fields,
 * which loaders fill and the info dialog reads; one shared instance marks that there is no
 * information.
 */
package com.mivorio.dev524178.app497720;

/**
 * What the info dialog shows of a track: a live stream's status figures from its server, or the
 * tags of a file.
 */
public class TrackInfo {

    /**
     * Built with the field defaults: figures 0, tags null and stream title "".
     */
    private static final TrackInfo EMPTY = new TrackInfo();

    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    /**
     * Package-private, so only code in this package sets it; it starts as "" rather than null.
     */
    String streamTitle = "";

    public String title;
    public String artist;
    public String album;
    public String year;

    /** The one instance that stands for no information; callers compare with it by identity. */
    public static TrackInfo empty() {
        return EMPTY;
    }

    /** The title of what the stream plays now, or "". */
    public String getStreamTitle() {
        return streamTitle;
    }
}
