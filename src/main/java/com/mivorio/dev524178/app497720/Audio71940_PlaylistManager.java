/*
 * Runs playlist work as a queued Android IntentService: it loads a playlist file, expands the
 * current playlist with tracks from string-array resources, and saves it. Each step writes a
 * status to shared preferences and announces its outcome through local broadcasts. Load, expand
 * and save requests reach onHandleIntent one at a time on the worker thread. A cancel request is
 * caught in onStartCommand on the main thread, which flags the running loader and expander. The
 * static currentPlaylist links the steps: a successful load or expand stores its result there, and
 * expand and save take their input from it.
 */
package com.mivorio.dev524178.app497720;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio71940_PlaylistManager extends IntentService {
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read and
     * cancel it on the main thread; savePlaylist also replaces it, so during a save it holds the
     * saving loader, not a loading one.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last value passed to setStatus; the broadcast helpers copy its name into
     * EXTRA_STATUS, so setStatus must run before each broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, so once a cancel arrives every later load or expand handled by this
     * service instance reports a cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Static so a loaded or expanded playlist outlives the service instance, which the
     * IntentService destroys once its queue is empty.
     */
    private static Playlist currentPlaylist;

    public Audio71940_PlaylistManager() {
        super("Audio71940_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(context, Audio71940_PlaylistManager.class);
        intent.setAction(ACTION_LOAD);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables the age check
        return intent;
    }

    /**
     * Returns the playlist only if the loader opened it without cancel or failure and it passed
     * the age check; otherwise it returns null and the status says why. With maxAgeMillis of one
     * day (86,400,000) and a file timestamp two days old, age is 172,800,000, so the result is
     * STALE and null; a timestamp in the future gives a negative age and is also STALE; a
     * maxAgeMillis of 0 skips the check.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();

        Playlist playlist = null;
        if (loader != null) {
            try {
                // Taken before open, so the age is measured from when the request started, not
                // from when opening finished.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                // A loader that is cancelled but not failed matches neither branch, so the status
                // stays LOADING and null is returned; onHandleIntent then sees the cancelled
                // loader and reports CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status that saveStatusPref persisted, so other components can query progress
     * without a reference to the service. It gives UNKNOWN when the key is absent. Stored text
     * always comes from name(), so valueOf can map it back.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev524178.app497720.Audio71940.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            String statusText = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusText);
        }
        return status;
    }

    /**
     * Every ACTION_ and BROADCAST_ constant below is built from this prefix, so changing it
     * renames all of them; the EXTRA_ keys use their own literal and are unaffected.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev524178.app497720.Audio71940.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips the save and ends in ERROR_SAVING with
     * an error broadcast. Otherwise the loader is replaced by one wrapping the playlist, and
     * onDestroy leaves it alone while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean ok = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    ok = true;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // ok is true only when save returned without an IOException.
        if (ok) {
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        }
        else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here, so callers waiting for a load also wait while an expand
     * runs.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set up in onCreate, before any intent is handled, so every broadcast helper can use it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is not marked cancelled, so a save in progress is not reported
        // as a cancelled load; the state is set directly rather than through a cancel method.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Updates the field and persists it, so readStatus in other components sees the same value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatusPref(KEY_STATUS, status);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent; intents from
                // createLoadIntent carry 0 and skip the age check.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename never reaches the loader and is reported as
                // ERROR_LOADING.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Any of the three cancel signals wins, even if a playlist was read, and the
                    // request ends as CANCELLED_LOADING with an error broadcast.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            broadcastLoaded(filename, playlist);
                        }
                        else {
                            // Receivers tell STALE, NOT_FOUND and ERROR_LOADING apart through
                            // EXTRA_STATUS in this broadcast.
                            broadcastNotLoaded(filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expand works on the static current playlist, so a load or setCurrentPlaylist
                // must come first; with none, the request ends as ERROR_EXPANDING and the error
                // broadcast carries no filename or playlist id.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    // All four array ids must be supplied, since the default of 0 names no
                    // resource.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test; if the save flag is true,
                    // savePlaylist then rejects the null name and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // A cancel that arrived before expansion started ends the request here without
                    // building anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Only the tracks come from the resource arrays; the rest of the
                                // metadata is carried over from the current playlist.
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.artwork = playlist.artwork;
                                expander.category = playlist.category;

                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel seen by the expander outranks a playlist that was built anyway.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // After the status is EXPANDED, AudioService is notified and the
                            // broadcast stores the result as the current playlist. Only then does
                            // the optional save run, and its SAVED or ERROR_SAVING status replaces
                            // EXPANDED.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            broadcastExpanded(expandedPlaylist);
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current; savePlaylist sets SAVING again and handles a
                // null playlist or filename.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlist = Audio71940_PlaylistManager.currentPlaylist;
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as soon as an intent is delivered, unlike onHandleIntent, which
     * waits in the queue. That lets a cancel reach the job that is running now.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // remember we are cancelled, so running work can stop
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service leads to onDestroy, which again cancels a loader or
                // expander that is still running or pending.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The playlist is stored as current before sending, because the broadcast carries only the
     * filename and id; receivers fetch the playlist through getCurrentPlaylist.
     */
    private void broadcastLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set by loadPlaylist, for example STALE or NOT_FOUND.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Filename and playlist id are optional; a null one is left out of the intent, so receivers
     * find that extra absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status field must already hold the failure or cancel state, since that is what
        // receivers get here.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The preferences name must match the one in readStatus, or status queries would always get
     * UNKNOWN.
     */
    private void saveStatusPref(String pref, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev524178.app497720.Audio71940.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(pref, status.name());
                // commit writes synchronously on the calling thread, so a status is persisted
                // before the broadcast that follows it.
                editor.commit();
            }
        }
    }

    /// Broadcast when a playlist was loaded
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    /// Broadcast when a playlist could not be loaded
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /// Broadcast when a playlist was expanded
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /// Broadcast when a playlist was saved
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /// Broadcast on an error or cancellation
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /// Load a playlist file
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

    /// Expand the current playlist with the track resources
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

    /// Save the current playlist
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    /// Cancel the loading and/or expanding of a playlist
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /// Name of the playlist file
    private static final String EXTRA_FILENAME = "com.mivorio.dev524178.app497720.PlaylistManager.extra.FILENAME";

    /// Whether to save the playlist after expanding it
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev524178.app497720.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /// Playlist ID
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev524178.app497720.PlaylistManager.extra.PLAYLIST_ID";

    /// Maximum age of a playlist file when loading (ACTION_LOAD)
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev524178.app497720.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /// PlaylistStatus (BROADCAST_PLAYLIST_NOT_LOADED or BROADCAST_ERROR)
    private static final String EXTRA_STATUS = "com.mivorio.dev524178.app497720.PlaylistManager.extra.STATUS";

    /// Key for accessing the PlaylistStatus string in the preferences
    private static final String KEY_STATUS = "STATUS";

    /// Resource id of the string array containing filenames for the tracks
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev524178.app497720.PlaylistManager.extra.FILES_RES_ID";

    /// Resource id of the string array containing titles for the tracks
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev524178.app497720.PlaylistManager.extra.TITLES_RES_ID";

    /// Resource id of the string array containing descriptions for the tracks
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev524178.app497720.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /// Resource id of the string array containing track types for the tracks
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev524178.app497720.PlaylistManager.extra.TRACK_TYPES_RES_ID";
}
