/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * picking the work by intent action and reporting each outcome as a local broadcast. Every status
 * change goes through setStatus, which keeps it in a field and in private SharedPreferences, so
 * the static is* helpers can read it from any context. The loaded or expanded playlist is held in
 * a static field shared by the whole process, and SAVE writes whichever playlist that field holds.
 * A CANCEL intent is acted on in onStartCommand before it is queued: it sets the cancel flag and
 * stops the loader and expander.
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

public class Audio71932_PlaylistManager extends IntentService
{
	/**
	 * Holds the currently loaded playlist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Mirrors the last status written through setStatus; broadcastError and the not-loaded
	 * broadcast copy its name into their STATUS extra. Volatile because onDestroy reads it on the
	 * main thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by a CANCEL intent; the worker checks it after loading and before
	 * expanding.
	 */
	private volatile boolean cancelled;
	// Loads or saves the playlist file.
	private volatile Playlist.PlaylistLoader loader;
	// Expands the playlist from resource arrays.
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Assigned in onCreate, so it exists before any intent is handled; its broadcasts reach only
	 * receivers in this process.
	 */
	private LocalBroadcastManager broadcastManager;

	public Audio71932_PlaylistManager()
	{
		super("Audio71932_PlaylistManager");
	}

	/**
	 * Builds a LOAD request for the given file. The max age of 0 turns off the staleness check in
	 * loadPlaylist, which needs maxAge above 0, so a file of any age is read.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(getActionPrefix() + "action.LOAD",
			null, context, Audio71932_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev524178.app497720.PlaylistManager.extra.FILENAME",
			filename);
		intent.putExtra("com.mivorio.dev524178.app497720.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns the parsed playlist, or null when the file is stale, missing, unreadable or the load
	 * was cancelled; the reason is left in status, except for cancellation, which onHandleIntent
	 * detects from the loader. Example: start 10,000 ms, file timestamp 4,000 and maxAge 5,000
	 * give an age of 6,000, so STALE and null. A timestamp later than the start gives a negative
	 * age and is also STALE.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAge)
	{
		Playlist playlist = null;
		PlaylistStatus errorStatus = null;

		// Read the playlist file, if possible.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before open so the file's age is measured from when the request began.
				long startTime = System.currentTimeMillis();
				loader.open(this, playlistFilename);
				if (!loader.isCancelled() && !loader.isFailed())
				{
					long loadedPlaylistAge = startTime - loader.timestamp;
					if ((maxAge > 0) &&
						((loadedPlaylistAge < 0) ||
						(loadedPlaylistAge > maxAge)))
					{
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// Notified before onHandleIntent makes this the current playlist and
					// broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
				}
				else if (loader.isFailed())
					errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			catch (FileNotFoundException ex)
			{
				errorStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			// A cancelled loader leaves errorStatus null, so status stays LOADING here.
			if (errorStatus != null)
				setStatus(errorStatus);
		}
		return playlist;
	}

	/**
	 * Reads the status stored by putStatus, so any context can check progress without a reference
	 * to the service. Returns UNKNOWN when nothing is stored yet; stored text that names no
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		// Prepare a default value.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
			"com.mivorio.dev524178.app497720.Audio71932.PlaylistManager",
			Context.MODE_PRIVATE);
		if ((prefs != null) &&
			(prefs.contains("STATUS")))
		{
			String name = prefs.getString("STATUS",
				PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(name);
		}

		return result;
	}

	/**
	 * Every action and broadcast name is this prefix plus a suffix such as action.LOAD or
	 * broadcast.ERROR.
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev524178.app497720.Audio71932.PlaylistManager.";
	}

	/**
	 * Static, so the playlist outlives the service instance and is shared with every
	 * getCurrentPlaylist caller in the process.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Reports only through status and broadcasts: success sets SAVED and sends PLAYLIST_SAVED,
	 * while a null playlist, a null or empty filename or an IOException sets ERROR_SAVING and
	 * sends broadcast.ERROR carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// This method signals its caller about issues by broadcasting
		// an error with the ERROR_SAVING status.
		if ((playlist == null) || (filename == null) ||
			("".equals(filename)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null)
		{
			try
			{
				loader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);
				// Signal that the playlist is saved.
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}

		// Something went wrong trying to save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Status must change only here so the field and the stored preference stay equal; readStatus
	 * sees only the stored copy.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		putStatus("STATUS", newStatus);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent i = new Intent();
		i.setAction(getActionPrefix() +
			"broadcast.PLAYLIST_SAVED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev524178.app497720.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(i);
	}

	private void putStatus(String key, PlaylistStatus newStatus)
	{
		SharedPreferences prefs = getSharedPreferences(
			"com.mivorio.dev524178.app497720.Audio71932.PlaylistManager",
			Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, newStatus.name());
				// commit writes synchronously, so a readStatus call made right after this returns
				// sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Null arguments are left out of the intent, so receivers must treat FILENAME and PLAYLIST_ID
	 * as optional; STATUS is always present and comes from the field, so setStatus must run before
	 * this.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent i = new Intent();
		i.setAction(getActionPrefix() +
			"broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev524178.app497720.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			i.putExtra("com.mivorio.dev524178.app497720.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			i.putExtra("com.mivorio.dev524178.app497720.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING also counts as loading, so this is true while either LOAD or EXPAND work is in
	 * progress.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus loadingStatus = readStatus(context);
		return ((loadingStatus == PlaylistStatus.LOADING) ||
			(loadingStatus == PlaylistStatus.EXPANDING));
	}

	/**
	 * Also true while EXPANDING, not only during SAVING.
	 */
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus savingStatus = readStatus(context);
		return ((savingStatus == PlaylistStatus.SAVING) ||
			(savingStatus == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Marks an unfinished load cancelled when the service is torn down, but not during SAVING,
		// so the writer that savePlaylist stores in loader is not marked cancelled.
		if ((status != PlaylistStatus.SAVING) &&
			(loader != null) &&
			(loader.isPending() || loader.isRunning()))
			loader.state =
				Playlist.PlaylistLoader.LoaderState.CANCELLED;

		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one intent at a time. LOAD, EXPAND and SAVE are handled here;
	 * CANCEL has already acted in onStartCommand.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			// Nothing to do.
			return;
		}

		// Read the instructions to the playlist manager.
		final String action = intent.getAction();
		if ((Audio71932_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action))
		{
			Playlist loadedPlaylist = null;

			// Update the status.
			setStatus(PlaylistStatus.LOADING);

			String playlistFile = intent.getStringExtra(
				"com.mivorio.dev524178.app497720.PlaylistManager.extra.FILENAME");
			// When the extra is absent the limit is one day; createLoadIntent always sets 0, which
			// disables the check.
			long maxAge = intent.getLongExtra(
				"com.mivorio.dev524178.app497720.PlaylistManager.extra.MAX_AGE_MILLISECS",
				DateUtils.DAY_IN_MILLIS);

			// Status was already set to LOADING, so an empty name goes LOADING then ERROR_LOADING.
			if ((playlistFile == null) || ("".equals(playlistFile)))
			{
				// No filename was given.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(playlistFile, null);
				return;
			}

			loadedPlaylist = loadPlaylist(playlistFile, maxAge);
			// Cancellation wins over the load result: even a parsed playlist is dropped and
			// reported as CANCELLED_LOADING.
			if (cancelled || ((loader != null) && loader.isCancelled()) ||
				((expander != null) && (expander.isCancelled())))
			{
				// Loading was cancelled.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(playlistFile, null);
			}
			else if (loadedPlaylist == null)
			{
				Intent i = new Intent();
				i.setAction(getActionPrefix() +
					"broadcast.PLAYLIST_NOT_LOADED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				// The status here is STALE, NOT_FOUND or ERROR_LOADING.
				i.putExtra("com.mivorio.dev524178.app497720.PlaylistManager.extra.STATUS", status.name());
				i.putExtra("com.mivorio.dev524178.app497720.PlaylistManager.extra.FILENAME", playlistFile);
				broadcastManager.sendBroadcast(i);
			}
			else
			{
				if (loadedPlaylist != null)
				{
					Intent i = new Intent();
					i.setAction(getActionPrefix() +
						"broadcast.PLAYLIST_LOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// The loaded playlist becomes the current playlist.
					setCurrentPlaylist(loadedPlaylist);
					i.putExtra("com.mivorio.dev524178.app497720.PlaylistManager.extra.FILENAME",
						playlistFile);
					i.putExtra("com.mivorio.dev524178.app497720.PlaylistManager.extra.PLAYLIST_ID",
						loadedPlaylist.id);
					broadcastManager.sendBroadcast(i);
				}
			}
		}
		else if ((Audio71932_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action))
		{
			// Update the status.
			setStatus(PlaylistStatus.EXPANDING);

			// EXPAND works only on the current playlist, so a LOAD or earlier EXPAND must have set
			// one in this process.
			Playlist activePlaylist = Audio71932_PlaylistManager.getCurrentPlaylist();
			Playlist result = null;
			if (activePlaylist != null)
			{
				String playlistId = activePlaylist.id;
				// We may need to save the result.
				boolean saveAfter = false;
				String filename = null;

				// Each resource ID is 0 when its extra is absent.
				int filenamesRes = intent.getIntExtra(
					"com.mivorio.dev524178.app497720.PlaylistManager.extra.FILES_RES_ID",
					0);
				int titlesRes = intent.getIntExtra(
					"com.mivorio.dev524178.app497720.PlaylistManager.extra.TITLES_RES_ID",
					0);
				int descriptionsRes = intent.getIntExtra(
					"com.mivorio.dev524178.app497720.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					0);
				int trackTypesRes = intent.getIntExtra(
					"com.mivorio.dev524178.app497720.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					0);
				// A null FILENAME passes the empty-string test below, so saveAfter can become true
				// and savePlaylist then reports ERROR_SAVING.
				filename = intent.getStringExtra(
					"com.mivorio.dev524178.app497720.PlaylistManager.extra.FILENAME");

				// If the filename is empty, the playlist will not be saved,
				// even if the extra wants to save it.
				if (((intent.getBooleanExtra(
					"com.mivorio.dev524178.app497720.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					false)) && (!"".equals(filename))))
					saveAfter = true;

				// Checked only before expanding; a cancel during the build is caught afterwards
				// through expander.isCancelled.
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, activePlaylist.id);
					return;
				}
				else
				{
                    Resources r = null;
                    if (activePlaylist != null)
                        r = this.getResources();
                    if (r != null)
                    {
                        // Expand the current playlist from the resource arrays.
                        expander = new Playlist.PlaylistExpander(
                            activePlaylist.id,
                            activePlaylist.name);
                        if (expander != null)
                        {
                            String[] files = r.getStringArray(filenamesRes);
                            String[] titles = r.getStringArray(titlesRes);
                            String[] descriptions = r.getStringArray(descriptionsRes);
                            String[] types = r.getStringArray(trackTypesRes);
                            // Folder and tag settings are copied from the current playlist, so the
                            // expanded one keeps them.
                            expander.folder = activePlaylist.folder;
                            expander.titleTag = activePlaylist.titleTag;
                            expander.descriptionTag = activePlaylist.descriptionTag;
                            expander.typeTag = activePlaylist.typeTag;
                            result = expander.addTracks(files, titles, descriptions, types).
                                build();
                        }
                    }
				}

				if ((expander != null) && (expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				// A null result is reported as ERROR_EXPANDING with the current playlist's id.
				if (result != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(result);

					if (result != null)
					{
						Intent i = new Intent();
						i.setAction(getActionPrefix() +
							"broadcast.PLAYLIST_EXPANDED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist becomes the current
						// playlist.
						setCurrentPlaylist(result);
						i.putExtra(
							"com.mivorio.dev524178.app497720.PlaylistManager.extra.PLAYLIST_ID",
							result.id);
						broadcastManager.sendBroadcast(i);
					}

					// The save runs only after the EXPANDED broadcast, so listeners get
					// PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
					if (saveAfter)
						savePlaylist(result, filename);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else
			{
				// No current playlist to expand.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if ((Audio71932_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action))
		{
			// Update the state to saving.
			setStatus(PlaylistStatus.SAVING);

			// Saves whatever is current at this moment, set by an earlier LOAD or EXPAND; with
			// none, savePlaylist reports ERROR_SAVING.
			savePlaylist(getCurrentPlaylist(),
				intent.getStringExtra("com.mivorio.dev524178.app497720.PlaylistManager.extra.FILENAME"));
		}
		else if ((Audio71932_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action))
		{
			// Cancelling is handled in onStartCommand.
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it joins the worker queue, so CANCEL
	 * can reach a load or expand already running. The CANCEL intent is still passed to super and
	 * later reaches onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if ((intent != null) && (getActionPrefix() + "action.CANCEL").equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null)
				expander.cancel();

			// stopSelf with no id stops the service whatever requests are still queued; onDestroy
			// then repeats the cancel for any pending or running loader and expander.
			this.stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
