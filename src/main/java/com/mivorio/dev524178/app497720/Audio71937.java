/*
 * Shows one fixed list of audio tracks with a transport bar and drives playback by sending intents
 * to AudioService, which it also binds in onStart to read position, state and the service's own
 * playlist. The playlist is built at once from resource arrays or, when expandable, loaded,
 * expanded and saved through Audio71937_PlaylistManager, whose results return as local broadcasts.
 * Most methods share mPlaylist, mAudioService and mCacheService, and the service fields are set by
 * the ServiceConnection callbacks. Receivers and bindings are created in onStart and released in
 * onStop, and shuffle and repeat modes persist in SharedPreferences.
 */
package com.mivorio.dev524178.app497720;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio71937 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener
{
	/**
	 * Bundle key for the track title text, written in onSaveInstanceState and read back in
	 * onCreate.
	 */
	private static final String STATUS_TEXT = "StatusText";

	/**
	 * Row click from PlaylistAdapter. A negative position is ignored; otherwise playTrack moves
	 * the playlist cursor and asks the service to play that index.
	 */
	@Override public void onTrackClicked(int position)
	{
		if (position < 0)
			return;
		playTrack(position);
		eventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry uses its group id for the action and its item id for the row position, and
	 * onContextItemSelected reads both back. An invalid position or missing playlist leaves the
	 * menu empty.
	 */
	@Override public void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		if (mPlaylist == null || !mPlaylist.isValidIndex(position))
			return;
		AudioItem item = mPlaylist.getItem(position);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			// The info entry is offered only when the row resolves to an item, because the info
			// dialog needs that item.
			menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry also needs a phone radio, because a device without telephony has no
		// ringtone to set.
		if (isRingtoneEnabled && hasTelephony())
			menu.add(MENU_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		if (isNotificationEnabled)
			menu.add(MENU_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
		if (isAlarmEnabled)
			menu.add(MENU_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
		if (isShareEnabled)
			menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
		// The remaining entries for this row come from addTrackActions, which is given the
		// playlist and the position.
		addTrackActions(menu, mPlaylist, position);
	}

	@Override protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio71937_activity_title);
	}

	@Override protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Delegates to the shared static checker with the "material" key.
	 */
	@Override protected boolean isParentReachable()
	{
		return themeChecker.isReachable(this, "material");
	}

	@Override protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Runs when the user returns from the system screen for modifying settings, which
	 * requestWriteSettingsPermission opened with REQUEST_MANAGE_WRITE_SETTINGS.
	 */
	@Override public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode)
		{
		case REQUEST_MANAGE_WRITE_SETTINGS:
			if (canWriteSettings())
			{
				// Settings access is now allowed, so the saved request continues to the storage
				// permission step. -1 in either field means nothing is pending.
				if (mPendingRequestCode != -1 && mPendingRingtoneIndex != -1)
					requestStoragePermissionAndSet(mPendingRequestCode, mPendingRingtoneIndex);
			}
			else
			{
				// Access was still refused, so the pending ringtone request is dropped.
				mPendingRequestCode = -1;
				mPendingRingtoneIndex = -1;
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Click handler for the transport bar. Play, pause and stop only act when the audio service is
	 * bound; prev and next fall back to moving the local cursor.
	 */
	@Override public void onClick(View view)
	{
		if (view == null)
			return;
		int id = view.getId();
		Intent intent;
		if (id == R.id.play)
		{
			if (mAudioService != null)
			{
				// The service receives this playlist before the play intent, so the index sent
				// below refers to these tracks. The error count is reset so earlier failures do
				// not carry over.
				mAudioService.setPlaylist(mPlaylist);
				mAudioService.errorCount = 0;
				intent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
				// With no playlist the service is told to start at index 0.
				intent.putExtra("com.mivorio.dev524178.app497720.extra.TRACK_INDEX", mPlaylist != null ? mPlaylist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev524178.app497720.extra.PLAYER_TYPE", 0);
				startService(intent);
				eventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (mAudioService != null)
			{
				intent = new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (mAudioService != null)
			{
				intent = new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			// Only when the service is playing this playlist does the service change track.
			// Otherwise only the local cursor moves and the list is redrawn, and no playback
			// starts.
			if (isPlayingCurrentPlaylist())
			{
				intent = new Intent(mAudioService.getPreviousAction(), null, this, mAudioService.getClass());
				startService(intent);
			}
			else if (mPlaylist != null)
			{
				mPlaylist.previous();
				RecyclerView.Adapter adapter = mTrackList.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingCurrentPlaylist())
			{
				intent = new Intent(mAudioService.getNextAction(), null, this, mAudioService.getClass());
				startService(intent);
			}
			else if (mPlaylist != null)
			{
				mPlaylist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = mTrackList.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Toggles between the two shuffle modes and shows a toast naming the new state.
			if (shuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A press while OFF, for
			// example, sets ONE_TRACK and toasts the repeating-current-song text.
			Playlist.RepeatMode repeatMode = repeatMode();
			switch(repeatMode)
			{
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Item ids are row positions, which are never -1 for entries made by this activity, so -1 goes
	 * to the base class.
	 */
	@Override public boolean onContextItemSelected(MenuItem item)
	{
		int index = item.getItemId();
		if (index == -1)
			return super.onContextItemSelected(item);

		// The group id chooses the action. Any group not listed below goes to the base class in
		// the default branch.
		int category = item.getGroupId();
		Intent intent;
		RecyclerView.Adapter adapter;
		AudioItem pendingItem;
		switch(category)
		{
		// The item is stored before showDialog, because onPrepareDialog reads mPendingItem to
		// start the matching info loader.
		case MENU_TRACK_INFO:
			if (mPlaylist != null)
			{
				pendingItem = mPlaylist.getItem(index);
				if (pendingItem != null)
				{
					mPendingItem = pendingItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			break;
		// Setting a ringtone, notification or alarm sound needs settings access first and storage
		// permission second. When settings access is missing, the request code and index are
		// stored and the user is asked for it; onActivityResult continues from there.
		case MENU_SET_RINGTONE:
			if (isRingtoneEnabled)
			{
				if (canWriteSettings())
				{
					requestStoragePermissionAndSet(MY_PERMISSIONS_REQUEST_SET_RINGTONE, index);
				}
				else
				{
					requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_SET_RINGTONE, index);
				}
			}
			break;
		case MENU_SET_NOTIFICATION_SOUND:
			if (isNotificationEnabled)
			{
				if (canWriteSettings())
				{
					requestStoragePermissionAndSet(MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, index);
				}
				else
				{
					requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, index);
				}
			}
			break;
		case MENU_SET_ALARM_SOUND:
			if (isAlarmEnabled)
			{
				if (canWriteSettings())
				{
					requestStoragePermissionAndSet(MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND, index);
				}
				else
				{
					requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND, index);
				}
			}
			break;
		case MENU_SHARE:
			if (isShareEnabled)
			{
				// intent stays null on any error, so startActivity runs only when a share text was
				// built.
				intent = null;
				if (mPlaylist != null)
				{
					AudioItem audioItem = mPlaylist.getItem(index);
					if (audioItem != null)
					{
						String trackLabel = buildTrackLabel(audioItem);
						// An empty label is replaced by a listening-to line naming the app.
						if (trackLabel.length() == 0)
							trackLabel = getString(R.string.listening_to, AppInfo.getAppName(this, mAccentColor));
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, trackLabel);
					}
					else
					{
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null)
					startActivity(intent);
			}
			break;
		// Downloads a remote, non-live track and then plays it. The play intent is wrapped in a
		// PendingIntent that the cache service fires when the download is done, so playback starts
		// even if this activity is gone.
		case MENU_CACHE_TRACK_AND_PLAY:
			if (mPlaylist != null)
			{
				AudioItem audioItem = mPlaylist.getItem(index);
				if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream())
				{
					// Each PendingIntent takes its own code from RequestCodes.next(), so the
					// platform does not treat the play and load intents as one and reuse the
					// first.
					int requestCode = RequestCodes.next();
					Playlist playlist = mPlaylist;
					String title = audioItem.title;
					Intent playIntent = new Intent("com.mivorio.dev524178.app497720.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.mivorio.dev524178.app497720.extra.TRACK_INDEX", index);
					playIntent.putExtra("com.mivorio.dev524178.app497720.extra.PLAYER_TYPE", 0);
					if (playlist != null)
						playIntent.putExtra("com.mivorio.dev524178.app497720.extra.PLAYLIST_ID", playlist.id);
					// The play intent carries the playlist id, the manager's action prefix and a
					// nested load intent for PLAYLIST_FILENAME, so the service can reload the
					// playlist before it plays the index.
					playIntent.putExtra("com.mivorio.dev524178.app497720.extra.PLAYLIST_MANAGER_PREFIX", Audio71937_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty())
						playIntent.putExtra("com.mivorio.dev524178.app497720.extra.TITLE", title);
					Intent loadIntent = Audio71937_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
					playIntent.putExtra("com.mivorio.dev524178.app497720.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (autoPlayIntent != null)
					{
						// When the cache service is bound it is called directly; otherwise the
						// same download is requested through a DOWNLOAD intent with the autoplay
						// extras.
						if (mCacheService != null)
						{
							mCacheService.download(audioItem.uri, false, true, autoPlayIntent);
						}
						else
						{
							intent = new Intent("com.mivorio.dev524178.app497720.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev524178.app497720.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev524178.app497720.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev524178.app497720.extra.AUTOPLAY_INTENT", autoPlayIntent);
							startService(intent);
						}
						eventName();
						getActivityTitleForAnalytics();
					}
					else
					{
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		// Like the cache-and-play case but with autoplay off. When bound, downloadDefault is used
		// instead of an intent.
		case MENU_CACHE_TRACK:
			if (mPlaylist != null)
			{
				AudioItem audioItem = mPlaylist.getItem(index);
				if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream())
				{
					if (mCacheService == null)
					{
						intent = new Intent("com.mivorio.dev524178.app497720.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev524178.app497720.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.mivorio.dev524178.app497720.extra.AUTOPLAY", false);
						startService(intent);
					}
					else
					{
						mCacheService.downloadDefault(audioItem.uri);
					}
				}
			}
			break;
		// Cancelling needs the bound cache service; when it is unbound nothing happens.
		case MENU_ABANDON_CACHE_TRACK:
			if (mPlaylist != null && mCacheService != null)
			{
				AudioItem audioItem = mPlaylist.getItem(index);
				if (audioItem != null)
					mCacheService.cancelDownload(audioItem.uri);
			}
			break;
		// Deletes the cached copy, either directly or through a DELETE intent when the cache
		// service is not bound.
		case MENU_DELETE_CACHED_TRACK:
			if (mPlaylist != null)
			{
				AudioItem audioItem = mPlaylist.getItem(index);
				if (audioItem != null)
				{
					if (mCacheService == null)
					{
						intent = new Intent("com.mivorio.dev524178.app497720.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev524178.app497720.extra.FROM_URI", audioItem.uri);
						startService(intent);
					}
					else
					{
						mCacheService.deleteItem(audioItem.uri);
					}
				}
			}
			break;
		case MENU_PLAY_TRACK:
		case MENU_FORCE_PLAY_TRACK:
			playTrack(index);
			eventName();
			getActivityTitleForAnalytics();
			break;
		// Acts only when the chosen row is the service's current track in this same playlist.
		// Resume is disabled so the service does not restart the track by itself.
		case MENU_PAUSE_TRACK:
			if (mAudioService != null && mPlaylist != null)
			{
				boolean isTrackInPlaylist = mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
				boolean trackIsPlaying = isTrackInPlaylist && mPlaylist.isCurrentIndex(index);
				if (trackIsPlaying)
				{
					mAudioService.errorCount = 0;
					mAudioService.setResumeEnabled(false);
					intent = new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass());
					startService(intent);
				}
			}
			break;
		case MENU_STOP_TRACK:
			if (mAudioService != null && mPlaylist != null)
			{
				boolean isTrackInPlaylist = mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
				boolean trackIsPlaying = isTrackInPlaylist && mPlaylist.isCurrentIndex(index);
				if (trackIsPlaying)
				{
					mAudioService.errorCount = 0;
					mAudioService.setResumeEnabled(false);
					intent = new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass());
					startService(intent);
				}
			}
			break;
		// Clears the cached size of the row's uri. If that row is playing it is also rewound to 0.
		// The list is redrawn only when something was changed.
		case MENU_RESET_CACHED_TRACK:
			if (mAudioService != null && mPlaylist != null)
			{
				boolean updateIndices = false;
				boolean trackIsPlaying = mPlaylist.isSamePlaylist(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(index);
				if (trackIsPlaying)
				{
					mAudioService.errorCount = 0;
					mAudioService.setResumeEnabled(false);
					// seekTo(0) runs before the size reset, so playback is rewound before the
					// cached record is cleared.
					mAudioService.seekTo(0);
					if (mCacheService != null)
						mCacheService.setItemSize(mPlaylist.getUri(index), 0);
					updateIndices = true;
				}
				else if (mCacheService != null)
				{
					mCacheService.setItemSize(mPlaylist.getUri(index), 0);
					updateIndices = true;
				}
				if (updateIndices)
				{
					adapter = mTrackList.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Order matters: the controls are inflated and wired first, then the list is set up, saved
	 * state is restored and the auto-play extra is read, and only then is the playlist built or
	 * loaded, because that step may call refreshTrackList.
	 */
	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Initialise members
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);

		int layout;
		Intent intent;
		boolean gettingTrackInfo = false;

		setToolbarTitle(R.string.Audio71937_activity_title);
		// The transport controls live in a ViewStub and are inflated into the music_controls
		// layout. If inflation yields nothing, the stub is hidden.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null)
		{
			layout = R.layout.music_controls;
			stub.setLayoutResource(layout);
			// -1 is View.NO_ID, so the inflated root keeps the id given in its own layout.
			stub.setInflatedId(-1);
			View view = stub.inflate();
			if (view == null)
				stub.setVisibility(View.GONE);
		}

		// Play and pause may already be cached. Each lookup tolerates a missing view.
		if (mPlayButton == null)
			mPlayButton = findViewById(R.id.play);
		if (mPlayButton != null)
			mPlayButton.setOnClickListener(this);
		if (mPauseButton == null)
			mPauseButton = findViewById(R.id.pause);
		if (mPauseButton != null)
			mPauseButton.setOnClickListener(this);
		ImageButton imageButton = findViewById(R.id.prev);
		if (imageButton != null)
			imageButton.setOnClickListener(this);
		imageButton = findViewById(R.id.next);
		if (imageButton != null)
			imageButton.setOnClickListener(this);
		imageButton = findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
			imageButton.setOnClickListener(this);
		imageButton = findViewById(R.id.indicator_repeat);
		if (imageButton != null)
			imageButton.setOnClickListener(this);

		// The RecyclerView must exist in audio_main, because later code calls getAdapter on it
		// without a null check.
		mTrackList = findViewById(R.id.recycler);
		mTrackList.setHasFixedSize(true);
		mLayoutManager = new LinearLayoutManager(this);
		mTrackList.setLayoutManager(mLayoutManager);

		// -1 marks the accent colour as not yet resolved, so the theme colour is read once.
		if (mAccentColor == -1)
		{
			mAccentColor = AppInfo.getThemeColor(this);
		}

		// A restored mPendingItem means a track info fetch was running when the activity was
		// destroyed. That keeps showingDialog true below.
		if (savedInstanceState != null)
		{
			mShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			mLastBad7Html = savedInstanceState.getString("LastBad7Html");
			mPendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (mPendingItem != null)
			{
				gettingTrackInfo = true;
			}
			mTrackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			mTrackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			mTrackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			mTrackInfoYear = savedInstanceState.getString("TrackInfoYear");
			mTrackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			mTrackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			mTrackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			mStatusText = savedInstanceState.getString(STATUS_TEXT);
			if (mStatusText != null)
			{
				setTrackTitle(mStatusText);
			}
			mStartProgressBarWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			mNeedRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			mPlaylistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// AutoPlayTrack is a row index to play, -1 when absent. It is used once, either when the
		// service connects or when the track list is refreshed.
		intent = getIntent();
		if (intent != null)
		{
			mAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		mAutoPlayFirst = false;

		// True while an info dialog is showing or being loaded. It changes the max age used to
		// load the playlist.
		boolean showingDialog = mShowingTrackInfo || gettingTrackInfo;

		// When the manager is not already loading, an expandable playlist is loaded through the
		// manager and a plain one is built here from resource arrays. When it is loading, its
		// later broadcast supplies the playlist.
		if (!Audio71937_PlaylistManager.isLoading(this))
		{
			mPlaylistIsExpandable = Playlist.isExpandable(this, R.array.Audio71937_track_types, R.array.Audio71937_track_files);
			if (mPlaylistIsExpandable)
			{
				mNeedRefreshAction = true;
				// One day is passed as the maximum age; while a track info dialog is being restored,
				// 0 is passed instead.
				loadPlaylist(showingDialog ? 0 : DateUtils.DAY_IN_MILLIS);
			}
			else
			{
				// Builds the playlist at once from the files, titles, descriptions and types
				// arrays. The current shuffle and repeat modes are applied, and the activity class
				// name is used as its id.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio71937/playlist_5";
				Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Audio71937_track_files, R.array.Audio71937_track_titles, R.array.Audio71937_track_descriptions, R.array.Audio71937_track_types);
				trackExpander.buildMode = Playlist.BuildMode.AUTOMATIC;
				trackExpander.shuffleMode = shuffleMode();
				trackExpander.repeatMode = repeatMode();
				trackExpander.id = getClass().getName();
				mPlaylist = trackExpander.build();
				refreshTrackList();
			}
		}
		else
		{
			// A first launch during loading only works out whether the refresh action is needed.
			// Recreation keeps the flags restored above.
			if (savedInstanceState == null)
			{
				mPlaylistIsExpandable = mNeedRefreshAction = Playlist.isExpandable(this, R.array.Audio71937_track_types, R.array.Audio71937_track_files);
			}
			// The refresh action animates while the manager expands the playlist;
			// PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
			if (Audio71937_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layoutContentAds = findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, layoutContentAds);

		WindowManager window = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = window.getDefaultDisplay();
		if (display != null)
		{
			mScreenRotation = display.getRotation();
		}

		// -1 tells applyToolbarColors to take the text colour from the toolbar theme.
		applyToolbarColors(-1);
	}

	/**
	 * Builds the two managed dialogs. Later calls to showDialog reuse them, and onPrepareDialog
	 * fills or starts them each time.
	 */
	@Override protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog stops the loader and removes the dialog, so the next
			// showDialog builds a fresh one. If no loader was stored, nothing is done.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override public void onCancel(DialogInterface dialogInterface)
				{
					if (mInfoTask != null)
					{
						mInfoTask.cancel(true);
						mInfoTask = null;
						mPendingItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			break;
		case DIALOG_TRACK_INFO:
			// The inflated view is kept in mTrackInfoView, because onPrepareDialog fills it and
			// onSaveInstanceState reads its scroll offset.
			mTrackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(mTrackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override public void onClick(DialogInterface dialogInterface, int i)
					{
						// Clearing the flag on OK or on cancel stops a recreated activity from
						// showing the dialog again.
						mShowingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override public void onCancel(DialogInterface dialogInterface)
					{
						mShowingTrackInfo = false;
					}
				})
				.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Builds the options menu. Share is promoted to an action icon or removed, and refresh is kept
	 * only when the playlist can be expanded.
	 */
	@Override public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (isShareMenuEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// mRefreshItem is stored for the animation methods. If an animation was requested before
		// the menu existed, it starts now.
		if (mNeedRefreshAction)
		{
			mRefreshItem = menu.findItem(R.id.refresh);
			if (mStartProgressBarWhenActionReady)
				startRefreshAnimation();
		}
		else
		{
			mRefreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout layoutContentAds = findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, layoutContentAds);
	}

	/**
	 * Cancels any running info loader so it does not call back into a destroyed activity.
	 */
	@Override public void onDestroy()
	{
		if (mInfoTask != null)
		{
			mInfoTask.cancel(true);
			mInfoTask = null;
		}

		mPendingItem = null;
		mAudioService = null;
		super.onDestroy();
	}

	/**
	 * handled starts true and is cleared for unhandled cases. Unhandled items then go to the base
	 * class.
	 */
	@Override public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		boolean handled = true;
		Playlist.RepeatMode repeatMode;
		Playlist.ShuffleMode shuffleMode;
		switch (menuItem.getItemId())
		{
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.refresh:
			// The scroll position is saved before expandPlaylist, because refreshTrackList
			// restores it when the expanded playlist arrives.
			saveListPosition();
			expandPlaylist();
			eventName();
			getActivityTitleForAnalytics();
			break;
		case R.id.repeat_mode_off:
			if (mPlaylist != null)
			{
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
			}
			else
			{
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (mPlaylist != null)
			{
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
			}
			else
			{
				handled = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (mPlaylist != null)
			{
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
			}
			else
			{
				handled = false;
			}
			break;
		// The share text prefers the service's now-playing text, adds the current item's uri when
		// shareable, and falls back to the local current track's label and then to the app name.
		case R.id.share:
		{
			String trackTitle = "";
			// The no-track placeholder is not shared as a title.
			if (mAudioService != null && mAudioService.isPrepared())
			{
				String nowPlaying = mAudioService.getNowPlayingText();
				if (nowPlaying != null
					&& nowPlaying.length() > 0
					&& !nowPlaying.equals(getString(R.string.no_track)))
				{
					trackTitle = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem currentItem = mAudioService.getCurrentItem();
				if (currentItem != null && currentItem.isShareable())
				{
					if (trackTitle.length() > 0)
					{
						trackTitle += " ";
					}
					trackTitle += currentItem.uri;
				}
			}
			else if (mPlaylist != null && mPlaylist.getCurrentIndex() != -1)
			{
				// Used only when the service has nothing prepared but this playlist has a current
				// index.
				trackTitle = buildTrackLabel(mPlaylist.getCurrentItem());
			}
			if (trackTitle.length() == 0)
			{
				trackTitle = getString(R.string.listening_to, AppInfo.getAppName(this, mAccentColor));
			}
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
			startActivity(sendIntent);
			break;
		}
		case R.id.shuffle_mode_off:
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(shuffleMode, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			setShuffleMode(shuffleMode, null);
			handled = false;
			break;
		case R.id.stop:
			if (mAudioService != null)
			{
				Intent intent = new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass());
				startService(intent);
			}
			break;
		default:
			handled = false;
			break;
		}

		// Be sure to pass unhandled events to the base class as well
		handled = handled || super.onOptionsItemSelected(menuItem);

		return handled;
	}

	/**
	 * Saves the list scroll position and playlist state each time the activity leaves the
	 * foreground.
	 */
	@Override public void onPause()
	{
		super.onPause();

		saveListPosition();

		mRetainingInstance = false;
	}

	/**
	 * Runs on every showDialog. For the progress dialog it chooses and starts a loader for
	 * mPendingItem; for the info dialog it fills the sections from the mTrackInfo fields.
	 */
	@Override protected void onPrepareDialog(int id, Dialog dialog)
	{
		String text;
		TextView textView;
		View[] views = new View[3];
		boolean isVisible;
		super.onPrepareDialog(id, dialog);
		switch(id)
		{
		case DIALOG_GETTING_TRACK_INFO:
		{
			// The field is copied to a final local so the callbacks below capture this item even
			// if the field changes.
			final AudioItem pendingItem = mPendingItem;
			if (pendingItem != null)
			{
				// Live streams fetch online info, but only when isNewHtml says the uri differs
				// from mLastBad7Html. Otherwise the info is shown from the item alone.
				if (pendingItem.trackType.isLiveStream())
				{
					if (isNewHtml(pendingItem.uri))
					{
						mPendingItem = pendingItem;
						OnlineInfoLoader onlineLoader = new OnlineInfoLoader(new TrackLoadCallback(this, pendingItem), new UnableToGetTrackInfoRunnable(this));
						mInfoTask = onlineLoader;
						onlineLoader.execute(new String[]{pendingItem.uri});
						break;
					}
					if (mHandler != null)
						mHandler.post(new ShowTrackInfoRunnable(this, pendingItem));
					break;
				}
				// Files get tag-reading loaders: the asset loader for items packed in the app's
				// assets, and the remote loader for all other uris.
				mPendingItem = pendingItem;
				TrackInfoLoader.TagCallback tagCallback = new TrackInfoCallback(this, pendingItem);
				if (pendingItem.isAsset())
				{
					AssetInfoLoader assetLoader = new AssetInfoLoader(tagCallback, new UnableToGetTrackInfoRunnable(this));
					mInfoTask = assetLoader;
					try
					{
						String fileName = pendingItem.uri;
						String folder = mPlaylist.folder;
						// The asset path is joined with the playlist folder when one is set. For
						// example, folder "audio" and uri "a.mp3" open "audio/a.mp3".
						String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						assetLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
					}
					catch (IOException e)
					{
						// If the asset cannot be opened, loader state is cleared and the dialog
						// shows what the item itself carries.
						e.printStackTrace();
						mInfoTask = null;
						mPendingItem = null;
						if (mHandler != null)
						{
							mHandler.post(new ShowTrackInfoRunnable(this, pendingItem));
						}
					}
					break;
				}
				// Any item that is neither a live stream nor an asset is read by uri.
				RemoteInfoTask uriLoader = new RemoteInfoTask(tagCallback, new UnableToGetTrackInfoRunnable(this));
				mInfoTask = uriLoader;
				uriLoader.execute(new String[]{pendingItem.uri});
				break;
			}
			// With no pending item there is nothing to load. The dialog removal is posted so it
			// runs after this preparation returns.
			if (mHandler != null)
			{
				mHandler.post(new Runnable()
				{
					@Override public void run()
					{
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
			break;
		}
		// Each of the five sections has a heading, a separator line and a content view. A section
		// is hidden when its text is null or empty.
		case DIALOG_TRACK_INFO:
			if (mShowingTrackInfo && mTrackInfoView != null)
			{
				textView = mTrackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					textView.setText(mTrackInfoTitle != null && mTrackInfoTitle.length() > 0
						? mTrackInfoTitle : getString(R.string.track_has_no_title));
				}

				// The INFO_TYPE constants 0, 1 and 2 index the three views of the section being
				// filled.
				views[INFO_TYPE_HEADING] = mTrackInfoView.findViewById(R.id.artist_heading);
				views[INFO_TYPE_SEPARATOR] = mTrackInfoView.findViewById(R.id.artist_line);
				views[INFO_TYPE_CONTENT] = mTrackInfoView.findViewById(R.id.artist_text);
				text = mTrackInfoArtist;
				isVisible = text != null && text.length() > 0;
				for (int i = 0; i < views.length; i++)
				{
					View view = views[i];
					if (view == null)
						continue;
					view.setVisibility(isVisible ? View.VISIBLE : View.GONE);
				}
				if (isVisible)
				{
					textView = (TextView) views[INFO_TYPE_CONTENT];
					if (textView != null)
					{
						textView.setText(text);
					}
				}

				views[INFO_TYPE_HEADING] = mTrackInfoView.findViewById(R.id.album_heading);
				views[INFO_TYPE_SEPARATOR] = mTrackInfoView.findViewById(R.id.album_line);
				views[INFO_TYPE_CONTENT] = mTrackInfoView.findViewById(R.id.album_text);
				text = mTrackInfoAlbum;
				isVisible = text != null && text.length() > 0;
				for (int i = 0; i < views.length; i++)
				{
					View view = views[i];
					if (view == null)
						continue;
					view.setVisibility(isVisible ? View.VISIBLE : View.GONE);
				}
				if (isVisible)
				{
					textView = (TextView) views[INFO_TYPE_CONTENT];
					if (textView != null)
					{
						textView.setText(text);
					}
				}

				views[INFO_TYPE_HEADING] = mTrackInfoView.findViewById(R.id.year_heading);
				views[INFO_TYPE_SEPARATOR] = mTrackInfoView.findViewById(R.id.year_line);
				views[INFO_TYPE_CONTENT] = mTrackInfoView.findViewById(R.id.year_text);
				text = mTrackInfoYear;
				isVisible = text != null && text.length() > 0;
				for (int i = 0; i < views.length; i++)
				{
					View view = views[i];
					if (view == null)
						continue;
					view.setVisibility(isVisible ? View.VISIBLE : View.GONE);
				}
				if (isVisible)
				{
					textView = (TextView) views[INFO_TYPE_CONTENT];
					if (textView != null)
					{
						textView.setText(text);
					}
				}

				views[INFO_TYPE_HEADING] = mTrackInfoView.findViewById(R.id.shoutcast_heading);
				views[INFO_TYPE_SEPARATOR] = mTrackInfoView.findViewById(R.id.shoutcast_line);
				views[INFO_TYPE_CONTENT] = mTrackInfoView.findViewById(R.id.shoutcast_text);
				text = mTrackInfoShoutcast;
				isVisible = text != null && text.length() > 0;
				for (int i = 0; i < views.length; i++)
				{
					View view = views[i];
					if (view == null)
						continue;
					view.setVisibility(isVisible ? View.VISIBLE : View.GONE);
				}
				if (isVisible)
				{
					textView = (TextView) views[INFO_TYPE_CONTENT];
					if (textView != null)
					{
						textView.setText(text);
					}
				}

				views[INFO_TYPE_HEADING] = mTrackInfoView.findViewById(R.id.description_heading);
				views[INFO_TYPE_SEPARATOR] = mTrackInfoView.findViewById(R.id.description_line);
				views[INFO_TYPE_CONTENT] = mTrackInfoView.findViewById(R.id.description_text);
				text = mTrackInfoDescription;
				isVisible = text != null && text.length() > 0;
				for (int i = 0; i < views.length; i++)
				{
					View view = views[i];
					if (view == null)
						continue;
					view.setVisibility(isVisible ? View.VISIBLE : View.GONE);
				}
				if (isVisible)
				{
					textView = (TextView) views[INFO_TYPE_CONTENT];
					if (textView != null)
					{
						textView.setText(text);
						// The saved scroll offset is applied in a posted runnable, after the new
						// text has been laid out, because scrolling before layout has no content
						// to scroll.
						ScrollView scrollView = mTrackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							final ScrollView scrollV = scrollView;
							scrollView.post(new Runnable()
							{
								@Override public void run()
								{
									scrollV.scrollTo(0, mTrackInfoScrollY);
								}
							});
						}
					}
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes each time the
	 * menu is shown.
	 */
	@Override public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Set the approprite "checked" shuffle-mode menu items
		MenuItem item, subItem;
		SubMenu subMenu;
		int itemId;
		item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				Playlist.ShuffleMode shuffleMode = shuffleMode();
				itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
					? R.id.shuffle_mode_off
					: R.id.shuffle_mode_on;
				subItem = subMenu.findItem(itemId);
				if (subItem != null)
				{
					subItem.setChecked(true);
				}
			}
		}
		// Set the approprite "checked" repeat-mode menu items
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				// Any mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
				Playlist.RepeatMode repeatMode = repeatMode();
				itemId = R.id.repeat_mode_off;
				switch(repeatMode)
				{
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				subItem = subMenu.findItem(itemId);
				if (subItem != null)
				{
					subItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Result of the storage permission request. When granted, the index stored by
	 * requestStoragePermissionAndSet is set as the requested sound type.
	 */
	@Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// If request is cancelled, the result arrays are empty.
		switch(requestCode)
		{
		case MY_PERMISSIONS_REQUEST_SET_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsRingtone(mPendingRingtoneIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsRingtone(mPendingRingtoneIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsRingtone(mPendingRingtoneIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// The pending request is always cleared, whether it was granted, refused or cancelled.
		mPendingRequestCode = -1;
		mPendingRingtoneIndex = -1;
	}

	/**
	 * When returning to an expandable playlist, an expanded but unsaved playlist is expanded again
	 * and a saved one is reloaded with a one-day max age.
	 */
	@Override protected void onRestart()
	{
		super.onRestart();
		if (mPlaylistIsExpandable)
		{
			AdHelper.onRestart();
			PlaylistStatus status = Audio71937_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override public void onResume()
	{
		super.onResume();
	}

	/**
	 * Marks that the activity is being kept across a configuration change; onPause clears the
	 * flag.
	 */
	@Override public Object onRetainCustomNonConfigurationInstance()
	{
		mRetainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys that onCreate reads back. mPendingItem is stored only when a fetch is in
	 * progress, so its presence on restore means the fetch must restart.
	 */
	@Override public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (mPendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", mPendingItem);
		}
		outState.putString("LastBad7Html", mLastBad7Html);
		outState.putBoolean("ShowingTrackInfo", mShowingTrackInfo);

		// The scroll offset is read from the live view only while the dialog shows; otherwise it
		// is not written and restores as 0.
		if (mShowingTrackInfo && mTrackInfoView != null)
		{
			View scrollView = mTrackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				mTrackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", mTrackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", mTrackInfoTitle);
		outState.putString("TrackInfoAlbum", mTrackInfoAlbum);
		outState.putString("TrackInfoArtist", mTrackInfoArtist);
		outState.putString("TrackInfoYear", mTrackInfoYear);
		outState.putString("TrackInfoShoutcast", mTrackInfoShoutcast);
		outState.putString("TrackInfoDescription", mTrackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", mStartProgressBarWhenActionReady);
		outState.putBoolean("NeedRefreshAction", mNeedRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", mPlaylistIsExpandable);
		outState.putString(STATUS_TEXT, mStatusText);
	}

	/**
	 * Binds the audio and cache services and registers three local receivers, then refreshes the
	 * player from whatever state is known so far.
	 */
	@Override public void onStart()
	{
		super.onStart();
		mPlayerType = PodcastPreferences.getPlayerType(this);
		// serviceBindPending stops a second bind before onServiceConnected sets serviceBound. Both
		// flags are cleared in onStop.
		if (!serviceBound && !serviceBindPending)
		{
			Intent bindIntent;
			serviceBindPending = true;
			bindIntent = new Intent("com.mivorio.dev524178.app497720.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.mivorio.dev524178.app497720.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, mConnection, BIND_AUTO_CREATE);
		}
		if (!mCacheServiceBound)
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
		// Each receiver is registered only when its field is null; onStop nulls them, so a later
		// onStart registers them again without doubles.
		if (mAudioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev524178.app497720.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev524178.app497720.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev524178.app497720.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev524178.app497720.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev524178.app497720.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			mAudioServiceReceiver = new AudioServiceReceiver();
			if (mAudioServiceReceiver != null)
				mLocalBroadcastManager.registerReceiver(mAudioServiceReceiver, filter);
		}
		if (mRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev524178.app497720.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev524178.app497720.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			mRingtoneReceiver = new SetRingtoneReceiver();
			if (mRingtoneReceiver != null)
				mLocalBroadcastManager.registerReceiver(mRingtoneReceiver, filter);
		}
		if (mPlaylistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev524178.app497720.Audio71937.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev524178.app497720.Audio71937.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev524178.app497720.Audio71937.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev524178.app497720.Audio71937.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev524178.app497720.Audio71937.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			mPlaylistReceiver = new PlaylistManagerReceiver();
			if (mPlaylistReceiver != null)
				mLocalBroadcastManager.registerReceiver(mPlaylistReceiver, filter);
		}
		// Runs before the service connects, so it usually shows the idle state until
		// onServiceConnected refreshes again.
		refreshPlayerUi();
	}

	/**
	 * Saves an expandable playlist unless a save is already running, cancels the cache sync,
	 * unbinds both services and removes the receivers.
	 */
	@Override public void onStop()
	{
		super.onStop();

		if (mPlaylistIsExpandable && !Audio71937_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}
		if (mCacheSyncTask != null)
		{
			mCacheSyncTask.cancel(true);
			mCacheSyncTask = null;
		}
		if (mCacheServiceBound)
		{
			unbindService(cacheServiceConnection);
			mCacheServiceBound = false;
		}
		// Unbinding also happens when only a bind is pending, because bindService was already
		// called for it.
		if (serviceBound || serviceBindPending)
		{
			unbindService(mConnection);
			serviceBound = false;
			serviceBindPending = false;
		}
		if (mAudioServiceReceiver != null)
		{
			mLocalBroadcastManager.unregisterReceiver(mAudioServiceReceiver);
			mAudioServiceReceiver = null;
		}
		if (mRingtoneReceiver != null)
		{
			mLocalBroadcastManager.unregisterReceiver(mRingtoneReceiver);
			mRingtoneReceiver = null;
		}
		if (mPlaylistReceiver != null)
		{
			mLocalBroadcastManager.unregisterReceiver(mPlaylistReceiver);
			mPlaylistReceiver = null;
		}
		// The blink starts again when the service connects on the next start.
		stopBlinking();
		// Cached views are cleared so the next calls look them up again.
		mTrackTitleView = null;
		mSeekbar = null;
		stopRefreshAnimation();
	}

	/**
	 * A colour of -1 means no swatch colour was found. Otherwise it becomes the control bar
	 * background, and the control colours are then applied again.
	 */
	@Override protected void onToolbarSwatchReady(int vibrantColor, int vibrantTextColor)
	{
		if (vibrantColor != -1)
		{
			mToolbarColor = vibrantColor;
			LinearLayout layout = findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(mToolbarColor);
		}
		applyToolbarColors(vibrantTextColor);
	}

	@Override protected void onUserLeaveHint()
	{
	}

	/**
	 * Sets audio_main as the activity layout.
	 */
	@Override protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Handles local broadcasts from the audio service. Every one is ignored unless the service's
	 * playlist has the same tracks as this one.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist())
				return;
			if ("com.mivorio.dev524178.app497720.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.mivorio.dev524178.app497720.extra.STATE");
				intent.getIntExtra("com.mivorio.dev524178.app497720.extra.PLAYER_TYPE", 0);
				// valueOf throws when the state extra is missing or names no PlaybackState
				// constant.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state)
				{
				// A new track is starting, so the title is updated, the pause button shown and the
				// progress reset to 0:00.
				case Preparing:
					if (mAudioService != null)
						setTrackTitle(mAudioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					stopBlinking();
					if (mSeekbar != null)
						mSeekbar.setProgress(0);
					setCurrentTimeText("0:00");
					break;
				// Stop resets progress and shows play. The title is blanked unless it already
				// shows the no-track text.
				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();
					if (mStatusText != null
						&& !mStatusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle("");
					}
					break;
				case Playing:
					refreshPlayerUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				// Pause blinks the current time; any other state stops the blink.
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;
				default:
					break;
				}
				// The list is redrawn after every state change so the rows can reflect the new
				// state.
				RecyclerView.Adapter adapter = mTrackList.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev524178.app497720.broadcast.POSITION_CHANGED".equals(action))
			{
				// The seek position uses the same units as the seekbar maximum, which
				// refreshPlayerUi sets from getDuration.
				if (mSeekbar != null)
				{
					int seekPosition = intent.getIntExtra("com.mivorio.dev524178.app497720.extra.SEEK_POSITION", 0);
					mSeekbar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormat.format(seekPosition));
				}
			}
			else if ("com.mivorio.dev524178.app497720.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Empty text becomes the no-track placeholder. Non-empty text is blanked when the
				// service is stopped and a real title is already shown.
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev524178.app497720.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else
				{
					if (mAudioService != null && mAudioService.getState() == AudioService.PlaybackState.Stopped
						&& mStatusText != null
						&& !mStatusText.equals(getString(R.string.no_track)))
					{
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.mivorio.dev524178.app497720.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev524178.app497720.broadcast.ERROR".equals(action))
			{
				String error = intent.getStringExtra("com.mivorio.dev524178.app497720.extra.ERROR_MESSAGE");
				if (error != null)
					setTrackTitle(error);
			}
		}
	}

	// Handles messages from PlaylistManager service
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Handles the manager's results. Loaded and expanded playlists replace mPlaylist; a
		 * playlist that was not loaded triggers an expansion instead.
		 */
		@Override public void onReceive(Context context, Intent intent)
		{
			Playlist newPlaylist;
			String action = intent.getAction();
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;
			if ("com.mivorio.dev524178.app497720.Audio71937.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before mPlaylist is replaced. It is true when the service is bound and
				// either has no playlist or holds one with the same tracks as the old local
				// playlist; a service playing some other playlist keeps it.
				boolean syncService = !(mAudioService == null
					|| mAudioService.getPlaylist() != null && !mAudioService.getPlaylist().isSamePlaylist(mPlaylist));
				repeatMode = repeatMode();
				shuffleMode = shuffleMode();
				// The manager's static current playlist carries the result. A null result leaves
				// the old playlist in place.
				newPlaylist = Audio71937_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					mPlaylist = newPlaylist;
					mPlaylist.repeatMode = repeatMode;
					mPlaylist.shuffleMode = shuffleMode;
					syncServicePlaylist(mPlaylist);
					refreshTrackList();
					updateModeIndicators();
					// A freshly loaded playlist is saved back at once.
					savePlaylist();
					if (syncService)
					{
						mAudioService.setPlaylist(mPlaylist);
						mAudioService.errorCount = 0;
					}
					refreshPlayerUi();
					if (mAudioService != null && isPlayingCurrentPlaylist() && mAudioService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}
			}
			else if ("com.mivorio.dev524178.app497720.Audio71937.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Nothing could be loaded, so the playlist is built again from the resource
				// arrays.
				expandPlaylist();
			}
			else if ("com.mivorio.dev524178.app497720.Audio71937.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean syncService = !(mAudioService == null
					|| mAudioService.getPlaylist() != null && !mAudioService.getPlaylist().isSamePlaylist(mPlaylist));
				repeatMode = repeatMode();
				shuffleMode = shuffleMode();
				newPlaylist = Audio71937_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					mPlaylist = newPlaylist;
					mPlaylist.repeatMode = repeatMode;
					mPlaylist.shuffleMode = shuffleMode;
					syncServicePlaylist(mPlaylist);
					refreshTrackList();
					updateModeIndicators();
					// No save here, because expandPlaylist asks the manager to save after
					// expanding.
					if (syncService)
					{
						mAudioService.setPlaylist(mPlaylist);
						mAudioService.errorCount = 0;
					}
				}
				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev524178.app497720.Audio71937.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev524178.app497720.Audio71937.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// valueOf throws for an unknown status name. Only ERROR_EXPANDING needs a
				// response, which ends the refresh animation.
				String statusName = intent.getStringExtra("com.mivorio.dev524178.app497720.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch(status)
					{
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!"com.mivorio.dev524178.app497720.SetRingtoneService.RINGTONE_SET".equals(action))
				"com.mivorio.dev524178.app497720.SetRingtoneService.ERROR".equals(action);
		}
	}

	/**
	 * Reconciles the cache service's record for each playlist item with the files on disk and with
	 * the player's state, in the background. It returns whether any record changed, so
	 * onPostExecute redraws the list only then.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio71937 activity;

		@Override protected Object doInBackground(Object[] params)
		{
			// Without a playlist or a bound cache service there is nothing to check, and false is
			// returned.
			Playlist playlist = activity.mPlaylist;
			boolean changed = false;
			if (playlist != null && activity.mCacheService != null)
			{
				AudioItem audioItem;
				boolean keepCache = CacheSettings.isKeepEnabled();
				boolean autoDownloadCache = CacheSettings.isQueueEnabled();
				if (activity.mAudioService != null)
				{
					// With the audio service bound, the current track's state is also written.
					// AudioItem.empty() stands in as the service item when the service plays other
					// tracks.
					boolean currentTrackMatchesAudioService =
						activity.mPlaylist.isSamePlaylist(activity.mAudioService.getPlaylist());
					AudioItem serviceAudioItem =
						currentTrackMatchesAudioService
							? activity.mAudioService.getCurrentItem()
							: AudioItem.empty();
					String uri;
					// isCancelled is checked on each item, so onStop's cancel ends the loop early.
					for (int i = 0, n = activity.mPlaylist.size(); i < n && !isCancelled(); i++)
					{
						audioItem = activity.mPlaylist.getItem(i);
						if (audioItem == null)
							continue;
						uri = audioItem.uri;
						boolean currentTrack = audioItem.isSameAs(serviceAudioItem);
						if (activity.mCacheService.hasItem(uri))
						{
							CacheItem cacheItem = activity.mCacheService.getItem(uri);
							// A record marked cached loses its flag unless caching is kept and the
							// file still exists.
							if (cacheItem.isCached)
							{
								if (!(keepCache && activity.isCachedFileExisting(cacheItem.fileName)))
								{
									activity.mCacheService.setItemFlag(uri, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// A finished download is flagged as cached when kept and present
								// on disk; otherwise it is reset to NONE.
								if (keepCache && activity.isCachedFileExisting(cacheItem.fileName))
									activity.mCacheService.setItemFlag(uri, true);
								else
									activity.mCacheService.setItemState(uri, CacheItem.CacheState.NONE);
								changed = true;
							}
							// Reads the state captured from the record before the changes above.
							CacheItem.CacheState state = cacheItem.state;
							// With auto download on, a queued remote, non-live item is downloaded
							// now.
							if (autoDownloadCache && state == CacheItem.CacheState.QUEUED)
							{
								if (audioItem.isRemote() && !audioItem.trackType.isLiveStream())
								{
									activity.mCacheService.downloadDefault(audioItem.uri);
								}
							}
							else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								&& (!currentTrackMatchesAudioService || !currentTrack))
							{
								// A record still marked playing or streaming that is not the
								// service's current track is set to STOPPED.
								activity.mCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						// The service's current track gets STREAMING, PLAYING or PAUSED from the
						// live player. When the player is neither playing nor paused, the record
						// is left alone.
						if (currentTrackMatchesAudioService && currentTrack)
						{
							CacheItem.CacheState newState;
							if (activity.mAudioService.isPlaying())
							{
								if (activity.mAudioService.isStreaming())
									newState = CacheItem.CacheState.STREAMING;
								else
									newState = CacheItem.CacheState.PLAYING;
							}
							else
							{
								if (!activity.mAudioService.isPaused())
									continue;
								newState = CacheItem.CacheState.PAUSED;
							}
							activity.mCacheService.setItemState(uri, newState);
							changed = true;
						}
					}
				}
				else
				{
					// Without the audio service only the cached-flag and finished-download checks
					// run; no playing state is touched.
					String uri;
					for (int i = 0, n = activity.mPlaylist.size(); i < n && !isCancelled(); i++)
					{
						audioItem = activity.mPlaylist.getItem(i);
						if (audioItem == null)
							continue;
						uri = audioItem.uri;
						if (activity.mCacheService.hasItem(uri))
						{
							CacheItem cacheItem = activity.mCacheService.getItem(uri);
							if (cacheItem.isCached)
							{
								if (keepCache && activity.isCachedFileExisting(cacheItem.fileName))
									continue;
								activity.mCacheService.setItemFlag(uri, false);
							}
							else
							{
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									continue;
								if (keepCache && activity.isCachedFileExisting(cacheItem.fileName))
									activity.mCacheService.setItemFlag(uri, true);
								else
									activity.mCacheService.setItemState(uri, CacheItem.CacheState.NONE);
							}
							changed = true;
						}
					}
				}
			}
			return changed;
		}

		@Override protected void onCancelled()
		{
		}

		/**
		 * A cancelled task or an unchanged cache causes no redraw.
		 */
		@Override protected void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.mTrackList != null)
			{
				RecyclerView.Adapter adapter = activity.mTrackList.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Managed dialog ids for showDialog, and the indexes of the heading, separator and content
	 * views used in onPrepareDialog.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int INFO_TYPE_CONTENT = 2;
	private static final int INFO_TYPE_HEADING = 0;
	private static final int INFO_TYPE_SEPARATOR = 1;

	/**
	 * These request codes are stored in mPendingRequestCode and passed to requestPermissions, and
	 * onRequestPermissionsResult switches on them to pick the sound type.
	 */
	private static final int MY_PERMISSIONS_REQUEST_SET_RINGTONE = 1;
	private static final int MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND = 3;
	/**
	 * Request code for the system screen for modifying settings, matched in onActivityResult.
	 */
	private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

	// Context menu groups
	private static final int MENU_SET_RINGTONE = 1;
	private static final int MENU_SET_NOTIFICATION_SOUND = 2;
	private static final int MENU_SET_ALARM_SOUND = 3;
	private static final int MENU_SHARE = 4;
	/**
	 * Groups 11 to 19 are handled in onContextItemSelected alongside those added in
	 * onCreateTrackContextMenu.
	 */
	private static final int MENU_TRACK_INFO = 6;
	private static final int MENU_CACHE_TRACK_AND_PLAY = 11;
	private static final int MENU_CACHE_TRACK = 12;
	private static final int MENU_ABANDON_CACHE_TRACK = 13;
	private static final int MENU_PLAY_TRACK = 14;
	private static final int MENU_FORCE_PLAY_TRACK = 15;
	private static final int MENU_PAUSE_TRACK = 16;
	private static final int MENU_STOP_TRACK = 17;
	private static final int MENU_RESET_CACHED_TRACK = 18;
	private static final int MENU_DELETE_CACHED_TRACK = 19;

	/**
	 * Playlist file passed to the manager for load, save and expand, and to the reload intent in
	 * the cache-and-play action.
	 */
	private static final String PLAYLIST_FILENAME = "Audio71937_playlist.json";

	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();
	/**
	 * -1 means the accent colour is not yet resolved; onCreate reads it from the theme.
	 */
	int mAccentColor = -1;
	private int mToolbarColor;
	private String mStatusText;
	private AudioService mAudioService;
	private AudioCacheService mCacheService;
	private CacheSyncTask mCacheSyncTask;
	private boolean mRetainingInstance;
	String mTrackInfoTitle;
	String mTrackInfoAlbum;
	String mTrackInfoArtist;
	String mTrackInfoYear;
	String mTrackInfoShoutcast;
	String mTrackInfoDescription;
	int mTrackInfoScrollY;
	/**
	 * The track whose info is being fetched. It is non-null only while the progress dialog is
	 * active and is saved across recreation.
	 */
	AudioItem mPendingItem;
	/**
	 * The running info loader, cancelled by the progress dialog's cancel and by onDestroy.
	 */
	TrackInfoLoader mInfoTask;
	/**
	 * Compared with a live stream's uri in isNewHtml; when equal, the online lookup is skipped. It
	 * is volatile, so writes are seen by every thread.
	 */
	volatile String mLastBad7Html;
	boolean mShowingTrackInfo;
	private LocalBroadcastManager mLocalBroadcastManager;
	private AudioServiceReceiver mAudioServiceReceiver;
	private PlaylistManagerReceiver mPlaylistReceiver;
	private SetRingtoneReceiver mRingtoneReceiver;
	private AudioCacheApi mAudioCacheApi;
	private MenuItem mRefreshItem;
	private boolean mStartProgressBarWhenActionReady;
	private boolean mNeedRefreshAction;
	private boolean mPlaylistIsExpandable;
	private Playlist mPlaylist;
	protected RecyclerView mTrackList;
	protected LinearLayoutManager mLayoutManager; // Row layout manager
	/**
	 * Row to auto-play once the service and playlist are ready, or -1 for none.
	 */
	private int mAutoPlayTrack = -1;
	private int mScreenRotation = -1;
	/**
	 * Request code and row kept while the user passes through the settings screen or the
	 * permission dialogs, or -1 when nothing is pending.
	 */
	private int mPendingRequestCode = -1;
	private int mPendingRingtoneIndex = -1;

	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType mPlayerType = PlayerType.STREAM;
	private SeekBar mSeekbar;
	private boolean mAutoPlayFirst;
	private View mTrackInfoView;
	private TextView mCurrentTimeView;
	private TextView mTotalTimeView;
	private TextView mTrackTitleView;
	private ImageButton mPlayButton;
	private ImageButton mPauseButton;
	private Toast mToast = null;

	/**
	 * Default control colours until applyToolbarColors resolves the theme colours.
	 */
	private int mActiveColor = 0xDFFFFFFF;
	private int mInactiveColor = 0xDFFFFFFF;
	/**
	 * serviceBound is set once the audio service connects; serviceBindPending covers the gap
	 * between bindService and that callback.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindPending = false;
	private boolean isRingtoneEnabled = true;
	private boolean isNotificationEnabled = true;
	private boolean isAlarmEnabled = true;
	private boolean isShareEnabled = true;
	private boolean isShareMenuEnabled = true;

	/**
	 * Next visibility the blink runnable will apply to the current time.
	 */
	private boolean mBlinkState = false;

	/**
	 * Created when the activity is constructed, so it posts to the main thread's looper.
	 */
	private final Handler mHandler = new Handler();

	/**
	 * Each run flips the current time view between visible and invisible. stopBlinking leaves it
	 * visible.
	 */
	private BlinkController mBlinkController = new BlinkController(new Runnable()
	{
		@Override public void run()
		{
			if (mCurrentTimeView != null)
			{
				mCurrentTimeView.setVisibility(mBlinkState ? View.VISIBLE : View.INVISIBLE);
				mBlinkState = !mBlinkState;
			}
		}
	});

	/**
	 * Updates the seekbar and time once a second while the service plays. It reschedules itself
	 * only while playing, so a pause ends the loop until refreshPlayerUi posts it again.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override public void run()
		{
			int position;
			if (mAudioService == null)
				return;
			if (mSeekbar == null)
				return;
			position = mAudioService.getCurrentPosition();
			if (position != -1)
			{
				mSeekbar.setProgress(position);
				setCurrentTimeText(TimeFormat.format(position));
			}
			else
			{
				mSeekbar.setProgress(position);
				setCurrentTimeText("0:00");
			}
			// The delay is posted on the seekbar, so updates stop when that view is detached.
			if (mAudioService.isPlaying())
			{
				mSeekbar.postDelayed(Audio71937.this.progressUpdater, 1000L);
			}
		}
	};

	/**
	 * Keeps mCacheService in step with the cache service binding.
	 */
	private class CacheServiceServiceConnection implements ServiceConnection
	{
		@Override public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder is this app's ServiceBinder, which holds a reference to the service
			// instance.
			mCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			mCacheServiceBound = true;
			// The shared cache file becomes current, and the records from this activity's own
			// cache file are merged into it.
			mCacheService.setCurrentCache("audio_cache.dat");
			mCacheService.startMerge("Audio71937_cache.dat");
		}

		@Override public void onServiceDisconnected(ComponentName name)
		{
			mCacheServiceBound = false;
			mAudioCacheApi = null;
		}
	}

	// Handles the connection to the audio cache service
	private ServiceConnection cacheServiceConnection = new CacheServiceServiceConnection();

	/**
	 * Set when the cache service connects and cleared on disconnect or unbind in onStop.
	 */
	private boolean mCacheServiceBound;

	// Handles the connection to the Audio Service
	private ServiceConnection mConnection = new ServiceConnection()
	{
		// Stores the service, refreshes the player and restarts the blink if this playlist is
		// paused, then reconciles playlists and runs any pending auto-play.
		@Override public void onServiceConnected(ComponentName name, IBinder service)
		{
			mAudioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			refreshPlayerUi();

			// Resume blinking if the current playlist is paused
			if (mAudioService != null && isPlayingCurrentPlaylist() && mAudioService.getState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}

			if (mPlaylist != null && mAudioService != null)
			{
				Playlist playlist = mAudioService.getPlaylist();
				// A service with no playlist or an empty one takes this playlist, with resume off
				// so it does not start by itself.
				if (playlist == null || playlist.size() == 0)
				{
					mAudioService.setPlaylist(mPlaylist);
					mAudioService.errorCount = 0;
					mAudioService.setResumeEnabled(false);
				}
				else if (mPlaylist.isSamePlaylist(playlist))
				{
					// When the service already holds the same tracks, its instance is adopted, so
					// the list shows the service's current index.
					mPlaylist = playlist;
					mAudioService.errorCount = 0;
					mAudioService.setResumeEnabled(false);
					PlaylistAdapter adapter = (PlaylistAdapter) mTrackList.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(playlist);
				}
				// An explicit auto-play row wins over auto-play of the first row, and both flags
				// are cleared after use.
				if (mAutoPlayTrack >= 0)
				{
					playTrack(mAutoPlayTrack);
					mAutoPlayTrack = -1;
					mAutoPlayFirst = false;
				}
				else if (mAutoPlayFirst)
				{
					playTrack(0);
					mAutoPlayFirst = false;
				}
			}

			updateModeIndicators();
		}

		// Only the bound flag is cleared; mAudioService keeps the old reference.
		@Override public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * Chooses the active colour from the swatch or, given -1, from the toolbar theme's text
	 * colour. The inactive colour is the theme's secondary text colour, and both are then applied
	 * to the controls.
	 */
	private void applyToolbarColors(int vibrantColor)
	{
		if (vibrantColor == -1)
		{
			int toolbarTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				vibrantColor = ThemeAttrs.getTextColor(ThemeAttrs.getThemedContext(this, toolbarTheme));
				mActiveColor = vibrantColor;
			}
		}
		else
		{
			mActiveColor = vibrantColor;
		}
		// Without a toolbar theme, the inactive colour equals the active colour.
		mInactiveColor = mActiveColor;
		int toolbarTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			mInactiveColor = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.getThemedContext(this, toolbarTheme), mActiveColor);
		}

		ImageView imageView;
		imageView = findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(mActiveColor, PorterDuff.Mode.SRC_IN);
		imageView = findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(mActiveColor, PorterDuff.Mode.SRC_IN);
		TextView textView;
		textView = findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(mActiveColor);
		textView = findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(mActiveColor);
		imageView = findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(mActiveColor, PorterDuff.Mode.SRC_IN);
		imageView = findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(mActiveColor, PorterDuff.Mode.SRC_IN);
		imageView = findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(mInactiveColor, PorterDuff.Mode.SRC_IN);
		imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(mInactiveColor, PorterDuff.Mode.SRC_IN);
		textView = findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(mActiveColor);
	}

	/**
	 * From API 23 modifying system settings needs the user's grant, checked by
	 * Settings.System.canWrite; older versions need no grant.
	 */
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String eventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Builds the share text as the title with artist, album and year in brackets, then the uri for
	 * shareable items. For example, title "Song", artist "A" and album "B" give "Song (A, B)".
	 * With no title, only the uri is used.
	 */
	private String buildTrackLabel(AudioItem audioItem)
	{
		String trackTitle = "";
		if (audioItem != null)
		{
			String text = audioItem.title;
			if (text != null && text.length() > 0)
			{
				String trackArtist = audioItem.artist;
				String trackAlbum = audioItem.album;
				String trackYear = audioItem.year;
				boolean haveArtist = trackArtist != null && trackArtist.length() > 0;
				boolean haveAlbum = trackAlbum != null && trackAlbum.length() > 0;
				boolean haveYear = trackYear != null && trackYear.length() > 0;
				if (haveArtist || haveAlbum || haveYear)
				{
					text += " (";
					if (haveArtist)
					{
						text += trackArtist;
						if (haveAlbum)
						{
							text += ", " + trackAlbum;
						}
						if (haveYear)
						{
							text += ", " + trackYear;
						}
					}
					else if (haveAlbum)
					{
						text += trackAlbum;
						if (haveYear)
						{
							text += ", " + trackYear;
						}
					}
					else if (haveYear)
					{
						text += trackYear;
					}
					text += ")";
				}
				trackTitle = text;
				if (audioItem.isShareable())
				{
					if (trackTitle.length() > 0)
					{
						trackTitle += " ";
					}
					trackTitle += audioItem.uri;
				}
			}
			else
			{
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0)
				{
					trackTitle = audioItem.uri;
				}
			}
		}
		// The result is always wrapped in the listening-to format string.
		trackTitle = getString(R.string.listening_to, trackTitle);
		return trackTitle;
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * A device reports PHONE_TYPE_NONE when it has no phone radio. If the telephony manager is
	 * unavailable, the method answers true.
	 */
	private boolean hasTelephony()
	{
		boolean canDo = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null)
			canDo = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return canDo;
	}

	/**
	 * True only when the cache service is bound, a name is given and that file exists at the path
	 * the cache service gives for it.
	 */
	private boolean isCachedFileExisting(String fileName)
	{
		return mCacheService != null
			&& fileName != null
			&& fileName.length() > 0
			&& new File(mCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Asks the manager to load the playlist file. The max-age extra sets how old a saved playlist
	 * may be, and the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long millisecsSinceLastLoad)
	{
		Intent intent = new Intent("com.mivorio.dev524178.app497720.Audio71937.PlaylistManager.action.LOAD", null, this, Audio71937_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev524178.app497720.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev524178.app497720.PlaylistManager.extra.MAX_AGE_MILLISECS", millisecsSinceLastLoad);
		startService(intent);
	}

	/**
	 * Holds the shuffle and repeat modes. It is separate from getPreferences, which holds the list
	 * position.
	 */
	private SharedPreferences getPrefs()
	{
		final String prefsFileName = "com.mivorio.dev524178.app497720.AudioActivity";
		SharedPreferences prefs = getSharedPreferences(prefsFileName, MODE_PRIVATE);
		return prefs;
	}

	/**
	 * Defaults to SEQUENTIAL when nothing is stored. valueOf throws if the stored name is no
	 * longer a constant, and null is returned only when getPrefs gives null.
	 */
	private Playlist.ShuffleMode loadShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			final String key = "PLAYLIST_MODE";
			String modeName = prefs.getString(key, Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}
		return mode;
	}

	private Playlist.RepeatMode loadRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			final String key = "REPEAT_MODE";
			String modeName = prefs.getString(key, Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
		}
		return mode;
	}

	/**
	 * Looks up the seekbar each time and returns if the layout has none. When the service plays
	 * this playlist it syncs the maximum, position, times and buttons; otherwise it resets the
	 * controls to the idle state.
	 */
	private void refreshPlayerUi()
	{
		mSeekbar = findViewById(R.id.seekbar);
		if (mSeekbar == null)
			return;
		if (mAudioService != null && isPlayingCurrentPlaylist())
		{
			mSeekbar.setEnabled(true);
			if (mAudioService.isPrepared())
			{
				mSeekbar.setMax(mAudioService.getDuration());
				// The service's text replaces the title only when none is shown, so an error
				// message set from the ERROR broadcast is kept.
				if (mTrackTitleView == null
					|| mStatusText == null
					|| mStatusText.equals(getString(R.string.no_track)))
				{
					setTrackTitle(mAudioService.getNowPlayingText());
				}
				int position = mAudioService.getCurrentPosition();
				String timeText;
				if (position != -1)
				{
					mSeekbar.setProgress(position);
					timeText = TimeFormat.format(position);
				}
				else
				{
					mSeekbar.setProgress(0);
					timeText = "0:00";
				}
				setCurrentTimeText(timeText);
				position = mAudioService.getDuration();
				timeText = position != -1 ? TimeFormat.format(position) : "0:00";
				setTotalTimeText(timeText);
				// Starts the once-a-second progress loop only while playing.
				if (mAudioService.isPlaying())
				{
					mSeekbar.postDelayed(progressUpdater, 1000L);
				}
			}
			else
			{
				mSeekbar.setProgress(0);
			}
			// The listener is installed again on each refresh. Only user drags seek, and only
			// while the service plays this playlist.
			mSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					if (fromUser && mAudioService != null)
					{
						if (isPlayingCurrentPlaylist())
							mAudioService.seekTo(progress);
						setCurrentTimeText(TimeFormat.format(progress));
					}
				}

				@Override public void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				@Override public void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			});
			updatePlayPauseButtons(mAudioService.isPlaying());
		}
		else
		{
			// Idle state: the seekbar is disabled, times read 0:00, the title shows the no-track
			// text and the list is redrawn.
			mSeekbar.setEnabled(false);
			mSeekbar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			// Redraw playlist
			RecyclerView.Adapter adapter = mTrackList.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
	 * saved scroll position and runs any pending auto-play.
	 */
	private void refreshTrackList()
	{
		if (mTrackList == null)
			return;
		if (mTrackList.getAdapter() == null)
		{
			mTrackList.setAdapter(new PlaylistAdapter(this, this, this, mPlaylist, R.layout.audio_list_row_audio71937));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) mTrackList.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(mPlaylist);
		}
		restoreListPosition();
		if (mPlaylist != null && mAudioService != null)
		{
			if (mAutoPlayTrack >= 0)
			{
				boolean isPlayingCurrentPlaylist = mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
				// && binds tighter than ||, so auto-play happens when the service is stopped, or
				// paused on a different playlist.
				if (mAudioService.isStopped() || mAudioService.isPaused() && !isPlayingCurrentPlaylist)
					playTrack(mAutoPlayTrack);
				mAutoPlayTrack = -1;
			}
			else if (mAutoPlayFirst)
			{
				boolean isPlayingCurrentPlaylist = mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
				if (mAudioService.isStopped() || mAudioService.isPaused() && !isPlayingCurrentPlaylist)
					playTrack(0);
			}
			else
			{
				return;
			}
			// Reached only after an auto-play was considered. Otherwise the method returned above
			// and mAutoPlayFirst is left set.
			mAutoPlayFirst = false;
		}
	}

	private void resetProgress()
	{
		if (mSeekbar == null)
			mSeekbar = findViewById(R.id.seekbar);
		if (mSeekbar != null)
			mSeekbar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/**
	 * Scrolls to the row stored by saveListPosition, or to row 0 when none was stored.
	 */
	private void restoreListPosition()
	{
		int listIndex;
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			final String key = "listIndex";
			listIndex = prefs.getInt(key, 0);
			if (mLayoutManager != null)
				mLayoutManager.scrollToPosition(listIndex);
		}
	}

	/**
	 * The stored mode wins. The playlist, then the service, then OFF are used only when
	 * loadRepeatMode returns null.
	 */
	private Playlist.RepeatMode repeatMode()
	{
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null)
		{
			repeatMode = mPlaylist != null
				? mPlaylist.repeatMode
				: (mAudioService != null
				? mAudioService.getRepeatMode()
				: Playlist.RepeatMode.OFF);
		}
		return repeatMode;
	}

	/**
	 * Stores the request, then either acts at once when storage is already writable or asks for
	 * the permission. When asked, onRequestPermissionsResult completes it.
	 */
	private void requestStoragePermissionAndSet(int requestCode, int ringtoneIndex)
	{
		mPendingRequestCode = requestCode;
		mPendingRingtoneIndex = ringtoneIndex;
		boolean granted = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			== PackageManager.PERMISSION_GRANTED;
		// When the system advises an explanation, a confirm dialog comes first; declining or
		// cancelling clears the pending request.
		if (!granted)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override public void onClick(DialogInterface dialog, int which)
						{
							switch(which)
							{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio71937.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									mPendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								mPendingRequestCode = -1;
								mPendingRingtoneIndex = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override public void onCancel(DialogInterface dialog)
						{
							mPendingRequestCode = -1;
							mPendingRingtoneIndex = -1;
						}
					});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			}
		}
		else
		{
			// Permission is already held, so the sound is set now and the pending request is
			// cleared at once.
			switch (requestCode)
			{
			case MY_PERMISSIONS_REQUEST_SET_RINGTONE:
				setAsRingtone(ringtoneIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
				setAsRingtone(ringtoneIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND:
				setAsRingtone(ringtoneIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			mPendingRequestCode = -1;
			mPendingRingtoneIndex = -1;
		}
	}

	/**
	 * Stores the request and asks the user to confirm before opening the system screen for
	 * modifying settings for this package. onActivityResult continues when the user returns.
	 */
	private void requestWriteSettingsPermission(int requestCode, int ringtoneIndex)
	{
		mPendingRequestCode = requestCode;
		mPendingRingtoneIndex = ringtoneIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override public void onClick(DialogInterface dialog, int which)
				{
					Intent intent;
					switch(which)
					{
					case DialogInterface.BUTTON_POSITIVE:
						intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev524178.app497720"));
						startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						mPendingRequestCode = -1;
						mPendingRingtoneIndex = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override public void onCancel(DialogInterface dialog)
				{
					mPendingRequestCode = -1;
					mPendingRingtoneIndex = -1;
				}
			});
	}

	/**
	 * The manager reads the static current playlist, so it is set before the SAVE intent is
	 * started.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev524178.app497720.Audio71937.PlaylistManager.action.SAVE", null, this, Audio71937_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev524178.app497720.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio71937_PlaylistManager.setCurrentPlaylist(mPlaylist);
		startService(intent);
	}

	// Hands the loaded playlist to the audio service, keeping the service's current track where possible
	private void syncServicePlaylist(Playlist playlist)
	{
		// Only acts when the service is bound. When the service already holds these tracks as a
		// different instance, its current track is located in the new playlist first, so playback
		// position in the list is kept.
		if (mAudioService != null && playlist != null)
		{
			Playlist servicePlaylist = mAudioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.logState();
				if (!servicePlaylist.isSame(mPlaylist))
				{
					// The service plays other tracks, so it keeps its own playlist and nothing is
					// handed over.
					if (!servicePlaylist.isSamePlaylist(playlist))
						return;
					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only when it points to the service's
					// current item. Otherwise that item is searched for by identity and then by
					// uri, giving -1 when it is missing.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), mAudioService.getCurrentItem()))
					{
						AudioItem currentServiceTrack = mAudioService.getCurrentItem();
						if (currentServiceTrack != null)
						{
							index = playlist.indexOf(currentServiceTrack);
							if (index == -1)
								index = playlist.indexOfUri(currentServiceTrack.uri);
						}
						else
						{
							index = -1;
						}
					}
					if (playlist.isValidIndex(index))
					{
						playlist.setCurrentIndex(index);
					}
				}
				// The new playlist takes the player's state before the service receives it.
				playlist.playerState = mAudioService.getState();
			}
			mAudioService.setPlaylist(playlist);
			mAudioService.errorCount = 0;
		}
	}

	/**
	 * Moves the cursor, then sends the play intent only when the row resolves to an item and the
	 * service is known.
	 */
	private void playTrack(int index)
	{
		Intent intent;
		if (mPlaylist != null)
			mPlaylist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter) mTrackList.getAdapter();
		// The item comes from the adapter, so an index outside the adapter gives no item and
		// nothing is played.
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (item != null && mAudioService != null)
		{
			mAudioService.setPlaylist(mPlaylist);
			mAudioService.errorCount = 0;
			mAudioService.setResumeEnabled(false);
			intent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
			intent.putExtra("com.mivorio.dev524178.app497720.extra.TRACK_INDEX", index);
			startService(intent);
			mTrackTitleView = null;
			// With the binding lost, the service is bound again with the same play intent, and the
			// player refresh waits for onServiceConnected.
			if (!serviceBound)
			{
				serviceBindPending = true;
				bindService(intent, mConnection, BIND_AUTO_CREATE);
				return;
			}
			refreshPlayerUi();
		}
	}

	/**
	 * Seeds the manager's current playlist with an empty built playlist carrying the name, modes
	 * and id, then passes the resource array ids. The manager fills and saves it, and answers with
	 * PLAYLIST_EXPANDED or ERROR_EXPANDING.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev524178.app497720.Audio71937.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio71937_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio71937/playlist_5";
		expander.buildMode = Playlist.BuildMode.AUTOMATIC;
		expander.shuffleMode = shuffleMode();
		expander.repeatMode = repeatMode();
		expander.id = getClass().getName();
		Audio71937_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev524178.app497720.PlaylistManager.extra.FILES_RES_ID", R.array.Audio71937_track_files);
		intent.putExtra("com.mivorio.dev524178.app497720.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio71937_track_titles);
		intent.putExtra("com.mivorio.dev524178.app497720.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio71937_track_descriptions);
		intent.putExtra("com.mivorio.dev524178.app497720.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio71937_track_types);
		intent.putExtra("com.mivorio.dev524178.app497720.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// This will also save after expanding
		intent.putExtra("com.mivorio.dev524178.app497720.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The refresh animation runs until one of those broadcasts stops it.
		startRefreshAnimation();
	}

	/**
	 * Maps a RingtoneManager type to its display name. Any other value throws; this activity
	 * passes only these three.
	 */
	private String ringtoneTypeName(int mod)
	{
		int stringResId;
		switch(mod)
		{
		case RingtoneManager.TYPE_RINGTONE:
			stringResId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			stringResId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			stringResId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + mod);
		}
		return getString(stringResId);
	}

	/**
	 * Stores the first fully visible row (0 when none is visible), the player state name and the
	 * current index. commit writes synchronously before onPause returns.
	 */
	private void saveListPosition()
	{
		if (mLayoutManager == null)
			return;
		int listIndex = mLayoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == -1)
			listIndex = 0;
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				final String key = "listIndex";
				editor.putInt(key, listIndex);
				// Save some playlist state information
				if (mPlaylist != null)
				{
					final String keyState = "playerState";
					final String keyTrack = "currentTrack";
					editor.putString(keyState, mPlaylist.playerState.name());
					editor.putInt(keyTrack, mPlaylist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	private void setCurrentTimeText(String label)
	{
		if (mCurrentTimeView == null)
			mCurrentTimeView = findViewById(R.id.time_current);
		if (mCurrentTimeView != null)
			mCurrentTimeView.setText(label);
	}

	/**
	 * Applies the mode to the service, the playlist and the indicator, then stores it. A null or
	 * empty text shows no toast, as with the menu path.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String indicatorText)
	{
		if (mAudioService != null)
			mAudioService.setRepeatMode(repeatMode);
		if (mPlaylist != null)
			mPlaylist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				final String key = "REPEAT_MODE";
				editor.putString(key, repeatMode.name());
				editor.commit();
			}
		}
		if (indicatorText != null && indicatorText.length() > 0)
			showToast(indicatorText);
	}

	/**
	 * Sets the mode on the local playlist and reshuffles it when shuffling, then updates the
	 * service's playlist, the indicator and the stored mode.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String indicatorText)
	{
		if (mPlaylist != null)
		{
			mPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				mPlaylist.shuffle();
		}
		Playlist servicePlaylist = mAudioService != null ? mAudioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// Shuffle the service's playlist unless it has the same tracks as ours
				if (mPlaylist == null || !servicePlaylist.isSamePlaylist(mPlaylist))
					servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				String name = shuffleMode.name();
				final String key = "PLAYLIST_MODE";
				editor.putString(key, name);
				editor.commit();
			}
		}
		if (indicatorText != null && indicatorText.length() > 0)
			showToast(indicatorText);
	}

	/**
	 * The stored mode wins. The playlist, then the service, then SEQUENTIAL are used only when
	 * loadShuffleMode returns null.
	 */
	private Playlist.ShuffleMode shuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
		if (shuffleMode == null)
		{
			shuffleMode = mPlaylist != null
				? mPlaylist.shuffleMode
				: (mAudioService != null
				? mAudioService.getShuffleMode()
				: Playlist.ShuffleMode.SEQUENTIAL);
		}
		return shuffleMode;
	}

	private void setTotalTimeText(String label)
	{
		if (mTotalTimeView == null)
			mTotalTimeView = findViewById(R.id.time_total);
		if (mTotalTimeView != null)
			mTotalTimeView.setText(label);
	}

	/**
	 * mStatusText records the text even when no title view exists, so it is saved in
	 * onSaveInstanceState and compared by the receivers.
	 */
	private void setTrackTitle(String text)
	{
		mStatusText = text;
		if (mTrackTitleView == null)
			mTrackTitleView = findViewById(R.id.track_title);
		if (mTrackTitleView != null)
			mTrackTitleView.setText(text);
	}

	/**
	 * Both buttons share okListener, which tells them apart by the which argument.
	 */
	private void showConfirmDialog(String request, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(request)
			.setPositiveButton(android.R.string.ok, okListener)
			.setNegativeButton(android.R.string.cancel, okListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Checks in order that storage is mounted, a playlist exists, the index is valid and the item
	 * is not a live stream; the ringtone type also needs telephony. Only then is
	 * SetRingtoneService started with the item, folder and type, and each failure shows its own
	 * toast.
	 */
	private void setAsRingtone(int index, int ringtoneType)
	{
		int messageId;
		String setName;
		if (isExternalStorageMounted())
		{
			if (mPlaylist != null)
			{
				AudioItem audioItem = mPlaylist.isValidIndex(index) ? mPlaylist.getItem(index) : null;
				if (audioItem != null)
				{
					if (!audioItem.trackType.isLiveStream())
					{
						if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev524178.app497720.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.mivorio.dev524178.app497720.SetRingtoneService.AUDIO_FOLDER", mPlaylist.folder);
							intent.putExtra("com.mivorio.dev524178.app497720.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
						else
						{
							messageId = R.string.unable_to_set_ringtone_on_wifi;
							Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						setName = ringtoneTypeName(ringtoneType);
						messageId = R.string.unable_to_set_live_stream;
						Toast.makeText(this, getString(messageId, setName), Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					messageId = R.string.error_could_not_get_selected_item;
					Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				messageId = R.string.error_no_playlist;
				Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			setName = ringtoneTypeName(ringtoneType);
			messageId = R.string.unable_to_set_no_external_storage;
			Toast.makeText(this, getString(messageId, setName), Toast.LENGTH_LONG).show();
		}
	}

	private void startBlinking()
	{
		if (mBlinkController != null)
			mBlinkController.start();
	}

	/**
	 * If the refresh item does not exist yet, the flag is left set so onCreateOptionsMenu starts
	 * the animation later.
	 */
	private void startRefreshAnimation()
	{
		mStartProgressBarWhenActionReady = false;

		if (mRefreshItem != null)
			MenuItemCompat.expandActionView(mRefreshItem);
		else
			mStartProgressBarWhenActionReady = true;
	}

	/**
	 * Acts only once the current time view is known, and always leaves that view visible.
	 */
	private void stopBlinking()
	{
		if (mBlinkController != null)
		{
			if (mCurrentTimeView != null)
			{
				mBlinkController.stop();
				mCurrentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Clears the deferred-start flag too, so a later menu creation does not restart the animation.
	 */
	private void stopRefreshAnimation()
	{
		if (mRefreshItem != null)
			MenuItemCompat.collapseActionView(mRefreshItem);
		mStartProgressBarWhenActionReady = false;
	}

	private void updateModeIndicators()
	{
		updateShuffleIndicator(shuffleMode());
		updateRepeatIndicator(repeatMode());
	}

	/**
	 * showPlay is true when playing this playlist, which shows pause and hides play. Exactly one
	 * of the two buttons is visible.
	 */
	private void updatePlayPauseButtons(boolean nowPlaying)
	{
		boolean showPlay = nowPlaying && isPlayingCurrentPlaylist();

		if (mPlayButton == null)
		{
			mPlayButton = findViewById(R.id.play);
		}
		if (mPlayButton != null)
		{
			if (showPlay)
				mPlayButton.setVisibility(View.GONE);
			else
				mPlayButton.setVisibility(View.VISIBLE);
		}

		if (mPauseButton == null)
			mPauseButton = findViewById(R.id.pause);
		if (mPauseButton != null)
		{
			if (showPlay)
				mPauseButton.setVisibility(View.VISIBLE);
			else
				mPauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * True whenever the service's playlist has the same tracks as this one, even while stopped.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return mAudioService != null
			&& mPlaylist != null
			&& mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
	}

	/**
	 * A null uri is never new; otherwise it is new when it differs from mLastBad7Html.
	 */
	private boolean isNewHtml(String html)
	{
		boolean isNewHtml = html != null
			&& !html.equals(mLastBad7Html);
		return isNewHtml;
	}

	/**
	 * Fills the info fields for a live stream. With real metadata, the title gains the stream
	 * title after a blank line, and the shoutcast section lists status, listeners, peak, max and
	 * bitrate. Artist, album and year are cleared so those sections hide.
	 */
	private void fillTrackInfo(AudioItem item, TrackInfo info)
	{
		String fields;
		// TrackInfo.empty() is compared by identity and treated as no metadata.
		if (info != null && info != TrackInfo.empty())
		{
			String recordSeparator = System.getProperty("line.separator");
			mTrackInfoTitle = info.getStreamTitle().length() > 0
				? item.title + recordSeparator + recordSeparator + info.getStreamTitle()
				: item.title;
			fields = new StringBuilder()
				.append(getString(info.online != 0
					? R.string.metadata_status_online
					: R.string.metadata_status_offline))
				.append(recordSeparator)
				.append(getString(R.string.metadata_current_listeners,
					Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
				.append(recordSeparator)
				.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
				.append(recordSeparator)
				.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
				.append(recordSeparator)
				.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
				.toString();
		}
		else
		{
			mTrackInfoTitle = item.title;
			fields = "";
		}
		mTrackInfoShoutcast = fields;
		mTrackInfoArtist = "";
		mTrackInfoAlbum = "";
		mTrackInfoYear = "";
		mTrackInfoDescription = item.description;
	}

	/** The loader has reported, so the item is no longer pending. */
	void clearPendingTrackInfo()
	{
		mPendingItem = null;
	}

	/** The loader that reported is let go, so cancelling the progress dialog finds none. */
	void dismissTrackInfoLoading()
	{
		mInfoTask = null;
	}

	/** The info dialog opens at its top. */
	void refreshTrackInfoView()
	{
		mTrackInfoScrollY = 0;
	}

	/**
	 * Loader state is cleared at once. The dialog swap is posted, so it runs on the main thread,
	 * where the progress dialog is removed before the info dialog is filled and shown.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo info)
	{
		mInfoTask = null;
		mPendingItem = null;
		if (mHandler != null)
		{
			mHandler.post(new Runnable()
			{
				@Override public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(item, info);
					mTrackInfoScrollY = 0;
					mShowingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * One Toast is reused, so rapid mode presses replace its text instead of queueing more toasts.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (mToast == null)
				mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (mToast != null)
			{
				mToast.setText(text);
				mToast.show();
			}
		}
	}

	/**
	 * OFF uses the plain icon in the inactive colour, ONE_TRACK the repeat-one icon and ALL_TRACKS
	 * the plain icon, both in the active colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			int col;
			switch(repeatMode)
			{
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				col = mInactiveColor;
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				col = mActiveColor;
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
				col = mActiveColor;
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(mInactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			imageView.setColorFilter(col, PorterDuff.Mode.SRC_IN);
		}
	}

	// This method does not change the shuffle state of an existing
	// playlist.
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		// SEQUENTIAL sets the shuffle icon in the inactive colour. SHUFFLE keeps the current icon
		// and only switches to the active colour.
		ImageButton imageButton = findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
		{
			int col;
			switch (shuffleMode)
			{
			case SEQUENTIAL:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				col = mInactiveColor;
				break;
			case SHUFFLE:
				col = mActiveColor;
				break;
			default:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(mInactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			imageButton.setColorFilter(col, PorterDuff.Mode.SRC_IN);
		}
	}
}
