/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one at a time,
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus in the
 * volatile field and in private shared preferences, so other components can poll it through
 * readStatus and the isExpanding-style helpers without binding to the service. A successful load
 * or expand replaces the static currentPlaylist that getCurrentPlaylist returns, and an expand can
 * go on to a save. Cancel intents are caught in onStartCommand on the main thread, which sets a
 * flag, cancels the active loader or expander and stops the service while the worker may still be
 * busy.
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

/**
 * An {@link IntentService} subclass for working with playlists in a background thread. It may be
 * started to do the following actions:
 * <ul>
 * <li><strong>LOAD</strong>: Load the specified playlist from file.</li>
 * <li><strong>EXPAND</strong>: Expand the current playlist; i.e. generate the full playlist from
 * the simple one.</li>
 * <li><strong>SAVE</strong>: Save the current playlist to file.</li>
 * <li><strong>CANCEL</strong>: Stop any currently-running loading, expanding, or saving operation.
 * </li>
 * </ul>
 * <p/>
 * Results are made available via broadcast intents. The following broadcasts may be received:
 * <ul>
 * <li><strong>PLAYLIST_LOADED</strong>: Playlist has been loaded from file.
 * <li><strong>PLAYLIST_EXPANDED</strong>: Playlist has been expanded and made the current playlist.
 * <li><strong>PLAYLIST_SAVED</strong>: Playlist has been saved.
 * <li><strong>ERROR</strong>.</li>
 * </ul>
 * <p/>
 * <p>If a broadcast with action <em>PLAYLIST_LOADED</em> is received, subsequent calls to
 * {@link #getCurrentPlaylist()} will return the loaded playlist.</p>
 */
public class Audio71936_PlaylistManager extends IntentService {
    /**
     * Common prefix of every request and broadcast action; getActionPrefix exposes it to other
     * components.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev524178.app497720.Audio71936.PlaylistManager.";
    /**
     * Name of the private preferences file that holds the persisted status under STATUS_KEY.
     */
    private static final String PREFS_NAME = "com.mivorio.dev524178.app497720.Audio71936.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    // Actions handled by startService()
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Extras for requests sent using startService()
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev524178.app497720.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev524178.app497720.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev524178.app497720.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev524178.app497720.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev524178.app497720.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev524178.app497720.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Zero turns the age check off, because loadPlaylist only checks age when maxAgeMillis is
     * greater than zero.
     */
    static final long MAX_AGE_UNLIMITED = 0;
    /**
     * Used when a LOAD intent has no max-age extra; createLoadIntent always supplies
     * MAX_AGE_UNLIMITED, so this default applies only to LOAD intents built some other way.
     */
    static final long MAX_AGE_24_HOURS = DateUtils.DAY_IN_MILLIS;

    // Intent actions and extras used by broadcasts
    static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a LOAD was not cancelled but produced no playlist; EXTRA_STATUS carries the
     * reason.
     */
    static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Carries EXTRA_STATUS and, when known, the filename or the playlist id involved.
     */
    static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    static final String EXTRA_STATUS = "com.mivorio.dev524178.app497720.PlaylistManager.extra.STATUS";
    static final String EXTRA_FILENAME = "com.mivorio.dev524178.app497720.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev524178.app497720.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Stores (or passes) a reference to the currently-active playlist.
     */
    private static Playlist currentPlaylist;
    /**
     * These are volatile because onStartCommand and onDestroy read or change them on the main
     * thread while onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelRequested;
    /**
     * Kept as fields rather than locals so that onStartCommand and onDestroy can reach the loader
     * or expander in use and cancel it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set in onCreate, which runs before any intent reaches onHandleIntent, so every broadcast
     * below can use it.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio71936_PlaylistManager() {
        super("Audio71936_PlaylistManager");
    }

    /**
     * Builds a LOAD request for startService that accepts the file whatever its timestamp, because
     * the max age is MAX_AGE_UNLIMITED.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio71936_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_UNLIMITED);
        return intent;
    }

    /**
     * Opens the file, rejects it if it is older than maxAgeMillis, then reads it. It returns null
     * on cancellation, failure, staleness or a missing file, and for every case except
     * cancellation status holds the reason. On success it sets FRESH and tells AudioService before
     * the caller publishes the playlist.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        long now = 0;
        long age = 0;
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is read before open, so the time spent opening the file is not counted
                // in the age.
                now = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                    // The load was cancelled or there was an error. Exit immediately.
                    if (playlistLoader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }

                // For example, with now at 1,000,000 and a timestamp of 900,000, age is 100,000
                // ms.
                age = now - playlistLoader.timestamp;
                if (maxAgeMillis > 0) {
                    // Need to validate the age
                    if ((age < 0) || (age > maxAgeMillis)) {
                        // The file is older than allowed.
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                }
                playlist = playlistLoader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException fileNotFound) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException io) {
                io.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns the last persisted status, or UNKNOWN if none has been written. setStatus stores the
     * enum's name(), which valueOf maps back to the constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus value = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains(STATUS_KEY)) {
                String strValue = sharedPrefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                value = PlaylistStatus.valueOf(strValue);
            }
        }
        return value;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Replaces the playlist that getCurrentPlaylist returns and that ACTION_SAVE writes.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves only a non-null playlist to a non-empty filename. Any other input, or an IOException,
     * ends in ERROR_SAVING and an error broadcast with the filename; success sets SAVED and
     * broadcasts PLAYLIST_SAVED. Because status is SAVING while the save runs, onDestroy does not
     * cancel the loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Nothing to save, or saving failed
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Each status change is persisted at once, so readStatus in other components sees the same
     * value as this field.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(STATUS_KEY, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously on the calling thread, so the status is stored before any
     * broadcast that follows.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so setStatus must run first; every caller here does
     * that.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the currently-active playlist.
     *
     * @return the active playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * These helpers read the persisted status, not the field, so any component holding a
     * ContextWrapper can call them.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while status is SAVING, so stopping the service does not cancel
        // a save in progress; a running or pending load is marked cancelled.
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)) {
            if (playlistLoader.isRunning() || playlistLoader.isPending()) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOAD: the persisted status is set to LOADING before reading, so isLoadingOrExpanding
            // reports true for the whole load.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_24_HOURS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation overrides the result: even a successfully read playlist is
                    // dropped and reported as CANCELLED_LOADING.
                    if (cancelRequested || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // FRESH was already persisted inside loadPlaylist, and this assignment
                            // comes before the broadcast, so receivers that call
                            // getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist; // Set after status
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        return;
                    }

                    // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING, also
                    // when the loader reported failure itself.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }
                // Reached when the filename is null or empty.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is read once into a local, so this request works on a single
                // playlist even if setCurrentPlaylist runs meanwhile.
                Playlist currentPlaylist = Audio71936_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    final String oldPlaylistId = currentPlaylist.id;
                    // The four string-array resources describe the tracks in parallel and are
                    // passed together to addTracks; a missing extra reads as 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving requires the flag and a filename that is not empty. A null filename
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Set currentPlaylist to an expanded playlist, if expanded successfully
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before expansion starts stops it here, before any
                    // resources are read.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (playlistExpander != null) {
                                final String[] fileNames;
                                final String[] titles;
                                final String[] descriptions;
                                final String[] trackTypes;
                                fileNames = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);

                                // Copy the playlist's properties to the expander
                                playlistExpander.metadata = currentPlaylist.metadata;
                                playlistExpander.settings = currentPlaylist.settings;
                                playlistExpander.options = currentPlaylist.options;
                                playlistExpander.extras = currentPlaylist.extras;

                                expandedPlaylist = playlistExpander.addTracks(fileNames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that arrives while addTracks or build is running discards the
                    // result.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        // Tell the audio service that the playlist has been expanded
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the playlist becomes current and before the
                        // broadcast goes out.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // Make the expanded playlist current and send the broadcast
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio71936_PlaylistManager.currentPlaylist = expandedPlaylist; // Set after status
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the EXPANDED broadcast and sends its own SAVED or
                        // ERROR broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // The old id tells receivers which playlist failed to expand.
                        broadcastError(null, oldPlaylistId);
                    }
                } else {
                    // Expansion needs a current playlist, normally set by an earlier LOAD.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                return;
            }
            if (ACTION_SAVE.equals(action)) {
                // SAVE writes whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
                return;
            }
            // A CANCEL still reaches this method because super.onStartCommand queues it, and here
            // it does nothing.
            if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect at once instead of waiting behind the request being worked on.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;

                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf leads to onDestroy, which checks the loader and expander again before
                // the service goes away.
                stopSelf(); // Will call onDestroy()
            }
        }

        // Every intent, CANCEL included, is passed on so that IntentService queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startID);
    }
}
