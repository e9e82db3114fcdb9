/*
 * Plays a playlist of audio tracks through a bound AudioService and shows the track list,
 * transport buttons, seek bar and track-info dialogs. onCreate either builds the playlist at once
 * from resource arrays or asks Audio71932_PlaylistManager to load it in the background;
 * PlaylistManagerReceiver then adopts the result and hands it to the service through
 * syncServicePlaylist. onStart binds AudioService and AudioCacheService and registers three local
 * receivers, and onStop undoes all of that, so player broadcasts only reach the screen between
 * those two calls. Shuffle and repeat modes live in shared preferences and are pushed to both the
 * local and the service playlist. Context-menu actions go to the cache service,
 * SetRingtoneService, or dialog 3, whose loader fills dialog 2.
 */
package com.mivorio.dev524178.app497720;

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

public class Audio71932 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    private static boolean sessionEnabled = true;
    /**
     * One checker shared by every instance; isParentReachable passes it this activity and the
     * "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Used without null checks in many places, so it must be assigned in onCreate before any
     * listener, receiver or refresh runs.
     */
    protected RecyclerView recyclerView;
    private Playlist playlist;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheService audioCacheService;
    private AudioCacheApi cacheSession;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means not resolved yet; onCreate fills it from AppInfo once, and it is later passed to
     * AppInfo.getAppName for the share fallback text.
     */
    int themeColor = -1;
    /**
     * Pending ringtone request: the menu code (1 ringtone, 2 notification, 3 alarm) or -1 when no
     * request is open; it is reset to -1 after every grant, denial or cancel.
     */
    private int permissionRequestCode = -1;
    /**
     * Despite its name, this holds the track index of the pending ringtone request (-1 when none)
     * and travels alongside permissionRequestCode through the permission round trips.
     */
    private int permissionRequestType = -1;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * Reloaded from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so repeated shuffle or repeat toggles replace the text of one
     * toast instead of queueing a new toast each time.
     */
    private Toast toast = null;
    /**
     * Colour of the main controls and of active mode indicators; applyToolbarTint rewrites it from
     * the toolbar theme or the swatch text colour.
     */
    private int accentColor = -536870913;
    /**
     * Colour of inactive shuffle and repeat indicators, derived from accentColor in
     * applyToolbarTint.
     */
    private int tintColor = -536870913;
    private int toolbarColor;
    /**
     * True between cacheConnection connecting and either its disconnect or the unbind in onStop;
     * it stops onStart from binding the cache service twice.
     */
    private boolean cacheBound;
    private AudioService audioService;
    /**
     * Set only by the service connection callbacks; together with bindRequested it decides whether
     * onStart binds again.
     */
    private boolean serviceBound = false;
    /**
     * Marks that bindService was called and the connection may still be pending, so onStart does
     * not bind a second time before onServiceConnected arrives.
     */
    private boolean bindRequested = false;
    /**
     * These flags gate both which context-menu entries are added and whether the matching action
     * runs when chosen.
     */
    private boolean ringtoneOptionEnabled = true;
    private boolean notificationOptionEnabled = true;
    private boolean alarmOptionEnabled = true;
    private boolean shareOptionEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing; it is saved
     * across recreation and compared with the no_track string to tell a real title from the empty
     * state.
     */
    private String statusText;
    private TextView trackTitleView;
    /**
     * Which visibility the next blink step applies; it flips on every step.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Blinks the current-time label while this playlist is paused; onServiceConnected, the Paused
     * broadcast and PLAYLIST_LOADED start it, and stopBlink ends it.
     */
    private BlinkController progressBlinker;
    /**
     * Updates the seek bar and time label once a second and reposts itself only while the service
     * is playing, so the loop ends by itself on pause or stop.
     */
    private Runnable progressRunnable;
    private View trackInfoView;
    private int displayRotation = -1;
    /**
     * True while dialog 2 should show; onPrepareDialog fills the dialog only when it is set, and
     * it is saved so the dialog returns after recreation.
     */
    boolean trackInfoShowing;
    /**
     * Vertical scroll of the description in dialog 2, read back from the scroll view on save and
     * applied after the dialog is laid out.
     */
    int trackInfoScrollY;
    /**
     * The text fields shown in dialog 2, written by showTrackInfo and restored in onCreate; an
     * empty or null value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; it is set before showDialog(3), read by onPrepareDialog to
     * choose a loader, and cleared once a result, failure or cancel arrives. It is saved so a
     * recreated activity restarts the load.
     */
    AudioItem pendingItem;
    /**
     * The running info loader, kept so cancelling dialog 3 or destroying the activity can cancel
     * it.
     */
    TrackInfoLoader infoTask;
    /**
     * This holds the uri of the last live stream whose server gave no status page (codes -1, -3).
     * It is null after a stream reports online == 1.
     */
    volatile String lastBadHtml;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Track index from the AutoPlayTrack extra, -1 when absent; it is consumed and reset to -1 the
     * first time both a playlist and the service are available.
     */
    private int autoPlayTrack = -1;
    /**
     * True only for a fresh launch not opened from the notification; track 0 then starts once,
     * unless autoPlayTrack names a track first.
     */
    private boolean autoPlayPending;
    private boolean retainedInstance;
    /**
     * The refresh action from the options menu; null until the menu is created or when refresh is
     * not offered.
     */
    private MenuItem refreshMenuItem;
    /**
     * An expand started before the menu existed; onCreateOptionsMenu shows the refresh progress
     * later when this is set.
     */
    private boolean refreshPending;
    /**
     * Whether the options menu keeps the refresh item; set only for playlists built through the
     * playlist manager.
     */
    private boolean refreshNeeded;
    /**
     * True when the track arrays need expanding through Audio71932_PlaylistManager rather than
     * being built directly in onCreate.
     */
    private boolean playlistExpandable;

    public Audio71932() {
        // Both runnables are built in the constructor, before any view exists, so each one looks
        // at the views only after a null check.
        progressBlinker = new BlinkController(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    if (blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    // Flips after each step, so successive runs alternate visible and invisible.
                    blinkVisible = !blinkVisible;
                }
            }
        });

        progressRunnable = new Runnable() {
            @Override
            public void run() {
                if (audioService != null && seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    // The service reports -1 when it has no position; the label then falls back to
                    // 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    // Reposting only while playing makes the loop stop by itself; refreshPlayerUi
                    // starts it again when playback resumes.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        };
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * "Audio".toLowerCase() gives "audio", so the key is always "audio_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds "title (artist, album, year)" with only the non-empty parts and commas between them,
     * then appends the uri for shareable items. For example title "Song", no artist, album "Live"
     * and year "1999" give "Song (Live, 1999)". The result always passes through the listening_to
     * format, even when the item is null.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                nowPlayingText = trackTitle;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesis is added only when at least one of the three parts exists, so a
                // bare title stays as it is.
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText += " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                            if (hasYear) {
                                nowPlayingText += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                nowPlayingText += ", " + year;
                            }
                        }
                    } else {
                        if (hasAlbum) {
                            nowPlayingText += album;
                            if (hasYear) {
                                nowPlayingText += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                nowPlayingText += year;
                            }
                        }
                    }
                    nowPlayingText += ")";
                }
                // The uri follows the text after one space, making it part of what a share sends.
                if (item.isShareable()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else {
                // Without a title only the uri is used, and artist, album and year are ignored
                // even when they are set.
                String itemText = item.uri;
                if (itemText != null && itemText.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must exist before onStart registers the receivers and before onStop unregisters them.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio71932_activity_title);

        // Replace the stub for the media player controls with the custom layout
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id declared in the music_controls layout,
            // instead of replacing it with a new one.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons swaps their
        // visibility on every state change.
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton btn = findViewById(R.id.prev);
        if (btn != null)
            btn.setOnClickListener(this);

        btn = findViewById(R.id.next);
        if (btn != null)
            btn.setOnClickListener(this);

        btn = findViewById(R.id.indicator_shuffle);
        if (btn != null)
            btn.setOnClickListener(this);

        btn = findViewById(R.id.indicator_repeat);
        if (btn != null)
            btn.setOnClickListener(this);

        recyclerView = findViewById(R.id.recycler);
        // Fixed size lets the list skip relayout of its own bounds when the adapter's data
        // changes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; a value already set is kept.
        if (themeColor == -1) {
            themeColor = AppInfo.getThemeColor(this);
        }

        // Becomes true when an info load was still running at save time, so the playlist load
        // below must not use a cached age that would race with the restored dialog.
        boolean needReloadInfo = false;
        if (savedInstanceState != null) {
            // These keys mirror those written in onSaveInstanceState; a missing key yields false,
            // null or the given default.
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                needReloadInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Putting the saved status back on the title keeps an error or stopped text across
            // rotation instead of the service's current text.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // refreshPending, refreshNeeded and playlistExpandable are restored here so the
            // options menu can rebuild the same refresh state after recreation.
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotify = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotify = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play happens only on a fresh launch that did not come from the notification; a
        // rotation (saved state present) or a notification tap leaves the player as it is.
        autoPlayPending = savedInstanceState == null && !fromNotify;

        // When no load is running, an expandable playlist is loaded in the background and arrives
        // through PlaylistManagerReceiver; otherwise it is built at once from the four parallel
        // track arrays.
        if (!Audio71932_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio71932_track_types, R.array.Audio71932_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // The cached playlist may be up to one day old. While the track info dialog is open
                // or its info is still loading, max age 0 is passed instead.
                long maxAge = !trackInfoShowing && !needReloadInfo ? DateUtils.DAY_IN_MILLIS : 0L;
                startPlaylistLoad(maxAge);
            } else {
                // Building directly gives a playlist synchronously, so the adapter can be created
                // before the service connects.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio71932/playlist_1";
                expander = expander.addTracks(this, R.array.Audio71932_track_files,
                        R.array.Audio71932_track_titles,
                        R.array.Audio71932_track_descriptions,
                        R.array.Audio71932_track_types);
                expander.buildMode = Playlist.BuildMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                // The class name serves as the playlist id.
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // While a load is already running, a recreated activity keeps its restored flags and
            // only a fresh creation computes them again.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio71932_track_types, R.array.Audio71932_track_files);
            }
            // If the manager is expanding, the refresh action shows progress until
            // PLAYLIST_EXPANDED or an expanding error arrives.
            if (Audio71932_PlaylistManager.isExpanding(this)) {
                showRefreshMenu();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ad into the content ad layout
        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarTint to take the foreground colour from the toolbar theme.
        applyToolbarTint(-1);
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, accepting a cached copy
     * no older than maxAgeMillis. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED,
     * and the latter makes the receiver expand the playlist from resources.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev524178.app497720.Audio71932.PlaylistManager.action.LOAD", null,
                this, Audio71932_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev524178.app497720.PlaylistManager.extra.FILENAME", "Audio71932_playlist.json");
        loadIntent.putExtra("com.mivorio.dev524178.app497720.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio71932_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A swatch of -1 means none was found: the control bar keeps its background, but the tint is
     * still applied with the given text colour, which may itself be -1 and so fall back to the
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int bodyTextColor) {
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;

            LinearLayout myControls = findViewById(R.id.music_controls);
            if (myControls != null) {
                myControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTint(bodyTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Negative indexes are ignored; any other index goes to playTrackAt, which checks it against
     * the adapter.
     */
    @Override
    public final void onTrackClicked(int index) {
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onClick(View buttonView) {
        if (buttonView != null) {
            int id = buttonView.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is handed this playlist before the play request, so play always
                    // starts this list at its current index, and the error count starts again at
                    // 0.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;

                    // Without a playlist, index 0 is requested.
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev524178.app497720.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev524178.app497720.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is on this playlist, the service moves to the previous track;
                // otherwise only the local selection moves and the list is redrawn, so nothing
                // starts playing.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Same split as previous: the service skips when on this playlist, otherwise the
                // local playlist advances with reason MANUAL.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so a tap switches it back to
                // SEQUENTIAL.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Taps cycle OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, showing a
                // toast each time.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Menu items carry the track index as item id and the action as group id, set in
     * onCreateTrackContextMenu. Every group handled here returns true even when a guard skips the
     * action; unknown groups and index -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int index = menuItem.getItemId();
        if (index != -1) {
            Intent intent = null;
            switch (menuItem.getGroupId()) {
                case 11: // Download and play
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            // Only remote tracks that are not live streams can be downloaded; a
                            // local track or a live stream is silently ignored.
                            if (item.isRemote() && !item.trackType.isLiveStream()) {
                                // A fresh request code keeps this PendingIntent apart from earlier
                                // ones, since PendingIntents that differ only in extras would
                                // otherwise be matched and reuse the older extras.
                                int id = RequestCodes.next();

                                Playlist currentPlaylist = playlist;
                                String title = item.title;

                                // The play request is prepared now and fired by the cache service
                                // once the download finishes, carrying the track index, playlist
                                // id, manager prefix and title.
                                Intent playIntent = new Intent("com.mivorio.dev524178.app497720.audio.action.PLAY", null, Audio71932.this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev524178.app497720.extra.TRACK_INDEX", index);
                                playIntent.putExtra("com.mivorio.dev524178.app497720.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.mivorio.dev524178.app497720.extra.PLAYLIST_ID", currentPlaylist.id);
                                }

                                playIntent.putExtra("com.mivorio.dev524178.app497720.extra.PLAYLIST_MANAGER_PREFIX", Audio71932_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev524178.app497720.extra.TITLE", title);
                                }

                                // A second PendingIntent lets the playback side reload the saved
                                // playlist file through the playlist manager.
                                Intent loadIntent = Audio71932_PlaylistManager.createLoadIntent(this, "Audio71932_playlist.json");
                                playIntent.putExtra("com.mivorio.dev524178.app497720.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                                PendingIntent downloadFinishedIntent = PendingIntent.getService(this, id, playIntent, 0);
                                if (downloadFinishedIntent != null) {
                                    // A bound cache service is called directly; otherwise the same
                                    // download request with its autoplay intent is sent as a
                                    // service start.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(item.uri, false, true, downloadFinishedIntent);
                                    } else {
                                        Intent cacheIntent = new Intent("com.mivorio.dev524178.app497720.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.mivorio.dev524178.app497720.extra.FROM_URI", item.uri);
                                        cacheIntent.putExtra("com.mivorio.dev524178.app497720.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.mivorio.dev524178.app497720.extra.AUTOPLAY_INTENT", downloadFinishedIntent);
                                        startService(cacheIntent);
                                    }
                                    getEventKey();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;

                case 12: // Download only
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            if (item.isRemote() && !item.trackType.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadDefault(item.uri);
                                } else {
                                    intent = new Intent("com.mivorio.dev524178.app497720.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev524178.app497720.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.mivorio.dev524178.app497720.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;

                // Cancelling needs a bound cache service; without one nothing happens.
                case 13: // Cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;

                case 14: // Play
                case 15: // Play
                    playTrackAt(index);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;

                case 16: // Pause
                    // Pause, stop and seek act only when the chosen row is the current track of
                    // the playlist the service holds; on any other row they do nothing.
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (isCurrentTrack) {
                            audioService.errorCount = 0;
                            audioService.setResumeEnabled(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17: // Stop
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (isCurrentTrack) {
                            audioService.errorCount = 0;
                            audioService.setResumeEnabled(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // For the current track the service seeks to 0 and the cached size is reset; for
                // any other track only the cache size is reset, and only when the cache service is
                // bound. The list is redrawn only if something changed.
                case 18: // Seek to beginning
                    if (audioService != null && playlist != null) {
                        boolean updated = false;
                        boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (isCurrentTrack) {
                            audioService.errorCount = 0;
                            audioService.setResumeEnabled(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(index), 0);
                            }
                            updated = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(index), 0);
                                updated = true;
                            }
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19: // Remove from cache
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(item.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev524178.app497720.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev524178.app497720.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // With write-settings access the storage permission step follows at once;
                // otherwise the user is first sent to the system settings screen. Menu codes 1, 2
                // and 3 later become ringtone types 1, 2 and 4 in setAsRingtone.
                case 1: // Set as ringtone
                    if (ringtoneOptionEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;

                case 2: // Set as notification sound
                    if (notificationOptionEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;

                case 3: // Set as alarm sound
                    if (alarmOptionEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;

                case 4: // Share
                    if (shareOptionEnabled) {
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(index);
                            if (item != null) {
                                String text = getNowPlayingText(item);
                                // Falls back to the app name when the built text is empty.
                                if (text.length() == 0) {
                                    String app = AppInfo.getAppName(this, themeColor);
                                    text = getString(R.string.listening_to, app);
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case 6: // Track info
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            // pendingItem must be set before showDialog(3), because
                            // onPrepareDialog reads it to choose and start a loader.
                            pendingItem = item;
                            showDialog(3);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int index) {
        // Invalid indexes get no menu at all; the group ids used here are the ones
        // onContextItemSelected switches on.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs telephony; hasPhoneService treats a missing
            // TelephonyManager as present.
            if (ringtoneOptionEnabled && hasPhoneService()) {
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationOptionEnabled) {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmOptionEnabled) {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareOptionEnabled) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
            // Further per-track entries for the same index come from addTrackActions.
            addTrackActions(contextMenu, playlist, index);
        }
    }

    /**
     * Computes accentColor and tintColor and paints the controls with them. foregroundColor -1
     * means read the text colour of the toolbar theme; if that theme attribute is missing,
     * accentColor keeps its earlier value. tintColor is the theme's secondary text colour for the
     * accent, or the accent itself without a theme.
     */
    private void applyToolbarTint(int foregroundColor) {
        if (foregroundColor == -1) {
            int themeId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                foregroundColor = ThemeAttrs.getTextColor(ThemeAttrs.getThemedContext(this, themeId));
                accentColor = foregroundColor;
            }
        } else {
            accentColor = foregroundColor;
        }

        tintColor = accentColor;
        int themeId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            tintColor = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.getThemedContext(this, themeId), accentColor);
        }

        ImageView btn = findViewById(R.id.play);
        if (btn != null)
            btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        btn = findViewById(R.id.pause);
        if (btn != null)
            btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView trackLabel = findViewById(R.id.track_title);
        if (trackLabel != null) {
            trackLabel.setTextColor(accentColor);
        }

        TextView timeLabel = findViewById(R.id.time_current);
        if (timeLabel != null) {
            timeLabel.setTextColor(accentColor);
        }

        btn = findViewById(R.id.prev);
        if (btn != null)
            btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        btn = findViewById(R.id.next);
        if (btn != null)
            btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        // Shuffle and repeat start in the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator switch them to the accent for active modes.
        btn = findViewById(R.id.indicator_shuffle);
        if (btn != null)
            btn.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        btn = findViewById(R.id.indicator_repeat);
        if (btn != null)
            btn.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        TextView timeFullLabel = findViewById(R.id.time_total);
        if (timeFullLabel != null) {
            timeFullLabel.setTextColor(accentColor);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only managed playlists react: an EXPANDED status expands again, and a SAVED status
        // reloads the file if it is under one day old.
        if (playlistExpandable) {
            AdHelper.onRestart();
            PlaylistStatus status = Audio71932_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll position is stored on every pause so restoreListScroll can return to it after
        // a reload.
        saveListState();

        retainedInstance = false;
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder hands over a reference that may yield null, so the steps below check
            // audioService before use.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // The UI refreshes first, while the activity's playlist may still differ from the
            // service's.
            refreshPlayerUi();

            if (audioService != null) {
                // A service already paused on this playlist gets the blinking time label at once.
                if (isPlayingPlaylist()) {
                    AudioService.PlaybackState playerPlaybackState = audioService.getState();
                    if (playerPlaybackState == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service holds the same tracks, the activity adopts the service's instance
                // so both share one selection and state, and the adapter switches to it. If the
                // service holds nothing, it receives this playlist. A different non-empty service
                // playlist is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    boolean tracksMatch = playlist.isSamePlaylist(servicePlaylist);
                    if (tracksMatch) {
                        playlist = servicePlaylist;
                        audioService.errorCount = 0;
                        audioService.setResumeEnabled(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setResumeEnabled(false);
                }

                // An explicit track from the launch intent wins over the fresh-launch default of
                // track 0; both flags are cleared so a later reconnect does not replay.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The START action intent binds with auto-create, so the service exists while the activity
        // is started.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev524178.app497720.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev524178.app497720.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters it and nulls
        // the field, so there is one registration per start.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev524178.app497720.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev524178.app497720.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev524178.app497720.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev524178.app497720.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev524178.app497720.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev524178.app497720.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev524178.app497720.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev524178.app497720.Audio71932.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev524178.app497720.Audio71932.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev524178.app497720.Audio71932.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev524178.app497720.Audio71932.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev524178.app497720.Audio71932.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // This may run before the service connects, in which case the no-track state shows until
        // onServiceConnected refreshes again.
        refreshPlayerUi();
    }

    /**
     * Syncs the seek bar, times, title and buttons with the service. The seek bar is active only
     * while the service holds this playlist; in every other case all controls reset to the empty
     * no-track state and the list is redrawn.
     */
    private void refreshPlayerUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    int total = audioService.getDuration();
                    seekBar.setMax(total);

                    // The title is taken from the service only when no title view is cached, no
                    // status exists, or the status is no_track, so an error or stopped text stays;
                    // playTrackAt and onStop null the view to force a new title.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String text = audioService.getNowPlayingText();
                        setTrackTitle(text);
                    }

                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    total = audioService.getDuration();
                    if (total != -1)
                        setTotalTimeText(TimeFormat.format(total));
                    else
                        setTotalTimeText("0:00");

                    // Starts the once-a-second progress loop; it stops by itself when playback
                    // stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user count; they seek the service when it plays this
                        // playlist, and the label follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Dialog 2 is filled from the trackInfo fields each time it is shown; each optional section
     * hides its heading, divider and text together when its value is empty. Dialog 3 starts the
     * loader that fits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (trackInfoShowing && trackInfoView != null) {
                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String titleString;
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleString = trackInfoTitle;
                    } else {
                        titleString = getString(R.string.track_has_no_title);
                    }
                    textView.setText(titleString);
                }

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog's views are laid out;
                        // it is restored only when a description is shown.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            if (pendingItem != null) {
                // Live streams query the stream server unless their uri is null or equals
                // lastBadHtml, in which case only the title is shown through
                // Audio71932NoInfoRunnable.
                if (pendingItem.trackType.isLiveStream()) {
                    // Live streams whose uri equals lastBadHtml skip the network query and show
                    // their title only. Any other uri, including the first attempt, goes online.
                    if (!isNewBadHtml(pendingItem.uri)) {
                        if (handler != null) {
                            handler.post(new Audio71932NoInfoRunnable(this, pendingItem));
                        }
                    } else {
                        final AudioItem info = pendingItem;
                        pendingItem = info;
                        OnlineInfoLoader onlineLoader = new OnlineInfoLoader(new Audio71932InfoListener(this, info), new Audio71932ErrorToastRunnable(this));
                        infoTask = onlineLoader;
                        onlineLoader.execute(new String[]{info.uri});
                    }
                } else {
                    final AudioItem info = pendingItem;
                    TrackInfoLoader.TagCallback listener = new Audio71932TagsCallback(this, info);
                    pendingItem = info;
                    if (pendingItem.isAsset()) {
                        AssetInfoLoader assetLoader = new AssetInfoLoader(listener, new Audio71932ErrorToastRunnable(this));
                        infoTask = assetLoader;
                        try {
                            String assetName = info.uri;
                            // A dialog restored after recreation is prepared before the playlist
                            // is loaded again; the uri is then opened as it is.
                            String assetFolder = playlist != null ? playlist.folder : null;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                // Assets live under the playlist folder when it is set; for
                                // example folder "music" and uri "a.mp3" open "music/a.mp3".
                                assetName = assetFolder + "/" + assetName;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(assetName);
                            assetLoader.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();

                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio71932ErrorToastRunnable(this));
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener, new Audio71932ErrorToastRunnable(this));
                        infoTask = remoteTask;
                        remoteTask.execute(new String[]{info.uri});
                    }
                }
            } else {
                // With nothing to load, for example after the loader already reported, the
                // progress dialog is removed through a post instead of during its own preparation.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * True only for a non-null uri that differs from the last uri whose server gave no status
     * page. For example, with lastBadHtml "x", uri "y" gives true and uri "x" gives
     * false. A null uri also gives false, so a live stream without a uri gets empty info without a
     * query.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Turns a loader result into the dialog 2 fields and swaps the progress dialog for dialog 2.
     * Only online == 1 clears lastBadHtml. The view work is posted to the handler, which belongs
     * to the thread that constructed the activity.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
        if (trackInfo.online == 1) {
            lastBadHtml = null;
        }
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // TrackInfo.empty() is matched by identity and treated like null: only the
                    // item's title and description are shown.
                    if (trackInfo != null && trackInfo != TrackInfo.empty()) {
                        String nl = System.getProperty("line.separator");
                        // A stream title goes under the track title after a blank line; for
                        // example "Radio" and "Song" give "Radio", an empty line, then "Song".
                        trackInfoTitle = trackInfo.getStreamTitle().length() > 0
                                ? item.title + nl + nl + trackInfo.getStreamTitle()
                                : item.title;
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";

                        // Any non-zero online value selects the online text.
                        String onlineText = getString(trackInfo.online != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        String currentText = getString(R.string.metadata_current_listeners,
                                trackInfo.currentListeners, trackInfo.uniqueListeners);
                        String peakText = getString(R.string.metadata_peak_listeners,
                                trackInfo.peakListeners);
                        String maxText = getString(R.string.metadata_max_listeners,
                                trackInfo.maxListeners);
                        String bitText = getString(R.string.metadata_bitrate,
                                trackInfo.bitrate);
                        // The stream section has five lines: status, current and unique listeners,
                        // peak, maximum and bitrate.
                        trackInfoShoutcast = onlineText + nl + currentText + nl + peakText + nl + maxText + nl + bitText;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoShoutcast = "";
                    }

                    // The description always comes from the playlist item, not from the loader
                    // result.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // The flag must be set before showDialog(2), since onPrepareDialog fills the
                    // dialog only when it is true.
                    trackInfoShowing = true;
                    showDialog(2);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /** The loader has reported, so the item is no longer pending. */
    void clearPendingTrackInfo() {
        pendingItem = null;
    }

    /** The loader that reported is let go, so cancelling the progress dialog finds none. */
    void dismissTrackInfoLoading() {
        infoTask = null;
    }

    /** The info dialog opens at its top. */
    void refreshTrackInfoView() {
        trackInfoScrollY = 0;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg;
        switch (id) {
            // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll.
            case 2: // Track info dialog
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag, so the dialog is not restored
                                // after the next recreation.
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        });
                dlg = builder.create();
                break;

            case 3: // Getting info progress dialog
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancel stops the loader and clears the pending item, so
                        // onSaveInstanceState does not save a load to restart.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dlg = dialog;
                break;

            default:
                dlg = super.onCreateDialog(id);
                break;
        }
        return dlg;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing enabled, the share action is shown in the toolbar when there is room;
        // otherwise it is removed.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only for managed playlists; an expand requested before the menu
        // existed shows its progress now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Reads the saved preference first. Because loadSavedShuffleMode returns SEQUENTIAL when the
     * key is missing, the playlist, service and SEQUENTIAL fallbacks are used only when getPrefs
     * returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same order as getShuffleMode: preference, then playlist, service, and finally OFF, with the
     * fallbacks reached only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Checks the submenu entry that matches the current shuffle and repeat modes, so the radio
     * groups open with the right choice marked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffle = getShuffleMode();
                int shuffleId = shuffle == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem item = shuffleMenu.findItem(shuffleId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeat = getRepeatMode();
                int repeatId = R.id.repeat_mode_off;
                // OFF and any unlisted mode keep repeat_mode_off checked.
                switch (repeat) {
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = repeatMenu.findItem(repeatId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The scroll position is saved first, so the list returns to it when the expanded
            // playlist arrives.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // The shuffle entries leave handled false, so the superclass also sees them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat changes are taken only while a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.share:
                String text = "";
                // A prepared service supplies the text: its now-playing title, unless that is
                // empty or no_track, plus the uri of a shareable current item. Otherwise the local
                // current item is used, and the app name when nothing else gives text.
                if (audioService != null && audioService.isPrepared()) {
                    String currentTitle = audioService.getNowPlayingText();
                    boolean hasTitle = currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track));
                    if (hasTitle) {
                        text = getString(R.string.listening_to, currentTitle);
                    }

                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isShareable()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getNowPlayingText(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    String app = AppInfo.getAppName(this, themeColor);
                    text = getString(R.string.listening_to, app);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Preference file holding the shuffle and repeat modes, separate from the activity-private
     * preferences that keep list scroll and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev524178.app497720.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies a shuffle mode to the local and the service playlist, updates the indicator, stores
     * the mode, and shows the optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is shuffled only when hasSameOrder reports that it does not
                // already match the local list.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode sees the new mode immediately.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleBtn = findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleBtn.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                // SHUFFLE keeps the current icon and only switches to the accent colour.
                case SHUFFLE:
                    shuffleBtn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleBtn.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK gets the repeat-one icon; ONE_TRACK and ALL_TRACKS end in the accent colour, OFF
     * and any other mode in the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));

                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service is updated first, then the local playlist, the indicator and the stored
     * preference, so every reader of the mode agrees.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Exactly one of play and pause is visible; pause appears only while playing and the service
     * holds this playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause;
        if (isPlaying && isPlayingPlaylist()) {
            showPause = true;
        } else {
            showPause = false;
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the service's playlist is this one, whether or not audio is actually playing.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Below API 23 the permission is granted at install time, so no check is needed.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If the menu item does not exist yet, the request is recorded in refreshPending and replayed
     * by onCreateOptionsMenu.
     */
    private void showRefreshMenu() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        refreshPending = pending;
    }

    private void hideRefreshMenu() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    /**
     * Views are looked up lazily and cached; onStop does not clear this field.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The label is made visible again because the blink may stop in its invisible phase.
     */
    private void stopBlink() {
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Keys mirror those read in onCreate. The dialog scroll is saved only while dialog 2 is
     * showing, so otherwise the restore falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        if (trackInfoShowing && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Managed playlists are written back on every stop, unless the manager is already saving.
        if (playlistExpandable) {
            if (!Audio71932_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both bind flags are reset so the next onStart binds again. A bind still waiting for
        // its connection, or one whose service disconnected, is released too.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The blink starts again when the service connects on the next start.
        stopBlink();

        // Clearing these forces refreshPlayerUi to look them up again and take a fresh title after
        // restart.
        trackTitleView = null;
        seekBar = null;

        // The refresh progress is collapsed; it comes back only through a new expand.
        hideRefreshMenu();
    }

    /**
     * The playlist object is handed to the manager through setCurrentPlaylist before the service
     * starts, because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev524178.app497720.Audio71932.PlaylistManager.action.SAVE", null,
                this, Audio71932_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev524178.app497720.PlaylistManager.extra.FILENAME", "Audio71932_playlist.json");

        Audio71932_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels a running info loader and drops the service reference; the service itself was
     * already unbound in onStop.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Reconciles cache records with the files on disk and with the player state for every track,
     * then redraws the list when anything changed. The activity field must be set before execute,
     * because doInBackground dereferences it without a check.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio71932 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean updatedList = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // When keeping the cache is off, fileExists stays false, so cached items are
                // unflagged and downloaded items go back to NONE.
                boolean supportsKeepCache = CacheSettings.isKeepEnabled();
                boolean supportsQueue = CacheSettings.isQueueEnabled();

                if (activity.audioService != null) {
                    boolean tracksMatch = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    int index = 0;
                    int count = activity.playlist.size();

                    // When the service plays another playlist, AudioItem.empty() is used as the
                    // comparison item, and tracksMatch is false anyway.
                    AudioItem currentItem = tracksMatch ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    while (index < count && !isCancelled()) {
                        AudioItem trackItem = activity.playlist.getItem(index);
                        if (trackItem != null) {
                            String trackPath = trackItem.uri;
                            boolean isCurrentItem = trackItem.isSameAs(currentItem);

                            if (activity.audioCacheService.hasItem(trackPath)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(trackPath);
                                if (cacheItem.isCached) {
                                    boolean fileExists = false;
                                    if (supportsKeepCache) {
                                        if (activity.audioCacheService != null) {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                String fullPath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                                File file = new File(fullPath);
                                                if (file.exists()) {
                                                    fileExists = true;
                                                }
                                            }
                                        }
                                    }
                                    // A cached entry without its file loses its cached flag.
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemFlag(trackPath, false);
                                        updatedList = true;
                                    }
                                } else {
                                    CacheItem.CacheState cacheState = cacheItem.state;
                                    // A finished download is marked cached if its file is there;
                                    // otherwise its state returns to NONE.
                                    if (cacheState == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = false;
                                        if (supportsKeepCache) {
                                            if (activity.audioCacheService != null) {
                                                if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                    String fullPath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                                    File file = new File(fullPath);
                                                    if (file.exists()) {
                                                        fileExists = true;
                                                    }
                                                }
                                            }
                                        }
                                        if (fileExists) {
                                            activity.audioCacheService.setItemFlag(trackPath, true);
                                        } else {
                                            activity.audioCacheService.setItemState(trackPath, CacheItem.CacheState.NONE);
                                        }
                                        updatedList = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued remote, non-stream tracks are downloaded again when
                                // queueing is enabled.
                                if (supportsQueue && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isRemote() && !trackItem.trackType.isLiveStream()) {
                                        activity.audioCacheService.downloadDefault(trackItem.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!tracksMatch || !isCurrentItem) {
                                        activity.audioCacheService.setItemState(trackPath, CacheItem.CacheState.STOPPED);
                                        updatedList = true;
                                    }
                                }
                            }

                            // The current track's state is set from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and unchanged otherwise.
                            if (tracksMatch && isCurrentItem) {
                                boolean isPlaying = activity.audioService.isPlaying();
                                if (isPlaying) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(trackPath, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(trackPath, CacheItem.CacheState.PLAYING);
                                    }
                                    updatedList = true;
                                } else {
                                    boolean playPaused = activity.audioService.isPaused();
                                    if (playPaused) {
                                        activity.audioCacheService.setItemState(trackPath, CacheItem.CacheState.PAUSED);
                                        updatedList = true;
                                    }
                                }
                            }
                        }

                        index++;
                    }
                } else {
                    int index = 0;
                    int count = activity.playlist.size();
                    while (index < count && !isCancelled()) {
                        AudioItem trackItem = activity.playlist.getItem(index);
                        if (trackItem != null) {
                            String trackPath = trackItem.uri;

                            if (activity.audioCacheService.hasItem(trackPath)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(trackPath);
                                if (cacheItem.isCached) {
                                    boolean fileExists = false;
                                    if (supportsKeepCache) {
                                        if (activity.audioCacheService != null) {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                String fullPath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                                File file = new File(fullPath);
                                                if (file.exists()) {
                                                    fileExists = true;
                                                }
                                            }
                                        }
                                    }
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemFlag(trackPath, false);
                                    } else {
                                        index++;
                                        continue;
                                    }
                                } else {
                                    CacheItem.CacheState cacheState = cacheItem.state;
                                    if (cacheState == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = false;
                                        if (supportsKeepCache) {
                                            if (activity.audioCacheService != null) {
                                                if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                    String fullPath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                                    File file = new File(fullPath);
                                                    if (file.exists()) {
                                                        fileExists = true;
                                                    }
                                                }
                                            }
                                        }
                                        if (fileExists) {
                                            activity.audioCacheService.setItemFlag(trackPath, true);
                                        } else {
                                            activity.audioCacheService.setItemState(trackPath, CacheItem.CacheState.NONE);
                                        }
                                    } else {
                                        index++;
                                        continue;
                                    }
                                }
                                updatedList = true;
                            }
                        }

                        index++;
                    }
                }
            } else {
                if (activity.playlist != null && activity.audioCacheService == null) {
                }
            }

            return updatedList;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object resultObj) {
            // Redraws only when the task was not cancelled and reported a change.
            Boolean updatedList = (Boolean) resultObj;
            if (!isCancelled() && updatedList && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Selects the track locally, then has the service play it. A missing adapter or item stops
     * after the local selection. If the service is not bound, the play intent is also used to
     * bind, and onServiceConnected refreshes the UI instead.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setResumeEnabled(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev524178.app497720.extra.TRACK_INDEX", index);

            startService(intent);

            // Clearing the cached title view makes refreshPlayerUi take the new track's
            // now-playing text.
            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlayerUi();
        }
    }

    /**
     * statusText is updated even when the view is missing, so onSaveInstanceState keeps the latest
     * title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Hands the manager an empty playlist with the current modes and the four resource array ids,
     * and asks it to fill, expand and save the playlist. Progress shows until PLAYLIST_EXPANDED or
     * an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev524178.app497720.Audio71932.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio71932_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio71932/playlist_1";
        expander.buildMode = Playlist.BuildMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio71932_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev524178.app497720.PlaylistManager.extra.FILES_RES_ID", R.array.Audio71932_track_files);
        expandIntent.putExtra("com.mivorio.dev524178.app497720.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio71932_track_titles);
        expandIntent.putExtra("com.mivorio.dev524178.app497720.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio71932_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev524178.app497720.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio71932_track_types);
        expandIntent.putExtra("com.mivorio.dev524178.app497720.PlaylistManager.extra.FILENAME", "Audio71932_playlist.json");
        expandIntent.putExtra("com.mivorio.dev524178.app497720.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        showRefreshMenu();
    }

    /**
     * Creates the adapter on first use or gives it the new playlist, restores the scroll, then
     * runs pending auto-play. Auto-play starts only when the service is stopped or paused on
     * another playlist; for example a service paused on this playlist keeps its paused track.
     * Without a playlist or service the auto-play flags stay set for onServiceConnected.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio71932);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean startPlaying = audioService.isStopped()
                                ||
                        (audioService.isPaused()
                                &&
                                !playlistMatches);
                if (startPlaying) {
                    playTrackAt(autoPlayTrack);
                }
                // The explicit track request is consumed even when playback did not start.
                autoPlayTrack = -1;
            } else if (!autoPlayPending) {
                return;
            } else {
                boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean startPlaying = audioService.isStopped()
                                ||
                        (audioService.isPaused()
                                &&
                                !playlistMatches);
                if (startPlaying) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    // Hands the given playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // A service on a different playlist with different tracks is left untouched and does not
        // receive the new list. When its playlist has the same tracks, the new list takes over the
        // current index: the service list's index when its item matches the service's current
        // item; otherwise the new list is searched by item and then by uri. For example index -1
        // in the old list and the playing uri at position 5 of the new list select 5.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.logState();
                if (!servicePlaylist.isSame(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int current = servicePlaylist.getCurrentIndex();
                    if (current == -1 || !AudioItem.areSame(servicePlaylist.getItem(current), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            current = newPlaylist.indexOf(currentItem);
                            if (current == -1) {
                                current = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            current = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(current)) {
                        newPlaylist.setCurrentIndex(current);
                    }
                }
                // The new list takes the service's playback state before the service receives it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Applies playlist manager results. playlistMatches is computed before the playlist is
     * replaced, so it records whether the service held the old list or none. The saved shuffle and
     * repeat preferences override the modes stored with a loaded or expanded list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev524178.app497720.Audio71932.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playlistMatches = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio71932_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is written back at once.
                    savePlaylist();

                    if (playlistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    refreshPlayerUi();
                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            AudioService.PlaybackState playerPlaybackState = audioService.getState();
                            if (playerPlaybackState == AudioService.PlaybackState.Paused) {
                                if (progressBlinker != null) {
                                    progressBlinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev524178.app497720.Audio71932.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A load that found no usable file falls back to building the playlist from
                // resources.
                expandPlaylist();
            } else if ("com.mivorio.dev524178.app497720.Audio71932.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistMatches = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio71932_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // No save here; expandPlaylist already asked the manager to save after
                    // expanding.
                    if (playlistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                hideRefreshMenu();
            } else if ("com.mivorio.dev524178.app497720.Audio71932.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev524178.app497720.Audio71932.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev524178.app497720.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant; only ERROR_EXPANDING triggers any work.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Scrolls to the first fully visible row stored by saveListState, or to the top when nothing
     * was stored.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // With no fully visible row, position 0 is stored.
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);

                    // The player state and current index are stored next to the scroll position.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // 50 is the request code used when opening the write-settings screen. If access was
            // granted, the storage step continues with the saved code and track index; otherwise
            // the pending request is dropped.
            case 50: {
                boolean granted = canWriteSettings();
                if (granted) {
                    if (permissionRequestCode != -1 && permissionRequestType != -1) {
                        requestRingtonePermission(permissionRequestCode, permissionRequestType);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionRequestType = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes are the menu codes 1, 2 and 3, mapped to ringtone types 1, 2 and 4. An
        // empty result array, as on an interrupted request, sets nothing. The pending request is
        // cleared in every case.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionRequestType, 1);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionRequestType, 2);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionRequestType, 4);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionRequestType = -1;
    }

    /**
     * Records the pending request and asks the user to confirm; confirming opens the system
     * write-settings screen for this package with request code 50, while any other button or a
     * cancel drops the request.
     */
    private void requestWriteSettingsPermission(int code, int index) {
        permissionRequestCode = code;
        permissionRequestType = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev524178.app497720"));
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                permissionRequestCode = -1;
                                permissionRequestType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        permissionRequestType = -1;
                    }
                });
    }

    /**
     * The same listener serves both buttons and tells them apart by which.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onOkClicked, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onOkClicked)
                .setNegativeButton(android.R.string.cancel, onOkClicked)
                .setOnCancelListener(onCancelListener);
        AlertDialog dlg = builder.create();
        dlg.show();
    }

    /**
     * Sets the sound at once when storage writing is granted; otherwise it asks for the
     * permission, first showing a rationale dialog when the system suggests one. The menu code
     * becomes the permission request code, so onRequestPermissionsResult can map it to a type.
     */
    private void requestRingtonePermission(int code, int index) {
        permissionRequestCode = code;
        permissionRequestType = index;

        boolean canWriteToStorage = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
        if (canWriteToStorage) {
            switch (code) {
                case 1:
                    setAsRingtone(index, 1);
                    break;

                case 2:
                    setAsRingtone(index, 2);
                    break;

                case 3:
                    setAsRingtone(index, 4);
                    break;
            }
            permissionRequestCode = -1;
            permissionRequestType = -1;
        } else {
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (showRationale) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio71932.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    default:
                                        permissionRequestCode = -1;
                                        permissionRequestType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionRequestType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(Audio71932.this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        code);
            }
        }
    }

    /**
     * Requires mounted external storage, a valid index and a track that is not a live stream; only
     * type 1, the ringtone, also needs telephony. SetRingtoneService receives the item, the
     * playlist folder and the type.
     */
    private void setAsRingtone(int index, int type) {
        boolean mounted = isExternalStorageMounted();
        if (mounted) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream()) {
                        String typeLabel = getRingtoneTypeLabel(type);
                        String str = getString(R.string.unable_to_set_live_stream, typeLabel);
                        Toast.makeText(this, str, Toast.LENGTH_LONG).show();
                    } else {
                        boolean hasPhone = hasPhoneService();
                        if (hasPhone || type != 1) {
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.mivorio.dev524178.app497720.SetRingtoneService.AUDIO_ITEM", audioItem);
                            serviceIntent.putExtra("com.mivorio.dev524178.app497720.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("com.mivorio.dev524178.app497720.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(serviceIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeLabel = getRingtoneTypeLabel(type);
            String str = getString(R.string.unable_to_set_no_external_storage, typeLabel);
            Toast.makeText(this, str, Toast.LENGTH_LONG).show();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev524178.app497720.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev524178.app497720.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Types follow setAsRingtone: 1 ringtone, 2 notification sound, 4 alarm sound; any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type) {
        int labelId;
        switch (type) {
            case 1:
                labelId = R.string.ringtone;
                break;

            case 4:
                labelId = R.string.alarm_sound;
                break;

            case 2:
                labelId = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(labelId);
    }

    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this playlist, so another list's
            // playback never changes this screen.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev524178.app497720.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev524178.app497720.extra.STATE");
                intent.getIntExtra("com.mivorio.dev524178.app497720.extra.PLAYER_TYPE", 0);
                // valueOf throws on a null or unknown state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();

                        // On stop the title is blanked, unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // Every state change redraws the list so row indicators follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev524178.app497720.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev524178.app497720.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.mivorio.dev524178.app497720.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev524178.app497720.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; while the service is stopped and a real status is
                // shown, any new text is blanked instead.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev524178.app497720.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev524178.app497720.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev524178.app497720.extra.ERROR_MESSAGE");
                // A non-null error message replaces the track title.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder hands over the running cache service; the current cache file is set and
            // the class-specific cache file merged in on every connect.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.startMerge("Audio71932_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Both the bound flag and the cache session reference are dropped on disconnect.
            cacheBound = false;
            cacheSession = null;
        }
    };
}
