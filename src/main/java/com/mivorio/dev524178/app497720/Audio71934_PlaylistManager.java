/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to local broadcast receivers. Loading reads a file through
 * PlaylistLoader, checks its age and stores the result in a static current playlist. Expanding
 * reads that static playlist, builds a new one from four string-array resources through
 * PlaylistExpander, replaces the current playlist with it and can then save it. Each step writes a
 * PlaylistStatus to a private shared-preferences file, so the static helpers can read progress
 * from any ContextWrapper. Cancel requests are handled on the main thread in onStartCommand, which
 * sets volatile fields that the worker thread checks.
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

import com.mivorio.dev524178.app497720.Playlist.PlaylistExpander;
import com.mivorio.dev524178.app497720.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio71934_PlaylistManager extends IntentService {

    /**
     * Request actions: onHandleIntent handles load, expand and save, while cancel is acted on in
     * onStartCommand before the intent is queued.
     */
    public static final String LOAD_ACTION =
        "com.mivorio.dev524178.app497720.Audio71934.PlaylistManager.action.LOAD";

    public static final String EXPAND_ACTION =
        "com.mivorio.dev524178.app497720.Audio71934.PlaylistManager.action.EXPAND";

    public static final String SAVE_ACTION =
        "com.mivorio.dev524178.app497720.Audio71934.PlaylistManager.action.SAVE";

    public static final String CANCEL_ACTION =
        "com.mivorio.dev524178.app497720.Audio71934.PlaylistManager.action.CANCEL";

    /**
     * The loaded broadcast carries the filename and the playlist id, and the not-loaded broadcast
     * carries the status name and the filename.
     */
    public static final String PLAYLIST_LOADED_ACTION =
        "com.mivorio.dev524178.app497720.Audio71934.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED_ACTION =
        "com.mivorio.dev524178.app497720.Audio71934.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String PLAYLIST_EXPANDED_ACTION =
        "com.mivorio.dev524178.app497720.Audio71934.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String PLAYLIST_SAVED_ACTION =
        "com.mivorio.dev524178.app497720.Audio71934.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * The error broadcast carries the status name at the moment it is sent, plus the filename or
     * playlist id when the caller has one.
     */
    public static final String PLAYLIST_ERROR =
        "com.mivorio.dev524178.app497720.Audio71934.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use this prefix, which is not the same as ACTION_PREFIX, so receivers should read
     * extras through these constants.
     */
    private static final String EXTRA_PREFIX =
        "com.mivorio.dev524178.app497720.PlaylistManager.extra.";

    private static final String ACTION_PREFIX =
        "com.mivorio.dev524178.app497720.Audio71934.PlaylistManager.";

    /**
     * Every action and broadcast string above starts with this prefix, so a caller can match all
     * of this service's actions by it.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * The max-age key is private, and createLoadIntent sets it to 0; a load intent built elsewhere
     * without it gets one day as the limit.
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    // expressed in milliseconds - max age of file to load; older files ignored
    private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Saving after expanding only happens when this flag is true and the filename is not the empty
     * string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /* Keys */
    private static final String STATUS_KEY = "STATUS";

    /**
     * Mirrors the stored status, and is volatile because onDestroy reads it on the main thread
     * while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a cancel request and read by the load and expand paths on the
     * worker thread.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader of the latest load or save, so that cancel and onDestroy can mark it
     * cancelled from the main thread.
     */
    private volatile PlaylistLoader fileLoader;
    private volatile PlaylistExpander playlistBuilder;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives a single service instance: a successful load or expand replaces it,
     * and expand and save read it as their input.
     */
    private static Playlist currentPlaylist;

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so the file is read however
     * old its timestamp is.
     */
    static Intent createLoadIntent(Context context,
                                   final String filename) {
        Intent intent = new Intent(LOAD_ACTION, null, context,
                Audio71934_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Returns null when the read is cancelled, fails, is stale or throws. Status becomes STALE,
     * FRESH, NOT_FOUND or ERROR_LOADING (a failed read too), and is left as it was on cancel.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillisecs) {
        PlaylistStatus errorStatus;
        Playlist playlist = null;
        // The loader is stored in the field before opening, so a cancel arriving during open or
        // read can reach it.
        fileLoader = new PlaylistLoader();
        if (fileLoader != null) {
            try {
                long fileTimestamp, now = System.currentTimeMillis();
                fileLoader.open(this, filename);
                // A cancelled open returns null without changing the status, which stays LOADING
                // until onHandleIntent sees the cancel and writes CANCELLED_LOADING.
                if (fileLoader.isCancelled() || fileLoader.isFailed()) {
                    //cancelled or not loaded
                    if (fileLoader.isFailed()) updateStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    fileTimestamp = fileLoader.timestamp;
                    // For example, with a one-day limit of 86,400,000 ms and a file written two
                    // days ago, fileAge is 172,800,000, so the file is STALE; a timestamp in the
                    // future gives a negative age and is also STALE.
                    long fileAge = now - fileTimestamp;
                    if (maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs)) {
                        // stale file, do nothing
                        updateStatus(PlaylistStatus.STALE);
                    } else { // not cancelled or stale
                        // FRESH is written only after readPlaylist returns, and the playlist goes
                        // to AudioService before onHandleIntent broadcasts it.
                        playlist = fileLoader.readPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        // hand the loaded playlist to the audio service right away
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                return playlist;
            } catch (FileNotFoundException e) {
                // A missing file maps to NOT_FOUND; this catch has to stay ahead of the
                // IOException one, because FileNotFoundException is a subclass of IOException.
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Reached only through an exception, so the status is NOT_FOUND or ERROR_LOADING and
            // the method returns null.
            updateStatus(errorStatus);
        }
        return playlist;
    }

    /**
     * Returns the operation status for the playlist manager, or UNKNOWN if not set.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        // Reads the same preferences file and key that storeStatus writes, so the two names must
        // stay in step.
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
                "com.mivorio.dev524178.app497720.Audio71934.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            // The stored text must be the name of a PlaylistStatus constant, because valueOf
            // throws for any other string.
            if (sharedPreferences.contains(STATUS_KEY))
                playlistStatus = PlaylistStatus.valueOf(
                        sharedPreferences.getString(STATUS_KEY,
                                PlaylistStatus.UNKNOWN.name()));
        } //endif sharedPreferences is accessible
        return playlistStatus;
    }//end readStatus

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast
        // without touching the file system.
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        updateStatus(PlaylistStatus.SAVING);
        // The save loader wraps the playlist and replaces the field, so onDestroy can see that a
        // save is in progress through the SAVING status.
        fileLoader = new PlaylistLoader(playlist);
        if (fileLoader != null) {
            try {
                fileLoader.save(this, filename);
                // SAVED is written before the broadcast, so a receiver that reads the stored
                // status sees the final state.
                updateStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        } //endif fileLoader created
    }//end savePlaylist

    /**
     * Keeps the field and the stored copy together, which lets the static helpers and the
     * broadcasts agree on the state.
     */
    private void updateStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        storeStatus(STATUS_KEY, playlistStatus);
    }//end updateStatus

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }//end broadcastPlaylistSaved

    private void storeStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.mivorio.dev524178.app497720.Audio71934.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                // commit writes synchronously, so the status is stored before the worker thread
                // goes on to the next step.
                editor.commit();
            }
        }
    }//end storeStatus

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read from the field, so callers update it first; every caller in this
        // class does that before calling here.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }//end broadcastError

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the stored status rather than the live field, so they work without a
     * reference to a running service.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * The name passed to IntentService names its worker thread.
     */
    public Audio71934_PlaylistManager() {
        super("Audio71934_PlaylistManager");
    }

    /** {@inheritDoc} */
    @Override
    public void onCreate() {
        super.onCreate();

        // onCreate runs before any intent is handled, so the broadcast manager is set before the
        // first broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }//end onCreate

    /** {@inheritDoc} */
    @Override
    public void onDestroy() {
        // A load is marked cancelled when the service is destroyed, but not while the status is
        // SAVING, so a save that has started is left to finish.
        if (status != PlaylistStatus.SAVING && fileLoader != null) {
            if (fileLoader.isRunning() || fileLoader.isPending())
                fileLoader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistBuilder != null) {
            if (playlistBuilder.isRunning() || playlistBuilder.isPending())
                playlistBuilder.cancel();
        }
        super.onDestroy();
    }//end onDestroy

    /** {@inheritDoc} */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread while the worker may still be busy with an
        // earlier intent, so the cancel flags take effect during that work.
        if (intent != null) {
            String action = intent.getAction();
            if (CANCEL_ACTION.equals(action)) {
                cancelled = true;
                if (fileLoader != null) {
                    fileLoader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                stopSelf();
            }
        }

        // The cancel intent is still passed on to the queue, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * @param intent the Intent containing runtime parameters
     *               {@inheritDoc}
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD_ACTION.equals(action)) {
                // LOADING is stored before the filename is checked, so a bad request briefly shows
                // LOADING and then ERROR_LOADING.
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing max-age extra falls back to one day in milliseconds, while
                // createLoadIntent passes 0 to skip the check.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE,
                        DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                // A cancel can come from the service flag, the loader or an expander left over
                // from an earlier request, and any of them turns the result into
                // CANCELLED_LOADING.
                if (cancelled ||
                        (fileLoader != null && fileLoader.isCancelled()) ||
                        (playlistBuilder != null && playlistBuilder.isCancelled())) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } //endif cancelled
                else {
                    // On success the playlist becomes the static current playlist before the
                    // broadcast, so receivers can fetch it with getCurrentPlaylist.
                    if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(PLAYLIST_LOADED_ACTION);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(loadedPlaylist);
                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(localIntent);
                        } //endif load succeeded
                    } //endif loaded adequately
                    else { // not successfully loaded
                        // A null result, whether stale, missing or failed, is reported with the
                        // status that loadPlaylist stored, so receivers can tell the cause apart.
                        Intent localIntent = new Intent();
                        localIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra(EXTRA_STATUS, status.name());
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(localIntent);
                    } //endif not loaded
                }//end else not cancelled
            } //endif load intent
            else if (EXPAND_ACTION.equals(action)) {
                // Expanding works on the static current playlist, so a load or setCurrentPlaylist
                // has to come first; otherwise the request ends in ERROR_EXPANDING.
                updateStatus(PlaylistStatus.EXPANDING);
                Playlist expanded = null;
                Playlist inputPlaylist = getCurrentPlaylist();
                String inputPlaylistId = null;
                boolean saveAfterExpanding = false;
                Resources resources = null;
                if (inputPlaylist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is captured before building, so error broadcasts name the input playlist
                // even when expansion fails.
                if (inputPlaylist != null) inputPlaylistId = inputPlaylist.id;

                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;

                String filename = null;

                // Each resource id defaults to 0 when its extra is absent; the four arrays are
                // passed to addTracks in files, titles, descriptions, track types order.
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                filename = intent.getStringExtra(EXTRA_FILENAME);

                // A null filename is not equal to the empty string, so with the flag set it still
                // enables saving, and savePlaylist then reports ERROR_SAVING.
                if ("".equals(filename) == false &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
                    saveAfterExpanding = true;

                // A cancel that arrived before building returns with CANCELLED_EXPANDING and the
                // input playlist id.
                if (cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, inputPlaylist.id);
                    return;
                }
                else if (inputPlaylist == null) expanded = null;
                else {
                    resources = getResources();
                    if (resources != null) {
                        // The expander takes the input playlist's id and name, so the expanded
                        // playlist is built under them.
                        playlistBuilder = new PlaylistExpander(inputPlaylist.id, inputPlaylist.name);
                        if (playlistBuilder != null) {
                            String files[] = resources.getStringArray(filesResId);
                            String titles[] = resources.getStringArray(titlesResId);
                            String descriptions[] = resources.getStringArray(descriptionsResId);
                            String trackTypes[] = resources.getStringArray(trackTypesResId);
                            // The expander inherits the base date, the defaults and the size limit
                            // from the input playlist before any tracks are added.
                            playlistBuilder.baseDate = inputPlaylist.baseDate;
                            playlistBuilder.defaultTrackType = inputPlaylist.defaultTrackType;
                            playlistBuilder.defaultDescription = inputPlaylist.defaultDescription;
                            playlistBuilder.limitExpandedPlaylistSizeTo = inputPlaylist.limitExpandedPlaylistSizeTo;
                            // addTracks returns the expander itself, so build runs on the same
                            // builder that now holds all four arrays.
                            expanded = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                        } //endif PlaylistExpander created
                    } //endif resources accessed
                } //endif inputPlaylist is null
                // A cancel that arrives during building is checked after build returns and
                // overrides any result.
                if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, inputPlaylistId);
                } //endif cancelled
                else {
                    if (expanded != null) {
                        // EXPANDED is stored and the playlist handed to AudioService before the
                        // broadcast and before any save.
                        updateStatus(PlaylistStatus.EXPANDED);

                        // hand the expanded playlist to the audio service
                        AudioService.onPlaylistExpanded(expanded);

                        if (expanded != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(PLAYLIST_EXPANDED_ACTION);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one as current, so a later
                            // SAVE_ACTION saves the expanded version.
                            setCurrentPlaylist(expanded);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(localIntent);
                        } //endif expanded adequately
                        // Saving moves the status on from EXPANDED to SAVING and then to SAVED or
                        // ERROR_SAVING, and sends its own broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    } //endif expanded is set
                    else { // not successfully expanded
                        // A null result, for example when the resources could not be read, is
                        // reported as ERROR_EXPANDING.
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, inputPlaylistId);
                    } //endif not expanded
                } //endif not cancelled
            } //endif expand intent
            else if (SAVE_ACTION.equals(action)) {
                // Saves whatever playlist is current, whether loaded or expanded; savePlaylist
                // sets SAVING again and checks the inputs itself.
                updateStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (CANCEL_ACTION.equals(action)) {
                // onStartCommand handles this
            }

        } //endif intent is not null
    } //end onHandleIntent

} //end class Audio71934_PlaylistManager
