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
 * Runs each intent one at a time on a single worker thread. Every status change is written to
 * shared preferences. Any context can read it through getStatus without binding to the service,
 * and it survives after the service stops.
 */
public class Audio71937_PlaylistManager extends IntentService {
	
	/**
	 * This is the name of an intent action that tells the IntentService to
	 * load the playlist. Extras include:
	 * PARAM_FILENAME and PARAM_MAX_AGE
	 */
	public static final String ACTION_LOAD = "com.mivorio.dev524178.app497720.Audio71937.PlaylistManager.action.LOAD";
	
	/**
	 * This is the name of an intent action that tells the IntentService to
	 * save the playlist. Extras include: 
	 * PARAM_FILENAME
	 */
	public static final String ACTION_SAVE = "com.mivorio.dev524178.app497720.Audio71937.PlaylistManager.action.SAVE";
	
	/**
	 * This is the name of an intent action that tells the IntentService to
	 * expand the playlist. Extras include:
	 * PARAM_FILES_RES_ID, PARAM_TITLES_RES_ID, PARAM_DESCRIPTIONS_RES_ID,
     * PARAM_TRACK_TYPES_RES_ID
	 */
	public static final String ACTION_EXPAND = "com.mivorio.dev524178.app497720.Audio71937.PlaylistManager.action.EXPAND";
	
	/**
	 * This is the name of an intent action that tells the service to
	 * cancel its current work and stop.
	 */
	public static final String ACTION_CANCEL = "com.mivorio.dev524178.app497720.Audio71937.PlaylistManager.action.CANCEL";
	
	/**
	 * Extra intent parameter for loading and saving the playlist.
	 */
	public static final String PARAM_FILENAME = "com.mivorio.dev524178.app497720.PlaylistManager.extra.FILENAME";	

	/**
     * Extra intent parameter for the maximum age, in milliseconds, for which
     * a stored playlist is valid.
     */
    public static final String PARAM_MAX_AGE = "com.mivorio.dev524178.app497720.PlaylistManager.extra.MAX_AGE_MILLISECS";	
    
    /**
	 * Extra intent parameter for expanding the playlist.
	 */
	public static final String PARAM_FILES_RES_ID = "com.mivorio.dev524178.app497720.PlaylistManager.extra.FILES_RES_ID";
    
    /**
	 * Extra intent parameter for expanding the playlist.
	 */
	public static final String PARAM_TITLES_RES_ID = "com.mivorio.dev524178.app497720.PlaylistManager.extra.TITLES_RES_ID";
	
    /**
	 * Extra intent parameter for expanding the playlist.
	 */
	public static final String PARAM_DESCRIPTIONS_RES_ID = "com.mivorio.dev524178.app497720.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
    /**
	 * Extra intent parameter for expanding the playlist.
	 */
	public static final String PARAM_TRACK_TYPES_RES_ID = "com.mivorio.dev524178.app497720.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
    /**
	 * Extra intent parameter for expanding the playlist.
	 */
	public static final String PARAM_SAVE_AFTER_EXPANDING = "com.mivorio.dev524178.app497720.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Broadcast action that can be sent when the playlist has successfully been loaded.
	 */
	public static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.mivorio.dev524178.app497720.Audio71937.PlaylistManager.broadcast.PLAYLIST_LOADED";	
	
	/**
	 * Broadcast action that can be sent when the playlist has not been loaded.
	 */
	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev524178.app497720.Audio71937.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	/**
     * Broadcast action that can be sent when the playlist has successfully been saved.
     */
    public static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.mivorio.dev524178.app497720.Audio71937.PlaylistManager.broadcast.PLAYLIST_SAVED";  
    
    /**
	 * Broadcast action that can be sent when the expanded playlist has successfully 
     * been created.
	 */
	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev524178.app497720.Audio71937.PlaylistManager.broadcast.PLAYLIST_EXPANDED";  
    
    /**
     * Broadcast action for an error.
     */
    public static final String BROADCAST_ACTION_ERROR = "com.mivorio.dev524178.app497720.Audio71937.PlaylistManager.broadcast.ERROR";	
    
    // Extra parameters for broadcasts
    public static final String EXTRA_STATUS = "com.mivorio.dev524178.app497720.PlaylistManager.extra.STATUS";	
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev524178.app497720.PlaylistManager.extra.PLAYLIST_ID";	
    
    /**
     * Shared by all callers in the process. It is null until a LOAD or EXPAND succeeds or
     * setCurrentPlaylist is called. SAVE and EXPAND use whatever it holds when their intent is
     * handled.
     */
    private static Playlist currentPlaylist = null;
    

    // -----------------------------------------------------
    // Constants
    // -----------------------------------------------------
    protected static final long DEFAULT_MAX_AGE = DateUtils.DAY_IN_MILLIS;
    private static final String PREFS_NAME = "com.mivorio.dev524178.app497720.Audio71937.PlaylistManager";   // Used for the Status preference
	/**
	 * The stored value is PlaylistStatus.name() and is read back with valueOf. Renaming or
	 * removing an enum constant makes an already stored value throw IllegalArgumentException.
	 */
	private static final String PREFS_STATUS_KEY = "STATUS";     // Used to store the most recent status
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread, while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Only ever set to true. After one CANCEL, every later LOAD or EXPAND handled by this instance
	 * is treated as cancelled.
	 */
	private volatile boolean cancelled;		// Flag that indicates the service was cancelled.
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Replaced by each load or save so the main thread can cancel the one in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Creates the playlist manager service.
	 */
	public Audio71937_PlaylistManager() {
		// The name is given to the worker thread.
		super("Audio71937_PlaylistManager");
	}
	
	/**
	 * Creates an intent for loading the playlist from local storage.
	 * @param activity The context that the intent is being used in.
	 * @param fileName Name of the local file used to store the playlist.
	 * @return An intent.
	 */
	static Intent createLoadIntent(Context activity, String fileName) {
	    Intent intent = new Intent(ACTION_LOAD, null,
                activity, Audio71937_PlaylistManager.class);
	    intent.putExtra(PARAM_FILENAME, fileName);
	    // The L keeps this a long extra; an int extra would make getLongExtra fall back to
	    // DEFAULT_MAX_AGE. A value of 0 skips the age check, because loadPlaylist tests age only
	    // when maxAge > 0.
	    intent.putExtra(PARAM_MAX_AGE, 
	            0L);   // 0 = No restriction on age for this playlist
        return intent;
	}

	/**
	 * Loads a playlist from local storage.
	 * @param fileName The filename for the local file where the playlist is stored.
	 * @param maxAge The maximum age, in milliseconds, for which the playlist will be valid.
	 * @return An instance of Playlist that was loaded from disk, or null if it does 
	 *   not exist or is older than maxAge.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		
		Playlist newPlaylist = null;
		
		// Assigned to the field before any reading so a CANCEL arriving on the main thread can
		// reach it.
		loader = new Playlist.PlaylistLoader();
		// Shadows the field and is used only on the two failure paths; setStatus still updates the
		// field.
		PlaylistStatus status;
		if (loader != null) {
			try {
				// Current time, used to check the age of the stored playlist
				long nowMilliseconds = System.currentTimeMillis();
				
				// Get the time-stamp from the local file where it was stored last time
				loader.open(this, fileName);
				
				// If the loader has not been cancelled or failed...
				if (!loader.isCancelled() && !loader.isFailed()) {
					// If the playlist is too old, regard it as invalid
					long elapsedTime = nowMilliseconds - loader.timestamp;
					// A negative elapsed time means the stored timestamp lies in the future, and
					// that counts as stale too. Example: maxAge 86,400,000 (one day) and a file
					// stamped 90,000,000 ms ago gives STALE.
					if ((maxAge > 0) && ((elapsedTime < 0) || 
							(elapsedTime > maxAge))) {
						// Time stamp is old, so playlist is not usable
						setStatus(PlaylistStatus.STALE);
					} else {
						// Time stamp is OK, so attempt to load playlist

						// Load the playlist from local storage.
						newPlaylist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// Perform some necessary initialization on the playlist items
                        AudioService.onPlaylistLoaded(newPlaylist);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// If the loader is already cancelled after reading the timestamp, this returns
				// null. The status then stays as the caller left it, which is LOADING.
				return newPlaylist;
			} catch (FileNotFoundException ex1) {
                // If specified file does not exist
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException ex2) {
				ex2.printStackTrace();
				// Any other read failure. Unless a cancel is seen, the caller reports it through
				// BROADCAST_ACTION_PLAYLIST_NOT_LOADED with this status.
				status = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(status);
		}
		return newPlaylist;
	}
		
	/**
	 * Returns the most recent status of the service.
	 * @param activity The context that the intent is being used in.
	 * @return The last known status of the service.
	 */
	static PlaylistStatus getStatus(ContextWrapper activity) {
		// Returned when no status has ever been stored.
		PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPref = activity.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if ((sharedPref != null) && sharedPref.contains(PREFS_STATUS_KEY)) {
			storedStatus =  
					PlaylistStatus.valueOf(
							sharedPref.getString(PREFS_STATUS_KEY, storedStatus.name())); 
		}
		return storedStatus;
	}
	
	public static String getActionPrefix() {
		return PREFS_NAME + ".";
	}

	/**
	 * Replaces the playlist that later SAVE and EXPAND intents will use.
	 */
	static void setCurrentPlaylist(Playlist aPlaylist) {
		currentPlaylist = aPlaylist;
	}
	
	/**
	 * Saves the current playlist to local storage.
	 * @param playlist The playlist to save
	 * @param fileName The filename to use for the local storage file; if this is null 
	 *  or an empty string, an error is broadcast.
	 */ 
	private void savePlaylist(Playlist playlist, String fileName) {
		// Starts true, so a null playlist, a null or empty file name, or an IOException all end as
		// ERROR_SAVING with an error broadcast.
		boolean error = true;
		
		if ((playlist != null) && (fileName != null) && 
				(!"".equals(fileName))) {
			
			// Update status notification
			setStatus(PlaylistStatus.SAVING);

			// Replaced so a CANCEL can reach this save; onDestroy leaves it alone while the status
			// is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, fileName);
					error = false;
					// SAVED is set and broadcast only if save returned without throwing.
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			} else {
				return;
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// fileName may be null here; broadcastError then leaves out the file name extra.
			broadcastError(fileName, null);
		}
	}

	/**
	 * Sets the status of the service and saves the new status.
	 * @param newStatus The new status to store and broadcast.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field is set first because broadcastError reads it.
		status = newStatus;
		storeStatus(PREFS_STATUS_KEY, newStatus);	
	}
	
	/**
	 * Broadcasts the fact that the playlist has been saved successfully.
	 * @param fileName The playlist's filename.
	 */
	private void broadcastPlaylistSaved(String fileName) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(PARAM_FILENAME, fileName);
		broadcastManager.sendBroadcast(broadcast);							   			
	}
	
	/**
	 * Stores the given status in the shared preferences file.
	 * @param prefID The preference ID in which to store the status.
	 * @param newStatus The new status to store.
	 */
	private void storeStatus(String prefID, PlaylistStatus newStatus) {
		SharedPreferences sharedPref = 
				getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
	           	editor.putString(prefID, newStatus.name());
	           	// commit writes synchronously, so getStatus in another component sees the new
	           	// value once setStatus returns.
	           	editor.commit();
	        }
		} 
	}

	/**
	 * Broadcasts an error event, together with its cause.
	 * @param fileName Name of the playlist file. May be null.
	 * @param playlistID ID of the playlist that was being processed when the
	 *  error occurred. May be null.
	 */
	private void broadcastError(String fileName, String playlistID) {
		// Send result to UI via a local broadcast
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status field, so callers must call setStatus before broadcastError.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcast.putExtra(PARAM_FILENAME, fileName);
		}
		if (playlistID != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(broadcast);							   								
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the stored status, which keeps its last value after the service stops.
	 */
	static boolean isExpanding(ContextWrapper activity) {
		return getStatus(activity) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading as well.
	 */
	static boolean isLoading(ContextWrapper activity) {
		PlaylistStatus status = getStatus(activity);
		return (status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as saving as well.
	 */
	static boolean isSaving(ContextWrapper activity) {
		PlaylistStatus status = getStatus(activity);
		return (status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING);
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	    // Set here because onCreate runs before any intent reaches onHandleIntent, and every
	    // broadcast goes through this manager.
	    broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// Cancel a loader that is still busy, unless a save is in progress
		if ((status != PlaylistStatus.SAVING) && 
				(loader != null) && (loader.isPending() || loader.isRunning())) {
	    	// Cancel loader
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// Stop an expander that is still busy
		if (!(expander == null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Runs on the worker thread. CANCEL is acted on in onStartCommand; when its intent later
	 * arrives here it does nothing. A null intent or an unknown action is also ignored.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = null;
		Intent broadcast;
		Playlist playlist = null;
		String action;
		if (intent != null) {
			action = intent.getAction();
			
			// Determine which action the intent wants to perform
			if (ACTION_LOAD.equals(action)) {
				// If action is LOAD
				setStatus(PlaylistStatus.LOADING);
				fileName = intent.getStringExtra(PARAM_FILENAME);
				// Without the extra, the one-day default applies, while createLoadIntent always
				// passes 0.
				long maxAge = intent.getLongExtra(PARAM_MAX_AGE, 
						DEFAULT_MAX_AGE);
				// A null or empty name fails at once with ERROR_LOADING, without creating a
				// loader.
				if ((fileName != null) && (!"".equals(fileName))) {
					playlist = loadPlaylist(fileName, maxAge);
					
					// If user cancelled the load operation, then do not
					// broadcast an END message.
					if (cancelled || (loader != null) && loader.isCancelled() ||
							expander != null && expander.isCancelled()) {
						// Cancellation wins over a result, so a playlist that loaded fully is
						// dropped. Any cancel signal counts, including an expander still held from
						// an EXPAND handled earlier by this instance.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						// If successful, then notify the UI thread
						// that the playlist has been loaded.
						if(playlist != null) {
							broadcast = new Intent();
							broadcast.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Published before the broadcast so a receiver calling
							// getCurrentPlaylist gets this playlist. On failure, the previous
							// playlist stays.
							currentPlaylist = playlist;
							broadcast.putExtra(PARAM_FILENAME, fileName);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						// If unsuccessful, notify the UI thread that it should 
						// query this service for an error. 
						broadcast = new Intent();
						broadcast.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// This is the status as loadPlaylist left it: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(PARAM_FILENAME, fileName);
						broadcastManager.sendBroadcast(broadcast);							   
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expand the current playlist
				setStatus(PlaylistStatus.EXPANDING);

				Playlist expandedPlaylist = null;
				// Read once so the whole expansion works on one playlist even if currentPlaylist
				// is replaced meanwhile.
				Playlist sourcePlaylist = currentPlaylist;
				
				if (sourcePlaylist != null) {
					Resources res;
					String playlistID = sourcePlaylist.id;
					// All four resource IDs are required. 0 is not a valid resource ID, and
					// getStringArray throws Resources.NotFoundException for it.
					int filesResID = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
					int titlesResID = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
					int descriptionsResID = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResID = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
					fileName = intent.getStringExtra(PARAM_FILENAME);
					// A missing file name gives null, which passes the empty-string test. Saving
					// is then attempted and ends in ERROR_SAVING.
					boolean saveAfterExpanding = 
							!"".equals(fileName) &&
							intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false);
					// The flag is checked only before expanding; a cancel during expansion shows
					// up through expander.isCancelled below.
					if (cancelled) {
						// If user cancelled the action, then do not
						// broadcast an END message.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						if ((res = getResources()) != null) {
							// Create a new expander
							expander = new Playlist.PlaylistExpander(
									sourcePlaylist.id, sourcePlaylist.name);
							
							if (expander != null) {
								// Populate it with data from the current playlist
								String[] filenames = res.getStringArray(filesResID);
								String[] titles = res.getStringArray(titlesResID);
								String[] descriptions = res.getStringArray(descriptionsResID);
								String[] trackTypes = res.getStringArray(trackTypesResID);						
								// The metadata comes from the source playlist, but the tracks come
								// only from the four resource arrays.
								expander.author = sourcePlaylist.author;
								expander.album = sourcePlaylist.album;	
								expander.description = sourcePlaylist.description;			
								expander.imageUrl = sourcePlaylist.imageUrl;		
								expandedPlaylist = 
										expander.addTracks(filenames, titles, 
												descriptions, trackTypes).build();
							}
						}
					}
					// Checked before the result so a cancelled expansion is never published, even
					// if expand returned a playlist.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else if (expandedPlaylist != null){  // If successfully expanded
						setStatus(PlaylistStatus.EXPANDED);
						
						// Let the audio service bring the expanded playlist up to date
						AudioService.onPlaylistExpanded(expandedPlaylist);

						// If successful, then notify the UI thread
						// that it should access the new playlist.
						if(expandedPlaylist != null) {
							broadcast = new Intent();
							broadcast.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}

						// Optionally save the expanded playlist to file
						if (saveAfterExpanding) {
							// Runs after the EXPANDED broadcast, so the stored status then moves
							// on to SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				} else {
					// There is no current playlist to expand, so neither a file name nor an ID is
					// sent.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				fileName = intent.getStringExtra(PARAM_FILENAME);

				// Saves whatever currentPlaylist holds now; if it is null, the result is
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startID) {
		// If this is an intent requesting the service to cancel, then 
		// cancel the running work and stop the service.
		String action = null;
		// Runs on the main thread before the intent is queued, so a CANCEL takes effect while
		// another intent is still being handled.
		if ((intent != null) && ACTION_CANCEL.equals(action = intent.getAction())) {
			cancelled = true;
			
	    	if (loader != null) {
	    		// Cancel loader
	    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    	}
	    	
	    	if (expander != null) {
	    		// Stop expanding
	    		expander.cancel();
	    	}
			
			// Stop the service. This does not take effect until
			// onHandleIntent exits.
			stopSelf();
		}
		// The CANCEL intent is still queued and later reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startID);
	}
}
