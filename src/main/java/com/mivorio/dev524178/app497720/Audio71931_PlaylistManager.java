/*
 * Runs playlist load, expand and save requests on the IntentService worker thread and reports each
 * outcome as a local broadcast. onHandleIntent picks the branch by intent action. onStartCommand
 * handles CANCEL on the main thread before the intent is queued, so it can stop a loader or
 * expander that is already running; that cross-thread access is why those fields are volatile.
 * Each status change is kept in a field and also written to shared preferences, so the static
 * getStatus, isBusy, isLoading and isExpanding helpers can read it from other components. The
 * static currentPlaylist is replaced after a successful load or expand, and EXPAND and SAVE act on
 * it, so a playlist must be loaded or set before either is useful.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio71931_PlaylistManager extends IntentService {
	public static final String ACTION_PREFIX = "com.mivorio.dev524178.app497720.Audio71931.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	public static final String EXTRA_FILENAME = "com.mivorio.dev524178.app497720.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev524178.app497720.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev524178.app497720.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev524178.app497720.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev524178.app497720.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev524178.app497720.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String EXTRA_STATUS = "com.mivorio.dev524178.app497720.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev524178.app497720.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev524178.app497720.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Preferences file that holds the last status under PREFS_STATUS; getStatus reads it without a
	 * running service instance.
	 */
	public static final String PREFS_FILENAME = "com.mivorio.dev524178.app497720.Audio71931.PlaylistManager";
	public static final String PREFS_STATUS = "STATUS";

	/**
	 * Static so it outlives a single service instance; sendPlaylistBroadcast and
	 * sendExpandedBroadcast assign it, and the EXPAND and SAVE branches read it.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistLoader loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set only in onStartCommand and never cleared, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Audio71931_PlaylistManager() {
		// The name is given to the worker thread that runs onHandleIntent.
		super("Audio71931_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Creates an intent that makes this service load the playlist from the
	 * given file, regardless of its age.
	 * 
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio71931_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check in loadPlaylist, which only compares ages when
		// freshMillisecs is greater than 0.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// While the status is SAVING the loader field holds the save's loader, so it is not marked
		// cancelled here.
		if ((status != PlaylistStatus.SAVING) && (loader != null)
			&& (loader.isPending() || loader.isRunning())) {

			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Set first so isLoading reports true while the file is opened and read.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default max age of one day applies only when the extra is absent.
			final long freshMillisecs = intent.getLongExtra(
				EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

			if ((filename == null) || ("".equals(filename))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				sendErrorBroadcast(filename, null);
				return;
			}

			final Playlist playlist = loadPlaylist(filename, freshMillisecs);

			// A cancel that arrives during loadPlaylist still discards a playlist that was read,
			// and CANCELLED_LOADING is broadcast instead.
			if (cancelled
				|| ((loader != null) && loader.isCancelled())
				|| ((expander != null) && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				sendErrorBroadcast(filename, null);
				return;
			}

			if (playlist != null) {
				sendPlaylistBroadcast(filename, playlist);
				return;
			}
			// No playlist and no cancellation: the status broadcast here carries the reason
			// loadPlaylist recorded, such as STALE or NOT_FOUND.
			final Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_STATUS, status.name());
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcast);
		} else {
			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist current at this moment; its id is kept for the
				// error broadcasts below.
				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
					return;
				}
				String playlistId = playlistToExpand.id;
				// Absent resource ids default to 0.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Requires a non-empty filename and the flag. A null filename passes this test,
				// but savePlaylist then rejects it and reports ERROR_SAVING.
				boolean saveAfterExpanding = ((!"".equals(filename))
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				Playlist expandedPlaylist;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlistToExpand.id);
					return;
				} else {
					expandedPlaylist = expandPlaylist(filesResId,
						titlesResId,
						descriptionsResId,
						trackTypesResId,
						playlistToExpand);
				}

				// expander.cancel() from onStartCommand or onDestroy may run while addTracks is
				// working, so the result is checked after expansion.
				if ((expander != null) && (expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlistId);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told before the broadcast; sendExpandedBroadcast also makes
					// the expanded playlist current.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						sendExpandedBroadcast(expandedPlaylist);
					}

					// savePlaylist moves the status on from EXPANDED to SAVING and then to SAVED
					// or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, playlistId);
				}
			} else {
				if (ACTION_SAVE.equals(action)) {
					setStatus(PlaylistStatus.SAVING);
					// Saves whatever playlist is current when this intent is handled, not when it
					// was sent.
					Playlist playlistToSave = currentPlaylist;
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					savePlaylist(playlistToSave, filename);
				} else {
					if (ACTION_CANCEL.equals(action)) {
						// cancelling is handled in onStartCommand
					}
				}
			}
		}
	}

	private void sendExpandedBroadcast(final Playlist expandedPlaylist) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Assigned before sending, so receivers that call getCurrentPlaylist get the expanded
		// playlist.
		currentPlaylist = expandedPlaylist;
		broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * The four ids must name string-array resources. getStringArray throws
	 * Resources.NotFoundException otherwise, and this method does not catch it. The expander keeps
	 * the source playlist's id, name and metadata and takes its tracks from the arrays.
	 */
	private Playlist expandPlaylist(int filesResId,
		int titlesResId,
		int descriptionsResId,
		int trackTypesResId,
		Playlist playlistToExpand) {

		Playlist result = null;
		if (playlistToExpand == null) {
			return result;
		}

		Resources r = getResources();
		if (r == null) {
			return result;
		}

		// Stored in the field so onStartCommand and onDestroy can cancel it from the main thread.
		expander = new Playlist.PlaylistExpander(
			playlistToExpand.id,
			playlistToExpand.name);

		if (expander == null) {
			return result;
		}

		String[] files = r.getStringArray(filesResId);
		String[] titles = r.getStringArray(titlesResId);
		String[] descriptions = r.getStringArray(descriptionsResId);
		String[] trackTypesStr = r.getStringArray(trackTypesResId);

		expander.description = playlistToExpand.description;
		expander.author = playlistToExpand.author;
		expander.category = playlistToExpand.category;
		expander.imageUrl = playlistToExpand.imageUrl;
		result = expander.addTracks(files, titles, descriptions, trackTypesStr).build();

		return result;
	}

	/**
	 * Any null playlist, null or empty filename, or IOException from the save ends in ERROR_SAVING
	 * with an error broadcast that names the filename.
	 */
	private void savePlaylist(final Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// The loader field is reused for saving, which is why onDestroy checks for SAVING
			// before cancelling it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendSavedBroadcast(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}

	private Playlist loadPlaylist(String filename, long freshMillisecs) {
		Playlist loadedPlaylist = null;
		// A new loader for each load, stored in the field so a cancel can reach it.
		loader = new Playlist.PlaylistLoader();

		if (loader == null) {
			return loadedPlaylist;
		}

		try {
			// Taken before open, so the age is measured from when the request started.
			long currentTime = System.currentTimeMillis();
			loader.open(this, filename);

			// A failed open is recorded as ERROR_LOADING; a cancelled one leaves the status alone,
			// so onHandleIntent can report the cancellation.
			if ((loader.isCancelled()) || (loader.isFailed())) {
				if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return loadedPlaylist;
			}

			// With freshMillisecs at one day (86,400,000) and a timestamp two days old, fileAge is
			// 172,800,000, so the file is STALE. A timestamp in the future gives a negative age
			// and is also STALE.
			long fileAge = currentTime - loader.timestamp;
			if ((freshMillisecs > 0)
				&& ((fileAge < 0) || (fileAge > freshMillisecs))) {
				setStatus(PlaylistStatus.STALE);
				return loadedPlaylist;
			}

			loadedPlaylist = loader.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is notified here, before onHandleIntent checks for cancellation.
			AudioService.onPlaylistLoaded(loadedPlaylist);

		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return loadedPlaylist;
	}

	private void sendSavedBroadcast(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void sendPlaylistBroadcast(String filename, final Playlist playlist) {
		if (playlist != null) {
			final Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcast);
		}
	}

	private void sendErrorBroadcast(String filename, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status field's current value, so callers set the status before calling this.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	public static String getActionPrefix() {				
		return ACTION_PREFIX;
	}

	/**
	 * Gives UNKNOWN when the key is absent. valueOf throws IllegalArgumentException if the stored
	 * name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(Audio71931_PlaylistManager.PREFS_FILENAME,
			MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains(PREFS_STATUS))) {
			String status = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(status);
		}
		return result;
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(Audio71931_PlaylistManager.PREFS_FILENAME,
			MODE_PRIVATE);
		if (prefs == null) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		if (editor != null) {
			editor.putString(key, status.name());
			// commit writes synchronously, so the new status is on disk before the worker thread
			// moves to its next step.
			editor.commit();
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREFS_STATUS, status);
	}

	/**
	 * True while saving or expanding.
	 */
	static boolean isBusy(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * True while loading or expanding.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING)
			|| (status == PlaylistStatus.EXPANDING);		
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a CANCEL takes effect while an
		// earlier intent is still being handled. The intent is still passed to super, queued, and
		// then ignored in onHandleIntent.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Asks the service to stop, which leads to onDestroy and its own cancellation checks.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
