/*
 * Loads, expands and saves one playlist in the background, handling one queued intent at a time on
 * a single worker thread. Each step records a PlaylistStatus in a field and in private shared
 * preferences, so the static is-busy helpers can answer from any context without a running
 * instance. A successful load or expansion is kept in the static lastPlaylist, which later EXPAND
 * and SAVE intents use as their input, so they depend on an earlier LOAD or setLastPlaylist.
 * Results go out as local broadcasts and AudioService callbacks. CANCEL is acted on in
 * onStartCommand on the main thread, which sets volatile state that the worker checks.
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

public class Audio71938_PlaylistManager extends IntentService {

    /**
     * Actions handled by onHandleIntent; CANCEL takes effect earlier, in onStartCommand.
     */
    public static final String ACTION_LOAD = "com.mivorio.dev524178.app497720.Audio71938.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev524178.app497720.Audio71938.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev524178.app497720.Audio71938.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev524178.app497720.Audio71938.PlaylistManager.action.CANCEL";

    // Broadcasts sent by this service tell receivers the file name, the status and the playlist id.
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev524178.app497720.Audio71938.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev524178.app497720.Audio71938.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev524178.app497720.Audio71938.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev524178.app497720.Audio71938.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev524178.app497720.Audio71938.PlaylistManager.broadcast.ERROR";

    private static final String ACTION_PREFIX = "com.mivorio.dev524178.app497720.Audio71938.PlaylistManager.";

    private static final String PREFS_NAME = "com.mivorio.dev524178.app497720.Audio71938.PlaylistManager";

    public static final String EXTRA_KEY_PREFIX = "com.mivorio.dev524178.app497720.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_KEY_PREFIX + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_KEY_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_KEY_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = EXTRA_KEY_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_KEY_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_KEY_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_KEY_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_KEY_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_KEY_PREFIX + "STATUS";

    private static final String KEY_PREF_STATUS = "STATUS";

    /**
     * Static, so it outlives each service instance: LOAD and EXPAND set it, EXPAND reads it as
     * input, and SAVE writes it out.
     */
    private static Playlist lastPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy write these on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the status; setStatus keeps it in step with the stored preference, and
     * broadcastError reads it for its STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio71938_PlaylistManager() {
        super("Audio71938_PlaylistManager");
    }

    /**
     * Max age 0 makes loadPlaylist skip the age check, whereas a LOAD intent without this extra
     * gets the one-day default.
     */
    static Intent createLoadIntent(Context context, String filename )
    {
        Intent intent = new Intent( ACTION_LOAD, null, context, Audio71938_PlaylistManager.class );
        intent.putExtra( EXTRA_FILENAME, filename );
        intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
        return intent;
    }

    /**
     * Opens the file and reads it only if it was not failed, cancelled or too old, then reports
     * FRESH; it returns null whenever nothing was read and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();

                loader.open(this, filename);

                // A cancelled open returns null without changing status, so the caller's
                // cancellation check decides the outcome.
                if (loader.isCancelled() || loader.isFailed()) {
                    if (loader.isFailed()) this.setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }

                long age = now - loader.timestamp;

                // The age is checked only when maxAgeMillis is positive. Example: with one day
                // (86,400,000 ms), a timestamp two days old gives an age of 172,800,000, so the
                // result is STALE; a timestamp in the future gives a negative age and is STALE
                // too.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    this.setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                playlist = loader.readPlaylist(this);
                this.setStatus(PlaylistStatus.FRESH);
                // AudioService is told before onHandleIntent sends the LOADED broadcast.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException ex) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    // Returns the last status stored in the shared preferences.
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Falls back to UNKNOWN when nothing was stored; valueOf throws IllegalArgumentException
        // if the stored text names no PlaylistStatus constant.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_PREF_STATUS)) {
            String playlistStatusName = prefs.getString(KEY_PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(playlistStatusName);
        }
        return status;
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    /**
     * Seeds the playlist that a later EXPAND or SAVE works on.
     */
    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty name ends with ERROR_SAVING and an error broadcast.
     * Otherwise the playlist is wrapped in a loader held in the loader field, where onDestroy sees
     * it and leaves it running while status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }

        this.setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader != null) {
            try {
                this.loader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastSaved(filename);
            } catch (IOException ex) {
                ex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_SAVING);
                this.broadcastError(filename, null);
            }
        }
    }

    /**
     * Each change is persisted at once, so the preference-based helpers match the running service.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatusPref(KEY_PREF_STATUS, status);
    }

    private void broadcastSaved(String filename) {
        final Intent broadcast = new Intent();

        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * commit writes synchronously on the calling thread, so a following readStatus sees the new
     * value.
     */
    private void putStatusPref(String key, PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field as STATUS, so callers must set the failure status first; the
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcast = new Intent();

        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * These helpers read the persisted status, not the field, so they work without a service
     * instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled, since every broadcast goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && loader != null) { // a save in progress is left to finish
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // An expansion that is still pending or running is cancelled the same way.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {

            // LOADING is stored first, so isLoadingOrExpanding reports busy for the whole load.
            this.setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);

            // The default max age is one day.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

            Playlist playlist = null;

            // A null or empty file name ends the load with ERROR_LOADING before anything is
            // opened.
            if (filename != null && !"".equals(filename)) {
                playlist = loadPlaylist(filename, maxAgeMillis);
            } else {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }

            // Cancellation wins even over a playlist that did load: the result is dropped and
            // CANCELLED_LOADING is reported.
            if (cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(filename, null);
                return;
            }


            if (playlist != null) {

                if (playlist != null) {
                    final Intent broadcast = new Intent();

                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    // Stored before the broadcast, so a receiver that responds with EXPAND or SAVE
                    // finds it.
                    lastPlaylist = playlist;

                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    broadcastManager.sendBroadcast(broadcast);
                }
            } else {
                final Intent broadcast = new Intent();

                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                // STATUS here is the reason loadPlaylist set, such as NOT_FOUND, STALE or
                // ERROR_LOADING.
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(broadcast);
            }
        }
        else if( ACTION_EXPAND.equals(action))
        {
            this.setStatus(PlaylistStatus.EXPANDING);

            // Expansion works only on the playlist kept by an earlier LOAD, EXPAND or
            // setLastPlaylist.
            final Playlist playlistToExpand = lastPlaylist;
            if (playlistToExpand == null) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }

            String playlistId = playlistToExpand.id;
            Playlist expandedPlaylist = null;

            // Each id defaults to 0 when absent; getStringArray throws Resources.NotFoundException
            // for an id that names no array, so callers must pass all four.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving needs the flag and a name that is not empty; a null name still passes here
            // and is then rejected by savePlaylist with ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            if (cancelled) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, playlistId);
                return;
            } else if (playlistToExpand != null) {
                Resources res = this.getResources();
                if (res != null) {
                    // The expander takes the source's id and name, and then its artist, genre,
                    // album and image.
                    expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                    if (expander != null) {

                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);

                        expander.artist = playlistToExpand.artist;
                        expander.genre = playlistToExpand.genre;
                        expander.album = playlistToExpand.album;
                        expander.imageUrl = playlistToExpand.imageUrl;

                        // The four resource arrays go to addTracks together, and build yields the
                        // expanded playlist.
                        expandedPlaylist = expander.addTracks( files, titles, descriptions, trackTypes ).build();

                    }
                }
            }

            // A cancel that arrived during expansion discards the result.
            if (expander != null && expander.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, playlistId);
                return;
            }

            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is notified before the broadcast, and lastPlaylist is replaced so
                // that a later SAVE writes the expanded version.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    final Intent broadcast = new Intent();

                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    lastPlaylist = expandedPlaylist;

                    broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                    broadcastManager.sendBroadcast(broadcast);
                }
                // The optional save runs on the same worker thread after the EXPANDED broadcast
                // and sends its own SAVED or error broadcast.
                if (saveAfterExpanding) {
                    this.savePlaylist(expandedPlaylist, filename);
                }
            } else {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, playlistId);
            }
        }
        else if( ACTION_SAVE.equals(action ))
        {
            // Saves whatever lastPlaylist holds; with none, savePlaylist reports ERROR_SAVING.
            this.setStatus(PlaylistStatus.SAVING);
            this.savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
        else if( ACTION_CANCEL.equals(action))
        {
            // cancelling is handled in onStartCommand
        }


    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // onStartCommand runs on the main thread before the intent is queued, so CANCEL
                // takes effect while an earlier intent is still being handled on the worker
                // thread.
                this.cancelled = true;
                if (this.loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any loader or expander
                // still pending or running.
                stopSelf();
            }
        }

        // The CANCEL intent is still passed on and queued, and onHandleIntent then does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
