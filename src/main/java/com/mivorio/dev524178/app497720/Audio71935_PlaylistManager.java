/*
 * Runs playlist load, expand and save jobs as a background service and reports each outcome
 * through local broadcasts. Intents are handled one at a time on the worker thread in
 * onHandleIntent. Each step's status is kept in a field and also written to private
 * SharedPreferences, so the static isLoading, isExpanding and isSaving checks can read it from any
 * context. The loaded or expanded playlist is kept in a static field that a later expand or save
 * reads, so a load is expected to come first. A cancel request is caught in onStartCommand on the
 * main thread, so it can flag a job that is already running.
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

public class Audio71935_PlaylistManager extends IntentService {
	
	private static final String PREFS_NAME = "com.mivorio.dev524178.app497720.Audio71935.PlaylistManager";
	
	private static final String PREF_STATUS = "STATUS";
	
	private static final String ACTION_EXPAND = "com.mivorio.dev524178.app497720.Audio71935.PlaylistManager.action.EXPAND";
	
	private static final String ACTION_SAVE = "com.mivorio.dev524178.app497720.Audio71935.PlaylistManager.action.SAVE";

	private static final String EXTRA_PREFIX = "com.mivorio.dev524178.app497720.PlaylistManager.extra.";
	
	private static final String EXTRA_FILENAME = "com.mivorio.dev524178.app497720.PlaylistManager.extra.FILENAME";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev524178.app497720.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String ACTION_PREFIX = "com.mivorio.dev524178.app497720.Audio71935.PlaylistManager.";
	
	private static final String ACTION_LOAD = "com.mivorio.dev524178.app497720.Audio71935.PlaylistManager.action.LOAD";

	private static final String ACTION_CANCEL = "com.mivorio.dev524178.app497720.Audio71935.PlaylistManager.action.CANCEL";
	
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev524178.app497720.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_STATUS = "com.mivorio.dev524178.app497720.PlaylistManager.extra.STATUS";

	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev524178.app497720.PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev524178.app497720.PlaylistManager.extra.FILES_RES_ID";
	
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev524178.app497720.PlaylistManager.extra.TITLES_RES_ID";
	
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev524178.app497720.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev524178.app497720.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Shared by all instances and set only after a load or expand succeeds; EXPAND and SAVE read
	 * it as their input.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Holds the reading loader during a load and the writing loader during a save, since
	 * savePlaylist replaces it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;
	
	private volatile boolean cancelled;
	
	/**
	 * A max age of 0 makes loadPlaylist accept the stored playlist however old it is; an intent
	 * without this extra falls back to one day in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String playlistFileName) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio71935_PlaylistManager.class);
		
		loadIntent.putExtra(EXTRA_FILENAME, playlistFileName);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * Returns the playlist only when it is read; otherwise it returns null with the reason in
	 * status, or with status still LOADING if the loader was cancelled. Example: now 1000,
	 * timestamp 400, max age 500 gives age 600, so status becomes STALE and nothing is read.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				long time = System.currentTimeMillis();
				
				loader.open(this, filename);
				
				if (!loader.isCancelled() && !loader.isFailed()) {
					long lastLoaded = loader.timestamp;
					
					long age = time - lastLoaded;
					
					// A negative age, from a timestamp later than now, counts as stale unless the
					// max age is 0 or less.
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
						playlist = loader.readPlaylist(this); 
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService is told about the playlist before the caller broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * EXPANDING counts as both loading and saving, because an expand can end in a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Falls back to UNKNOWN when nothing has been stored yet; a stored name that is not a
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (preferences != null) {
			if (preferences.contains(PREF_STATUS)) {
				String status = preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				
				playlistStatus = PlaylistStatus.valueOf(status);
			}
		}
		
		return playlistStatus;
	}
	
	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (preferences != null) {
			SharedPreferences.Editor edit = preferences.edit();
			
			if (edit != null) {
				edit.putString(key, status.name());
				
				// commit writes synchronously, so a readStatus call made right after sees the new
				// value.
				edit.commit();
			}
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		writeStatus(PREF_STATUS, status);
	}
	
	/**
	 * Sends the current status field as the reason, so setStatus must be called before this; null
	 * filename or id extras are left out.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();

		intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		this.broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();

		intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);

		this.broadcastManager.sendBroadcast(intent);
	}
	
	public Audio71935_PlaylistManager() {
		super("Audio71935_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The loader is not cancelled during SAVING, so an in-progress write is left to finish; a
	 * running expander is cancelled in any state.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				
				// A missing or empty filename is reported as ERROR_LOADING without trying the
				// loader.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					// Cancellation takes priority over a result, so a playlist read just before a
					// cancel is dropped and never becomes current.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);

							// Stored before the broadcast so receivers that call
							// getCurrentPlaylist get this playlist.
							currentPlaylist = playlist;
							
							i.putExtra(EXTRA_FILENAME, filename);
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcastManager.sendBroadcast(i);
						}
					}
					else {
						// Playlist not found or not loaded for some reason
						
						Intent i = new Intent();
						// The status extra carries the reason: NOT_FOUND, STALE or ERROR_LOADING,
						// also when the loader failed without an exception.
						i.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(
								EXTRA_STATUS,
								status.name());
						i.putExtra(
								EXTRA_FILENAME,
								filename);

						broadcastManager.sendBroadcast(i);
					}					
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist expandedPlaylist = null;
				
				Playlist playlist = currentPlaylist;
				
				if (playlist != null) {
					String playlistId = playlist.id;
					
					// Resource ids default to 0 when their extra is missing.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still gives true here; savePlaylist then rejects it and
					// reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// A cancel that arrived earlier stops the job before any resources are read,
					// and the method returns so no other status is set.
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
								// The four arrays are passed in the same order to addTracks, so
								// entries at the same index belong to one track.
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								// The expanded playlist keeps the source playlist's id, name and
								// metadata and gains the tracks from the resource arrays.
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.imageUrl = playlist.imageUrl;
								expander.link = playlist.link;
								
								expandedPlaylist = expander.addTracks(
										files,
										titles,
										descriptions,
										trackTypes).build();
							}
						}
					}

					// Checked after build, so a cancel that arrives during expansion discards the
					// result and leaves currentPlaylist unchanged.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null) {
							Intent i = new Intent();
							i.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);

							// Replaced before the broadcast and before any save, so the save below
							// and later SAVE intents work on the expanded playlist.
							currentPlaylist = expandedPlaylist;
							
							i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

							broadcastManager.sendBroadcast(i);
						}
						
						// The save runs inline on the same worker thread, so status goes from
						// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
							
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);

						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever the last load or expand left; if there is none, savePlaylist
				// reports ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel marks the loader and
	 * expander at once instead of waiting behind the running job. The CANCEL intent is still
	 * queued by super and does nothing in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				
				// Stops the service, which also runs onDestroy and its cancellation of any pending
				// or running expander.
				this.stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The null and empty checks cover both ACTION_SAVE and save-after-expand; in either failure
	 * path the filename, possibly null, goes into the error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// A new loader wraps the playlist for writing and replaces the loader field, so a
			// later cancel or onDestroy affects this save.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null) {
				try {
					loader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);
					
					broadcastPlaylistSaved(filename);
				}
				catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Receivers build broadcast action names from this prefix, for example prefix plus
	 * "broadcast.PLAYLIST_LOADED".
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
