/*
 * Keeps a screen's tracks and steps through them sequentially or in a shuffled order under a
 * repeat mode. advance and previous find the current item's position in playOrder, which falls
 * back to item order whenever shuffle is off or the stored order no longer matches the item count.
 * toJson and fromJson turn the playlist into the JSON that PlaylistLoader writes to and reads from
 * a private file with a timestamp. PlaylistExpander collects resource array entries and build
 * turns them into items, reading podcast feeds from the network in place of their entries. Both
 * nested classes stop their loops when another thread marks them cancelled.
 */
package com.mivorio.dev524178.app497720;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of a screen, with the current track, the shuffled play order and the repeat mode.
 */
public class Playlist {

    /**
     * SHUFFLE uses the array drawn by shuffle only while its length equals the item count;
     * otherwise play is sequential.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * ONE_TRACK only repeats a track that completed; a manual skip still moves on. ALL_TRACKS
     * makes both directions wrap around.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the playlist moves on: a user's skip, or the end of the current track. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** AUTOMATIC expands expandable entries while the playlist is built. */
    public enum BuildMode { AUTOMATIC }

    public String id;
    public String name;
    /** The assets folder that asset uris are relative to, or null for the assets root. */
    public String folder;

    // Descriptive values that an expansion carries over from the playlist it expands.
    public String author, album, artist, genre, category, description, imageUrl, link, artwork;
    public String metadata, settings, options, extras;
    public long baseDate;

    // How expandable entries are read: the feed's item tags, the defaults for what an entry or
    // episode leaves out, and the most episodes one feed adds (0: all).
    public String titleTag, descriptionTag, typeTag;
    public String defaultTrackType, defaultDescription;
    public int limitExpandedPlaylistSizeTo;

    /** The entries that the playlist was built from, as in the screens' resource arrays. */
    public String[] files, titles, descriptions, trackTypes;

    /**
     * A new playlist plays in item order and stops after its last track.
     */
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Saved and restored by enum name in toJson and fromJson.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * Protected so that PlaylistExpander can fill it directly while building.
     */
    protected final List<AudioItem> items = new ArrayList<>();
    /** The play order: the item index at each position. */
    private int[] order = new int[0];
    /**
     * -1 means no current track; setCurrentIndex turns any index outside the items into -1.
     */
    private int currentIndex = -1;

    /** Whether the other is this very playlist object. */
    public boolean isSame(Object other) {
        // Compares identity only; isSamePlaylist compares the tracks.
        return this == other;
    }

    /** Logs that a screen hands a playlist to the playback service. */
    public static void logState() {
        Log.d("Playlist", "Handing a playlist to the playback service");
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        // False for every index when the list is empty, so getItem and getUri then return null
        // instead of throwing.
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // With three items, setCurrentIndex(5) and setCurrentIndex(-7) both leave no current
        // track.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // The -1 guard keeps isCurrentIndex(-1) false while there is no current track, which would
        // otherwise match.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first match, so with duplicate tracks the earliest index wins.
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri never matches, so it always yields -1.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Whether the other playlist holds the same tracks, in any play order. */
    public boolean isSamePlaylist(Playlist other) {
        // Items are compared position by position, so the same tracks stored in another item order
        // count as different; the shuffled order array is not consulted.
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Whether the other playlist holds the same tracks and plays them in the same order. */
    public boolean hasSameOrder(Playlist other) {
        // playOrder gives item order when shuffle is off, so a sequential and a shuffled playlist
        // of the same tracks usually differ here.
        return isSamePlaylist(other) && Arrays.equals(playOrder(), other.playOrder());
    }

    /** Draws a new play order; the current track, if any, is played first. */
    public void shuffle() {
        // The current track is left out before shuffling and put back in front. With four items
        // and current index 2 the result could be [2, 0, 3, 1]; with no current track all indices
        // are shuffled.
        List<Integer> indices = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                indices.add(i);
            }
        }
        // A fresh Random is seeded anew on each call, so repeated shuffles differ.
        Collections.shuffle(indices, new Random());
        if (currentIndex != -1) {
            indices.add(0, currentIndex);
        }
        // The array's length is the item count at this moment; items added later make playOrder
        // fall back to item order until the next shuffle.
        order = new int[indices.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = indices.get(i);
        }
    }

    /**
     * Moves to the next track in play order. A finished track is played again when one track
     * repeats; past the last track the playlist starts over when all repeat, and otherwise ends
     * with no current track. Returns whether there is a current track.
     */
    public boolean advance(AdvanceReason reason) {
        // Nothing to play: the current index is left as it is.
        if (items.isEmpty()) {
            return false;
        }
        if (currentIndex == -1) {
            // Starting from no current track picks the first track of the play order, whatever the
            // repeat mode.
            currentIndex = playOrder()[0];
            return true;
        }
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        // If the current item is missing from the play order, positionOf gives -1 and play
        // restarts at the first position. With three items in sequence and current index 2,
        // position 3 ends play when repeat is OFF and goes back to index 0 when it is ALL_TRACKS.
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                currentIndex = -1;
                return false;
            }
            position = 0;
        }
        currentIndex = playOrder()[position];
        return true;
    }

    /**
     * Moves to the previous track in play order; before the first it wraps to the last when all
     * tracks repeat, and otherwise stays on the first.
     */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        // With no current track this lands on the first position; otherwise it steps back one
        // position in play order.
        int position = currentIndex == -1 ? 0 : positionOf(currentIndex) - 1;
        if (position < 0) {
            // From the first position with four items, ALL_TRACKS moves to position 3 and any
            // other mode stays at position 0.
            position = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
        }
        currentIndex = playOrder()[position];
    }

    private int[] playOrder() {
        // The length check drops an order left over from a different item count, for example a
        // three-entry order after a fourth item was added.
        if (shuffleMode == ShuffleMode.SHUFFLE && order.length == items.size()) {
            return order;
        }
        int[] sequential = new int[items.size()];
        for (int i = 0; i < sequential.length; i++) {
            sequential[i] = i;
        }
        return sequential;
    }

    /**
     * Linear scan of the play order; returns -1 when the index does not appear.
     */
    private int positionOf(int index) {
        int[] playOrder = playOrder();
        for (int i = 0; i < playOrder.length; i++) {
            if (playOrder[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /** Whether any entry of the screen's resource arrays is of an expandable track type. */
    public static boolean isExpandable(Context context, int trackTypesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesRes);
        String[] entries = resources.getStringArray(filesRes);
        for (int i = 0; i < types.length && i < entries.length; i++) {
            if (AudioItem.TrackType.parse(types[i], AudioItem.TrackType.AUDIO).isExpandable()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only id, name, folder, the two modes, the player state, the current index, each item's
     * fields and the raw order array are stored. Descriptive values, feed settings and the entry
     * arrays are left out. org.json's put drops a key whose value is null, and optString with a
     * null default restores such keys as null.
     */
    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject().put("id", id).put("name", name).put("folder", folder)
                .put("shuffleMode", shuffleMode.name()).put("repeatMode", repeatMode.name())
                .put("playerState", playerState.name()).put("currentIndex", currentIndex);
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                    .put("description", item.description).put("artist", item.artist)
                    .put("album", item.album).put("year", item.year).put("type", item.trackType.name()));
        }
        JSONArray playOrder = new JSONArray();
        // The stored order array is written as it is, not playOrder, so an unshuffled playlist
        // saves an empty order.
        for (int index : order) {
            playOrder.put(index);
        }
        return json.put("items", tracks).put("order", playOrder);
    }

    static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist();
        playlist.id = json.optString("id", null);
        playlist.name = json.optString("name", null);
        playlist.folder = json.optString("folder", null);
        // A missing mode or state throws JSONException; an unknown name makes valueOf throw
        // IllegalArgumentException, which readPlaylist also catches.
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        playlist.playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));
        JSONArray tracks = json.getJSONArray("items");
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
                    track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("type")));
            item.artist = track.optString("artist", null);
            item.album = track.optString("album", null);
            item.year = track.optString("year", null);
            playlist.items.add(item);
        }
        JSONArray playOrder = json.getJSONArray("order");
        playlist.order = new int[playOrder.length()];
        for (int i = 0; i < playlist.order.length; i++) {
            playlist.order[i] = playOrder.getInt(i);
        }
        // Runs after the items are restored, so the saved index is checked against them; one past
        // the end becomes -1.
        playlist.setCurrentIndex(json.getInt("currentIndex"));
        return playlist;
    }

    /**
     * Reads and writes a playlist file in the app's files folder: a header with the time it was
     * written, then the playlist. A cancel from another thread sets state to CANCELLED.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Public and volatile so another thread can set CANCELLED and the read loop in open sees
         * it on its next pass.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the opened file was written, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;
        private JSONObject content;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        private void setState(LoaderState newState) {
            // CANCELLED cannot be left: every later transition, including FINISHED and FAILED, is
            // ignored.
            if (state != LoaderState.CANCELLED) {
                state = newState;
            }
        }

        /**
         * Reads the file and its header. A missing file throws FileNotFoundException and a read
         * error IOException; a file that is not a playlist fails quietly, leaving state FAILED.
         */
        public void open(Context context, String filename) throws IOException {
            // On success open leaves the state RUNNING; readPlaylist sets FINISHED, so the two are
            // called in that order.
            setState(LoaderState.RUNNING);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (FileInputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                // A cancel ends the read early; the partial bytes are still parsed, and whatever
                // follows leaves the state CANCELLED.
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
                content = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
                // A file without a timestamp fails like non-JSON content: the state becomes FAILED
                // and the previous timestamp stays.
                timestamp = content.getLong("timestamp");
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
            }
        }

        /** The playlist of the file that open read. */
        public Playlist readPlaylist(Context context) throws IOException {
            try {
                // If open did not read a file, content is null; the resulting NullPointerException
                // is caught as a RuntimeException and rethrown as IOException.
                Playlist result = fromJson(content.getJSONObject("playlist"));
                setState(LoaderState.FINISHED);
                return result;
            } catch (JSONException | RuntimeException e) {
                setState(LoaderState.FAILED);
                throw new IOException("Unreadable playlist", e);
            }
        }

        /** Writes the playlist given to the constructor, stamped with the current time. */
        public void save(Context context, String filename) throws IOException {
            setState(LoaderState.RUNNING);
            // MODE_PRIVATE replaces any earlier content of the file. A loader made with the
            // no-argument constructor has no playlist, so its save fails with IOException.
            try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONObject json = new JSONObject().put("timestamp", System.currentTimeMillis())
                        .put("playlist", playlist.toJson());
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                setState(LoaderState.FINISHED);
            } catch (JSONException | RuntimeException e) {
                setState(LoaderState.FAILED);
                throw new IOException("Playlist not saved", e);
            }
        }
    }

    /**
     * Builds a playlist from resource array entries. Podcast entries are feeds: an automatic
     * build reads each feed and adds its episodes in place of the entry. cancel() from another
     * thread stops the build.
     */
    public static class PlaylistExpander extends Playlist {

        /**
         * A build moves from PENDING to RUNNING to FINISHED, unless cancel sets CANCELLED first.
         */
        private enum State { PENDING, RUNNING, FINISHED, CANCELLED }

        /**
         * AUTOMATIC is the only mode, so expandable entries are always read as feeds.
         */
        public BuildMode buildMode = BuildMode.AUTOMATIC;
        /**
         * Volatile so a cancel from another thread reaches the build and feed loops.
         */
        private volatile State state = State.PENDING;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        /** Adds the entries of the four resource arrays. */
        public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes,
                int descriptionsRes, int trackTypesRes) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(trackTypesRes));
        }

        /** Adds entries after those already held; the arrays are read index by index. */
        public PlaylistExpander addTracks(String[] newFiles, String[] newTitles,
                String[] newDescriptions, String[] newTrackTypes) {
            // Each array is joined on its own, so entries line up across calls only when every
            // call passes arrays of one length; files [a, b] plus [c] give [a, b, c].
            files = concat(files, newFiles);
            titles = concat(titles, newTitles);
            descriptions = concat(descriptions, newDescriptions);
            trackTypes = concat(trackTypes, newTrackTypes);
            return this;
        }

        private static String[] concat(String[] first, String[] second) {
            // With nothing held yet, the array passed in is stored itself rather than a copy.
            if (first == null) {
                return second;
            }
            String[] result = Arrays.copyOf(first, first.length + second.length);
            System.arraycopy(second, 0, result, first.length, second.length);
            return result;
        }

        /**
         * Makes the items from the entries. Returns null when cancelled or when a feed cannot
         * be read.
         */
        public Playlist build() {
            // Only a pending expander is marked running, so a cancelled one stays cancelled, skips
            // the loop and returns null.
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            // Cleared first so a second build does not add the entries twice.
            items.clear();
            // An unparseable default type falls back to AUDIO, and an unparseable entry type falls
            // back to that default.
            AudioItem.TrackType fallback = AudioItem.TrackType.parse(defaultTrackType, AudioItem.TrackType.AUDIO);
            for (int i = 0; files != null && i < files.length && !isCancelled(); i++) {
                AudioItem.TrackType type = AudioItem.TrackType.parse(entry(trackTypes, i), fallback);
                // An entry without a description, or past the end of the descriptions, takes
                // defaultDescription.
                String entryDescription = entry(descriptions, i) != null ? entry(descriptions, i) : defaultDescription;
                if (type.isExpandable() && buildMode == BuildMode.AUTOMATIC) {
                    try {
                        // The feed's episodes are added at this point in the list; the entry's own
                        // title is not used.
                        readFeed(files[i], entryDescription);
                    } catch (IOException | XmlPullParserException e) {
                        Log.e("PlaylistExpander", "Could not read feed " + files[i], e);
                        // One unreadable feed drops the whole build: the items read so far stay,
                        // but null is returned.
                        return null;
                    }
                } else {
                    items.add(new AudioItem(files[i], entry(titles, i), entryDescription, type));
                }
            }
            // A cancel during the loop leaves a partial item list and returns null.
            if (isCancelled()) {
                return null;
            }
            state = State.FINISHED;
            // No track is current after a build, so the first advance starts at position 0 and
            // shuffle mixes every item.
            setCurrentIndex(-1);
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                shuffle();
            }
            return this;
        }

        private static String entry(String[] array, int index) {
            // A null or too-short array yields null rather than an exception.
            return array != null && index < array.length ? array[index] : null;
        }

        /** Adds the episodes of an RSS feed: each item's title, description and enclosure url. */
        private void readFeed(String feedUri, String fallbackDescription)
                throws IOException, XmlPullParserException {
            // Each tag name falls back to the usual RSS name when not set.
            String itemTitleTag = titleTag != null ? titleTag : "title";
            String itemDescriptionTag = descriptionTag != null ? descriptionTag : "description";
            String enclosureTag = typeTag != null ? typeTag : "enclosure";
            int added = 0;
            try (InputStream in = new URL(feedUri).openStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the pull parser detect the encoding from the document.
                parser.setInput(in, null);
                AudioItem episode = null;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT
                        && !isCancelled(); event = parser.next()) {
                    // getName is null for text events; the constant-first comparisons and equals
                    // handle that as no match.
                    String tag = parser.getName();
                    // The item tag name is fixed; only the title, description and enclosure tags
                    // can be changed.
                    if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
                        // Each episode starts with no uri, the fallback description and the AUDIO
                        // type. Tags outside an item, such as the channel title, are ignored while
                        // episode is null.
                        episode = new AudioItem(null, null, fallbackDescription, AudioItem.TrackType.AUDIO);
                    } else if (event == XmlPullParser.START_TAG && episode != null) {
                        if (enclosureTag.equals(tag)) {
                            // The uri comes from the url attribute of the enclosure tag, or of the
                            // tag named by typeTag.
                            episode.uri = parser.getAttributeValue(null, "url");
                        } else if (itemTitleTag.equals(tag)) {
                            // nextText reads the element's text and leaves the parser on its end
                            // tag, so the loop's next call continues after the element.
                            episode.title = parser.nextText();
                        } else if (itemDescriptionTag.equals(tag)) {
                            episode.description = parser.nextText();
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(tag) && episode != null) {
                        // The limit counts only episodes kept in this feed, so a limit of 2 keeps
                        // the first two accepted episodes of each feed; those AudioItem.isEmpty
                        // rejects don't count.
                        if (!episode.isEmpty() && (limitExpandedPlaylistSizeTo <= 0
                                || added < limitExpandedPlaylistSizeTo)) {
                            items.add(episode);
                            added++;
                        }
                        episode = null;
                    }
                }
            }
        }
    }
}
