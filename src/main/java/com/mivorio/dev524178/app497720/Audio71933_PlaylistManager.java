/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, driven by ACTION_* intents and reported through local broadcasts. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so the static status
 * queries can read it from other components. A static current playlist links the actions: a
 * successful load or expand replaces it, and expand and save work from it, so a load or
 * setCurrentPlaylist must come first. Cancellation arrives through onStartCommand on the main
 * thread and flags the running loader or expander, which the worker checks afterwards.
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

public class Audio71933_PlaylistManager extends IntentService {

	public static final String ACTION_PREFIX = "com.mivorio.dev524178.app497720.Audio71933.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev524178.app497720.PlaylistManager.extra.";
	private static final String PREFS_NAME = "com.mivorio.dev524178.app497720.Audio71933.PlaylistManager";

	public static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
	public static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";
	public static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX+"FILENAME";
	/**
	 * Age limit in milliseconds for a load: a value of 0 or less skips the staleness check, and
	 * when the extra is absent onHandleIntent uses one day.
	 */
	public static final String EXTRA_MAX_AGE = EXTRA_PREFIX+"MAX_AGE_MILLISECS";

	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";

	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX+"broadcast.ERROR";

	public static final String EXTRA_STATUS = EXTRA_PREFIX+"STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"PLAYLIST_ID";

	/**
	 * Mirrors the persisted status for this service instance; volatile because onDestroy reads it
	 * on the main thread while the worker writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives a single service instance; EXPAND and SAVE both start from it.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcaster;
	/**
	 * Set only by a CANCEL intent and never cleared, so later loads and expands handled by this
	 * instance report cancellation once they reach its check.
	 */
	private volatile boolean cancelled;
	/**
	 * Shared by load and save; onStartCommand and onDestroy touch it from the main thread to
	 * cancel, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Audio71933_PlaylistManager() {
		super("Audio71933_PlaylistManager");
	}

	/**
	 * A max age of 0 disables the staleness check, so a load started with this intent accepts the
	 * file however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audio71933_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE, 0L);
		return i;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable or cancelled. A cancelled header
	 * read returns without changing status, so it stays LOADING; a failed one sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return playlist;
		}

		try {
			// The time is taken before open, so time spent opening does not count toward the
			// file's age.
			long now = System.currentTimeMillis();
			loader.open(this, filename);

			// After a cancel during open, the caller sees the cancelled loader and reports
			// CANCELLED_LOADING.
			if (loader.isCancelled() || loader.isFailed()) {
				if (loader.isFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}

			long age = now - loader.timestamp;

			// A negative age means the timestamp lies in the future and also counts as stale.
			// Example: with the one-day default of 86,400,000 ms, a file stamped 90,000,000 ms ago
			// gives an age above the limit, so STALE is set and null returned.
			if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
				updateStatus(PlaylistStatus.STALE);
				return playlist;
			}
			playlist = loader.readPlaylist(this);
			updateStatus(PlaylistStatus.FRESH);
			
			// The audio service hears of the new playlist here, before onHandleIntent checks for
			// cancellation.
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			updateStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Reads the persisted value rather than the field, so it works from any component with a
	 * Context; it is UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist toSave, String filenameToUse) {

		// A null playlist or a null or empty filename fails before any write; the error broadcast
		// includes the filename only when it is non-null.
		if (toSave == null || filenameToUse == null || "".equals(filenameToUse)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filenameToUse, null);
			return;
		}

		updateStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistLoader(toSave);
		if (loader == null) {
			return;
		}

		try {
			loader.save(this, filenameToUse);
			updateStatus(PlaylistStatus.SAVED);
			broadcastSaved(filenameToUse);
		} catch (IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filenameToUse, null);
		}
	}

	/**
	 * commit() writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		status = newStatus;
		storeStatus("STATUS", newStatus);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Callers set the failure status first, because the broadcast reports the current field value
	 * under EXTRA_STATUS.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper depends on this, and IntentService runs onHandleIntent only after
		// onCreate.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left alone so its file write is not marked cancelled; a load is
		// cancelled by setting the loader state directly.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result, so a playlist read before the
					// cancel is neither made current nor broadcast, and FRESH is overwritten by
					// CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before sending, so receivers calling
							// getCurrentPlaylist see the new one.
							currentPlaylist = playlist;
							i.putExtra(EXTRA_FILENAME, filename);
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(i);
						}
					} else {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND or ERROR_LOADING, a header error
						// included.
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(i);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				
				updateStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				final Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand == null) {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String origPlaylistID = playlistToExpand.id;
				
				// The caller must supply all four IDs: each is read with getStringArray, which
				// throws Resources.NotFoundException for an ID that does not exist, such as the
				// default 0.
				final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				final String filenameForSaving = intent.getStringExtra(EXTRA_FILENAME);
				
				// A null filename passes this test; with the flag set, savePlaylist then rejects
				// it and reports ERROR_SAVING after the EXPANDED broadcast.
				boolean saveAfterExpanding = !"".equals(filenameForSaving)
											&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 
				
				if (cancelled) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, origPlaylistID);
					return;
				} else if (playlistToExpand != null) {
					final String playlistID = playlistToExpand.id;
					
					final Resources resources = getResources();
					if (resources != null) {
						// The expander starts from the current playlist's id, name and four
						// arrays; addTracks receives the four resource arrays and build() yields
						// the expanded playlist.
						expander = new Playlist.PlaylistExpander(playlistID, playlistToExpand.name);
						
						if (expander != null) {
							String[] files = resources.getStringArray(filesResID);
							String[] titles = resources.getStringArray(titlesResID);
							String[] descriptions = resources.getStringArray(descriptionsResID);
							String[] trackTypes = resources.getStringArray(trackTypesResID);
							
							expander.files = playlistToExpand.files;
							expander.descriptions = playlistToExpand.descriptions;
							expander.titles = playlistToExpand.titles;
							expander.trackTypes = playlistToExpand.trackTypes;
							
							playlist = expander.addTracks(files, 
													titles, 
													descriptions,
													trackTypes).build();
						}
					}
				}
				
				if (expander != null && expander.isCancelled()) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					// Error broadcasts carry the id captured before expanding, since an expanded
					// playlist may not exist.
					broadcastError(null, origPlaylistID);
				} else if (playlist != null) {
					updateStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(i);
					}
					// Saving runs after EXPANDED is set and broadcast, so the status moves on to
					// SAVING and then SAVED or ERROR_SAVING, each with its own broadcast.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filenameForSaving);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, origPlaylistID);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, or ERROR_SAVING when there is no current
				// playlist or no filename.
				updateStatus(PlaylistStatus.SAVING);
				
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// This runs on the main thread while onHandleIntent may be busy on the worker, so a cancel
		// takes effect at once instead of waiting in the queue behind the work it cancels.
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
				// stopSelf requests shutdown, after which onDestroy also cancels any pending or
				// running loader and expander; the CANCEL intent is still handed to super, and
				// onHandleIntent does nothing with it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
