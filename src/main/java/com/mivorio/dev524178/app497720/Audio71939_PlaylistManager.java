/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onStartCommand sees every intent first on the
 * main thread, so a cancel request can flag the running loader or expander while onHandleIntent is
 * still busy. Every status change goes through setStatus into private shared preferences, which
 * lets the static isLoading, isExpanding and isSavingOrExpanding helpers answer from any component
 * without a service instance. The static currentPlaylist is the hand-off point: a successful load
 * or expand replaces it, and expand and save read it as their input.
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

public class Audio71939_PlaylistManager extends IntentService
{
    /**
     * Obtained in onCreate and used by every broadcast this service sends.
     */
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Set true only by a cancel intent in onStartCommand on the main thread and read by the worker
     * thread, hence volatile.
     */
    private volatile boolean cancelled = false;
    /**
     * In-memory copy of the status last written to preferences; volatile because onDestroy reads
     * it on the main thread to decide whether a save may run to completion.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by each load or save, and kept in a field so onStartCommand and onDestroy can mark
     * it cancelled from another thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Shared by all instances: written by a successful load or expand and by setCurrentPlaylist,
     * read by expand, save and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private static final String PLAYLIST_MANAGER_ACTION = "com.mivorio.dev524178.app497720.Audio71939.PlaylistManager.action.";
    /**
     * This extra prefix lacks the Audio71939 segment, so extra keys do not begin with the value
     * getActionPrefix returns.
     */
    private static final String PLAYLIST_MANAGER_EXTRA = "com.mivorio.dev524178.app497720.PlaylistManager.extra.";
    private static final String PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev524178.app497720.Audio71939.PlaylistManager.";

    private static final String ACTION_SAVE = PLAYLIST_MANAGER_ACTION + "SAVE";
    private static final String ACTION_LOAD = PLAYLIST_MANAGER_ACTION + "LOAD";
    private static final String ACTION_CANCEL = PLAYLIST_MANAGER_ACTION + "CANCEL";
    private static final String ACTION_EXPAND = PLAYLIST_MANAGER_ACTION + "EXPAND";
    private static final String EXTRA_FILENAME = PLAYLIST_MANAGER_EXTRA + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = PLAYLIST_MANAGER_EXTRA + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = PLAYLIST_MANAGER_EXTRA + "STATUS";
    private static final String EXTRA_FILES_RES_ID = PLAYLIST_MANAGER_EXTRA + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = PLAYLIST_MANAGER_EXTRA + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_MANAGER_EXTRA + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = PLAYLIST_MANAGER_EXTRA + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PLAYLIST_MANAGER_EXTRA + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = PLAYLIST_MANAGER_EXTRA + "MAX_AGE_MILLISECS";
    
    /**
     * Broadcast actions sit under PLAYLIST_MANAGER_PREFIX, so a receiver can match all of them
     * against getActionPrefix.
     */
    private static final String PLAYLIST_MANAGER_BROADCAST = PLAYLIST_MANAGER_PREFIX + "broadcast.";
    private static final String PLAYLIST_LOADED = PLAYLIST_MANAGER_BROADCAST + "PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_BROADCAST + "PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED = PLAYLIST_MANAGER_BROADCAST + "PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED = PLAYLIST_MANAGER_BROADCAST + "PLAYLIST_EXPANDED";
    private static final String PLAYLIST_MANAGER_ERROR= PLAYLIST_MANAGER_BROADCAST + "ERROR";
    
    /**
     * A max age of 0 or any negative value turns the age check in loadPlaylist off.
     */
    private static final long NO_MAX_AGE_FOR_PLAYLIST = 0L;
    /**
     * Used when a load intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_FOR_PLAYLIST = DateUtils.DAY_IN_MILLIS;
    /**
     * Expanding saves only when the intent asks for it explicitly.
     */
    private static final boolean DEFAULT_SAVE_AFTER_EXPANDING = false;

    public Audio71939_PlaylistManager()
    {
        super("Audio71939_PlaylistManager");
    }
    
    /**
     * Builds an explicit intent for this service; the zero max age means a load started this way
     * accepts a saved playlist of any age.
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio71939_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, NO_MAX_AGE_FOR_PLAYLIST); 
        return loadIntent;
    }
    
    /**
     * Returns the playlist only when the loader opened it without failing or being cancelled and
     * the age check passes; otherwise returns null with the status naming the reason. A cancelled
     * loader leaves the status at LOADING, and onHandleIntent turns that into CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
    {
        Playlist result = null;
        // Stored in the field before open so a cancel arriving during the open can reach it.
        this.loader = new Playlist.PlaylistLoader();

        if (this.loader != null)
        {
            try
            {
                // Taken before open, so the time spent opening does not count toward the
                // playlist's age.
                final long loadStart = System.currentTimeMillis();
                this.loader.open(this, filename);
                
                if (!this.loader.isFailed() && !this.loader.isCancelled())
                {
                    // With maxAgeMillis 86,400,000 and a timestamp 1,000 ms before loadStart, the
                    // age is 1,000 and the playlist is accepted; a timestamp later than loadStart
                    // gives a negative age and the status STALE.
                    final long playlistAge = loadStart - this.loader.timestamp;
                    
                    if (maxAgeMillis <= NO_MAX_AGE_FOR_PLAYLIST || (playlistAge >= 0 && playlistAge <= maxAgeMillis))
                    {
                        result = this.loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        
                        // AudioService gets the playlist here, before onHandleIntent checks for
                        // cancellation and sends PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(result);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (this.loader.isFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (final FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }
    
    /**
     * Reads the same preferences file and "STATUS" key that writeStatus uses, giving UNKNOWN if no
     * status was ever stored; valueOf throws IllegalArgumentException for a stored name that is
     * not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFIX, Context.MODE_PRIVATE);
        
        if (prefs != null && prefs.contains("STATUS"))
        {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        
        return result;
    }
    
    public static String getActionPrefix()
    {
        return PLAYLIST_MANAGER_PREFIX;
    }

    /**
     * Lets other code supply the playlist that a later expand or save will work on without going
     * through a load.
     */
    static void setCurrentPlaylist(final Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, ends at once as ERROR_SAVING with an error
     * broadcast; otherwise the playlist is wrapped in a new loader and saved, giving SAVED and
     * PLAYLIST_SAVED, or ERROR_SAVING when save throws IOException.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            // Setting SAVING before the save starts is what makes onDestroy leave this loader
            // running.
            setStatus(PlaylistStatus.SAVING);
            
            this.loader = new Playlist.PlaylistLoader(playlist);

            if (this.loader != null)
            {
                try
                {
                    this.loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                }
                catch (final IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }
    
    /**
     * Keeps the field and the stored value in step; the "STATUS" key must match the one readStatus
     * looks up.
     */
    private void setStatus(final PlaylistStatus newStatus)
    {
        this.status = newStatus;
        writeStatus("STATUS", this.status);
    }
    
    private void broadcastSaved(final String filename)
    {
        final Intent broadcast = new Intent();
        broadcast.setAction(Audio71939_PlaylistManager.PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * commit writes synchronously, so a readStatus right after this returns already sees the new
     * value; it runs on the worker thread, so the blocking write stays off the main thread.
     */
    private void writeStatus(final String name, final PlaylistStatus value)
    {
        final SharedPreferences prefs = this.getSharedPreferences(PLAYLIST_MANAGER_PREFIX, Context.MODE_PRIVATE);
        
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(name, value.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra carries the reason, so callers must set the final status before
     * broadcasting; the filename and playlist id extras are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        final Intent broadcast = new Intent();
        broadcast.setAction(Audio71939_PlaylistManager.PLAYLIST_MANAGER_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, this.status.name());

        if (filename != null)
        {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null)
        {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
        this.broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper)
    {
        return Audio71939_PlaylistManager.readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading as well.
     */
    static boolean isLoading(final ContextWrapper contextWrapper)
    {
        boolean isLoading = false;
        
        final PlaylistStatus currentStatus = Audio71939_PlaylistManager.readStatus(contextWrapper);
        
        if (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING)
        {
            isLoading = true;
        }
        
        return isLoading;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
    {
        boolean isSavingOrExpanding = false;
        
        final PlaylistStatus currentStatus = Audio71939_PlaylistManager.readStatus(contextWrapper);
        
        if (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING)
        {
            isSavingOrExpanding = true;
        }
        
        return isSavingOrExpanding;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must exist before any intent is handled, since every outcome is broadcast through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * While a save is in progress its loader is left to finish; otherwise a running or pending
     * loader is marked cancelled. The expander is cancelled whatever the status.
     */
    @Override
    public void onDestroy()
    {
        // If we're saving a playlist at the moment,
        // we want to finish what we are doing
        if (this.status != PlaylistStatus.SAVING)
        {
            if (this.loader != null && (this.loader.isRunning() || this.loader.isPending()))
            {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
            
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending()))
        {
            this.expander.cancel();
        }
        
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is written first so isLoading reports true for the whole request, the
                // filename check included.
                setStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Intents not built by createLoadIntent fall back to a one-day limit.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_FOR_PLAYLIST);
                
                if (filename == null || "".equals(filename))
                {
                    // Filename must not be null or empty
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    final Playlist result = loadPlaylist(filename, maxAgeMillis);
                    
                    // A cancelled loader, the cancelled flag, or a cancelled expander left from an
                    // earlier expand all end as CANCELLED_LOADING.
                    if (cancelled || (this.loader != null && this.loader.isCancelled()) ||
                            (this.expander != null && this.expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (result != null)
                    {
                        // Send notification we have a playlist
                        if (result != null)
                        {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            // currentPlaylist is replaced before the broadcast goes out, so a
                            // receiver calling getCurrentPlaylist gets the new playlist.
                            currentPlaylist = result;
                            
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            this.broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else
                    {
                        // Covers stale, missing and unreadable playlists alike; the status extra,
                        // such as STALE, tells them apart.
                        final Intent broadcast = new Intent();
                        broadcast.setAction(PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        
                        broadcast.putExtra(EXTRA_STATUS, this.status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        this.broadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Works on a snapshot, so a change to currentPlaylist during the expand does not
                // affect this request.
                final Playlist original = currentPlaylist;
                Playlist expanded = null;

                if (original != null)
                {
                    final String originalId = original.id;
                    // An absent resource id extra arrives as 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the boolean extra set to true and a filename other than ""; a
                    // null filename still passes here and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, DEFAULT_SAVE_AFTER_EXPANDING);

                    // A cancel that came in before the work began ends the request here with
                    // nothing built.
                    if (this.cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        return;
                    }
                    else if (original != null)
                    {
                        final Resources resources = this.getResources();

                        if (resources != null)
                        {
                            this.expander = new Playlist.PlaylistExpander(original.id, original.name);

                            if (this.expander != null)
                            {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The expander starts from the original playlist's four arrays
                                // before addTracks receives the arrays read from resources.
                                this.expander.files = original.files;
                                this.expander.titles = original.titles;
                                this.expander.descriptions = original.descriptions;
                                this.expander.trackTypes = original.trackTypes;

                                expanded = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Catches a cancel that arrived while the expanded playlist was being built.
                    if (this.expander != null && this.expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalId);
                    }
                    else if (expanded != null)
                    {
                        // Order: status, AudioService, replace currentPlaylist, broadcast, then
                        // the optional save, whose SAVING and SAVED or ERROR_SAVING overwrite
                        // EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the expanded playlist.
                        AudioService.onPlaylistExpanded(expanded);

                        if (expanded != null)
                        {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = expanded;
                            
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            this.broadcastManager.sendBroadcast(broadcast);
                        }

                        if (saveAfterExpanding)
                        {
                            savePlaylist(expanded, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalId);
                    }
                }
                else
                {
                    // Without a current playlist there is nothing to expand, so the error carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist then overwrites this with SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand
            }
        }
    }
    
    /**
     * Runs on the main thread for each start intent before the superclass queues it, so a cancel
     * reaches the loader and expander while the worker is still busy; the cancel intent is still
     * queued and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            
            if (ACTION_CANCEL.equals(action))
            {
                this.cancelled = true;

                // Cancel any operations
                if (this.loader != null)
                {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (this.expander != null)
                {
                    this.expander.cancel();
                }
                
                // Asks the service to stop; onDestroy then cancels any loader or expander still
                // running.
                stopSelf();
            }
        }
        
        return super.onStartCommand(intent, flags, startId);
    }
}
