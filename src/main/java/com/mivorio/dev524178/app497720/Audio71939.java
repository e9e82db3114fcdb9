/*
 * Runs an audio player screen that lists a playlist in a RecyclerView and controls playback by
 * sending intents to a bound AudioService. The playlist comes from Audio71939_PlaylistManager:
 * onCreate either asks it to load a saved JSON file or builds the list directly from resource
 * arrays, and PlaylistManagerReceiver adopts the loaded or expanded result, syncs it into the
 * service and refreshes the list. Playback changes come back through AudioServiceReceiver
 * broadcasts and a once-a-second seek poll, which update the buttons, title, times and seek bar.
 * Context-menu items set ringtones through a permission chain, share a track, drive
 * AudioCacheService downloads and open a track-info dialog filled by background loaders. Service
 * bindings and local receivers are made in onStart and released in onStop, and the service fields
 * stay null until their connections arrive, so most methods test them first.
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

public class Audio71939 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    private static boolean enabled = true;

    /**
     * The class names come from the activity_000_classes string array resource, so the list the
     * base activity receives is set in resources, not in this code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * passes it this activity and the key "material" on each call.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return Audio71939.parentChecker.isReachable(this, "material");
    }

    /**
     * Background colour received in onToolbarSwatchReady and painted behind the music control bar;
     * it stays unset until a swatch with a colour other than -1 arrives.
     */
    private int toolbarColor;
    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo, and it is passed to
     * AppInfo.getAppName when share text falls back to the app name.
     */
    int themeColor = -1;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
     * instance state and compared with the no_track string to decide whether a newer title may
     * replace it.
     */
    private String statusText;

    /**
     * The list this screen shows. It is replaced when the playlist manager broadcasts a loaded or
     * expanded list, and by the service's own instance when the service already holds the same
     * playlist on connect.
     */
    private Playlist playlist;

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Set in onServiceConnected and cleared only in onDestroy, so it can still point at the
     * service after onServiceDisconnected; serviceBound tells the two cases apart.
     */
    private AudioService audioService;
    /**
     * Null means not registered: onStart registers a new receiver only when this is null, and
     * onStop unregisters it and nulls it so the next onStart registers again.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * All three receivers go through this manager, so they only hear broadcasts sent inside the
     * app process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * -1 means no pending request. The codes 1, 2 and 3 stand for ringtone, notification sound and
     * alarm sound, as the switches in startRingtoneRequest and onRequestPermissionsResult map
     * them.
     */
    private int pendingRequestCode = -1;
    /**
     * Track index carried across the permission dialog, the system permission prompt and the
     * write-settings screen, since none of those callbacks hand the index back; reset to -1 with
     * pendingRequestCode whenever a request finishes or is declined.
     */
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing another toast behind it.
     */
    private Toast toast = null;

    // Colors of the active and inactive player controls
    private int activeColor = 0xdfffffff;
    /**
     * Both colours start equal and are overwritten by applyToolbarColor, which onCreate calls;
     * inactiveColor then becomes the toolbar theme's secondary text colour when a toolbar theme is
     * set.
     */
    private int inactiveColor = 0xdfffffff;

    /**
     * True between onServiceConnected and either onServiceDisconnected or the unbind in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, so onStart does not bind a second time while the first
     * connection is still on its way; onStop clears it together with serviceBound after unbinding.
     */
    private boolean bindPending = false;

    // Context menu settings
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    /**
     * Each of these flags is checked twice, when onCreateTrackContextMenu builds the menu and
     * again in onContextItemSelected, so turning one off removes both the entry and its action.
     */
    private boolean showShareMenu = true;

    // Share action
    private boolean showShareAction = true;

    /**
     * True while the track-info dialog (id 2) should be on screen; cleared by its OK button or by
     * cancelling it, and saved in instance state so onPrepareDialog refills the dialog after
     * recreation.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the track-info scroll view. onSaveInstanceState reads it from the
     * live view and onPrepareDialog scrolls back to it once the description is set.
     */
    int trackInfoScrollY;
    /**
     * These strings are the content shown by dialog 2. showTrackInfo resets artist, album and year
     * to empty, which makes onPrepareDialog hide those three rows.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line listener statistics built in showTrackInfo from a TrackInfo; empty when no info
     * came back, which hides that section.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means a fetch is in progress. It is saved as a
     * parcelable so onCreate can tell that the progress dialog was open, and onPrepareDialog for
     * dialog 3 reads it to choose a loader.
     */
    AudioItem trackInfoItem;
    /**
     * The running loader, kept so cancelling the progress dialog or destroying the activity can
     * cancel it with interruption allowed.
     */
    TrackInfoLoader trackInfoTask;

    /**
     * Uri compared by isNewHtml to skip an online fetch for a live stream; saved and restored
     * under the key "LastBad7Html". Being volatile, a write on one thread is visible to reads on
     * any other.
     */
    volatile String lastBadHtml;

    /**
     * Inflated layout of dialog 2, kept so onPrepareDialog can fill its views and
     * onSaveInstanceState can read the scroll position.
     */
    private View trackInfoView;

    /**
     * True when the resource arrays describe a playlist the manager must expand; it decides
     * whether onCreate loads a saved file, whether onRestart reloads and whether onStop saves.
     */
    private boolean playlistExpandable;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set only when refreshActionNeeded is true at menu creation; otherwise null, and the refresh
     * item is removed from the menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show the refresh progress made before the options menu existed;
     * onCreateOptionsMenu replays it once the item is found.
     */
    private boolean startProgressWhenReady;
    private boolean refreshActionNeeded;

    /**
     * When true and no explicit track is waiting, refreshTrackList or onServiceConnected plays
     * track 0.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the "AutoPlayTrack" intent extra, -1 for none; it takes priority over
     * autoPlayPending and is cleared after one attempt.
     */
    private int autoPlayTrack = -1;

    private boolean retainingInstance;

    /**
     * Views looked up lazily by findViewById and cached; titleView and seekBar are nulled in
     * onStop, and titleView also in playTrack, so the next use looks them up again.
     */
    private ImageButton pauseButton;
    private ImageButton playButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    /**
     * Visibility the next blink tick applies to the current-time view; the tick flips it after
     * each use.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so posted runnables run on the thread that built it, which is
     * where the dialogs are shown and removed.
     */
    private final Handler handler = new Handler();

    private int rotation = -1;

    /**
     * Cache service instance set in cacheServiceConnection; null until that connection arrives.
     */
    private AudioCacheService audioCacheService;
    /**
     * True between cache connection and either disconnection or the unbind in onStop; onStart
     * binds again only when it is false.
     */
    private boolean cacheBound;
    private AudioCacheApi cacheTask;
    /**
     * Background reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Starts a ringtone, notification or alarm request for one track after storage permission. The
     * code and index are stored first because the rationale dialog and the system prompt answer
     * later without them. Example: alarm for track 5 with permission held goes straight to
     * setRingtoneFromMenu(5, TYPE_ALARM) and clears the pending pair; without it, the answer
     * arrives in onRequestPermissionsResult, which reads pendingTrackIndex 5.
     */
    private void startRingtoneRequest(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // showPermissionDialog wires OK and Cancel to this one listener; only the
                        // positive button asks for the permission, and any other button drops the
                        // pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // pendingRequestCode is used as the request code, so
                                // onRequestPermissionsResult can map it back to the ringtone type.
                                ActivityCompat.requestPermissions(Audio71939.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }

                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }

                };

                showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                // No rationale needed, so the system prompt is shown straight away; the result
                // comes back through onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            // Permission already held: act now and clear the pending pair, since no callback will
            // follow.
            switch (requestCode) {
                case 1: {
                    setRingtoneFromMenu(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtoneFromMenu(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtoneFromMenu(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Maps request codes 1, 2 and 3 back to ringtone, notification and alarm types and applies
     * them to pendingTrackIndex, because the permission result does not carry the track. Any other
     * code goes to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty grantResults array, as returned when the request is interrupted, is
                // treated as denied, so nothing is set.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromMenu(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromMenu(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromMenu(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Runs after every code, including those handed to super, so the pending pair never
        // survives a permission result.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * maxAgeMilliSecs is passed to the playlist manager with the load request. The callers use
     * one day or 0.
     */
    private void startPlaylistLoad(long maxAgeMilliSecs) {
        // The intent starts Audio71939_PlaylistManager as a service; its answer arrives later as a
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, and
        // NOT_LOADED leads on to expandPlaylist.
        Intent intent = new Intent("com.mivorio.dev524178.app497720.Audio71939.PlaylistManager.action.LOAD", null, this, Audio71939_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev524178.app497720.PlaylistManager.extra.FILENAME", "Audio71939_playlist.json");
        intent.putExtra("com.mivorio.dev524178.app497720.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Builds the share text for one item by wrapping a description in the listening_to string.
     * With a title, artist, album and year that are present are added in parentheses, and a remote
     * item adds its uri. Example: title "Song", artist "A", no album, year "1999", local item
     * gives "Song (A, 1999)"; a null item gives the listening_to text around an empty description.
     */
    private String describeNowPlaying(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                boolean hasArtist;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                if ((artist != null) && (artist.length() > 0)) {
                    hasArtist = true;
                }
                else {
                    hasArtist = false;
                }
                boolean hasAlbum;
                if ((album != null) && (album.length() > 0)) {
                    hasAlbum = true;
                }
                else {
                    hasAlbum = false;
                }
                boolean hasYear;
                if ((year != null) && (year.length() > 0)) {
                    hasYear = true;
                }
                else {
                    hasYear = false;
                }
                // Parentheses are added only when at least one of artist, album or year is
                // non-empty, so a bare title stays as it is.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += (", " + album);
                        }
                        if (hasYear) {
                            title += (", " + year);
                        }
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += (", " + year);
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Remote items also carry their uri, separated by a space, so the shared text
                // points to the stream or file.
                boolean remote = item.isRemote();
                if (remote) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                description = title;
            }
            else {
                // With no title, only the uri is used. With neither, description stays empty and
                // only the listening_to text is returned.
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /** The loader has reported, so the item is no longer pending. */
    void clearPendingTrackInfo() {
        trackInfoItem = null;
    }

    /** The loader that reported is let go, so cancelling the progress dialog finds none. */
    void dismissTrackInfoLoading() {
        trackInfoTask = null;
    }

    /** The info dialog opens at its top. */
    void refreshTrackInfoView() {
        trackInfoScrollY = 0;
    }

    /**
     * Receives finished info for an item. The task and item references are dropped at once, so
     * cancelling the progress dialog finds no loader and a saved state no longer restarts the
     * fetch. Dialog work is posted to the handler, where dialog 3 is removed and dialog 2 is
     * filled and shown.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcast = "";
                    // Only a non-null info other than the TrackInfo.empty() instance adds the
                    // stream title and listener statistics. Example: title "Radio" with stream
                    // title "Live set" gives "Radio", a blank line, then "Live set".
                    if ((info != null) && (info != TrackInfo.empty())) {
                        String newline = System.getProperty("line.separator");
                        trackInfoTitle = ((info.getStreamTitle().length() <= 0)
                                ? item.title
                                : item.title + newline + newline + info.getStreamTitle());
                        // online equal to 0 selects the offline status text; any other value
                        // selects online.
                        shoutcast = getString(info.online == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online);
                        shoutcast += (newline + getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners),
                                Integer.valueOf(info.uniqueListeners)));
                        shoutcast += (newline + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)));
                        shoutcast += (newline + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)));
                        shoutcast += (newline + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)));
                    }
                    else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Cleared here so onPrepareDialog hides the artist, album and year rows for
                    // this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A fresh dialog opens at the top of its scroll view instead of the offset
                    // left from an earlier item.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }

            });
        }
    }

    /**
     * A negative index, such as a row without a position, is ignored; otherwise the track starts
     * through playTrack.
     */
    @Override
    public void onTrackClicked(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The track index is used as the item id of every entry, and the group id picks the action: 6
     * track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share. onContextItemSelected
     * decodes the pair the same way. Nothing is added when there is no playlist or the index is
     * out of range.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int viewId) {
        if (playlist != null) {
            if (playlist.isValidIndex(viewId)) {
                AudioItem item = playlist.getItem(viewId);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, viewId, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also needs a phone radio, as hasTelephony reports it, while
                // notification and alarm entries do not.
                if (showRingtoneMenu && hasTelephony()) {
                    menu.add(1, viewId, 0, R.string.audio_context_menu_ringtone);
                }
                if (showNotificationMenu) {
                    menu.add(2, viewId, 0, R.string.audio_context_menu_notification_sound);
                }
                if (showAlarmMenu) {
                    menu.add(3, viewId, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (showShareMenu) {
                    menu.add(4, viewId, 0, R.string.audio_context_menu_share);
                }
                addTrackActions(menu, playlist, viewId);
            }
        }
    }

    /**
     * Reads the track index from the item id and the action from the group id. Every group handled
     * here returns true; an unknown group, or an item id of -1, goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int viewId = item.getItemId();
        if (viewId != -1) {
            int groupId = item.getGroupId();
            // Group 6 is handled in the else branch below: it stores the item and opens progress
            // dialog 3, whose preparation starts the loader.
            if (groupId != 6) {
                Intent intent = null;
                switch (groupId) {
                    // Ringtone groups 1 to 3 first need permission to write system settings;
                    // without it the write-settings screen is requested, and onActivityResult
                    // resumes with startRingtoneRequest.
                    case 1: {
                        if (showRingtoneMenu) {
                            if (canWriteSettings()) {
                                startRingtoneRequest(1, viewId);
                            }
                            else {
                                requestWriteSettingsPermission(1, viewId);
                            }
                        }
                        break;
                    }
                    case 2: {
                        if (showNotificationMenu) {
                            if (canWriteSettings()) {
                                startRingtoneRequest(2, viewId);
                            }
                            else {
                                requestWriteSettingsPermission(2, viewId);
                            }
                        }
                        break;
                    }
                    case 3: {
                        if (showAlarmMenu) {
                            if (canWriteSettings()) {
                                startRingtoneRequest(3, viewId);
                            }
                            else {
                                requestWriteSettingsPermission(3, viewId);
                            }
                        }
                        break;
                    }
                    // Share sends the item's description as plain text through ACTION_SEND; a
                    // missing item or playlist shows a toast and no intent is sent.
                    case 4: {
                        if (showShareMenu) {
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(viewId);
                                if (audioItem != null) {
                                    String info = describeNowPlaying(audioItem);
                                    if (info.length() == 0) {
                                        info = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                                    }
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, info);
                                }
                                else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                        break;
                    }
                    // Downloads a remote, non-live track and plays it when the download ends. A
                    // PLAY intent for AudioService carries the index, playlist id, manager action
                    // prefix, title and a PendingIntent that reloads the playlist file; the cache
                    // service is handed the PLAY PendingIntent to fire.
                    case 11: {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(viewId);
                            if ((audioItem != null) && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                                // A fresh request code per PendingIntent keeps the player and
                                // loader PendingIntents, and those of earlier taps, from being
                                // matched as the same one by the system.
                                int requestCode = RequestCodes.next();
                                Playlist currentPlaylist = playlist;
                                String currentTitle = audioItem.title;
                                Intent playerIntent = new Intent("com.mivorio.dev524178.app497720.audio.action.PLAY", null, this, AudioService.class);
                                playerIntent.putExtra("com.mivorio.dev524178.app497720.extra.TRACK_INDEX", viewId);
                                playerIntent.putExtra("com.mivorio.dev524178.app497720.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playerIntent.putExtra("com.mivorio.dev524178.app497720.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                playerIntent.putExtra("com.mivorio.dev524178.app497720.extra.PLAYLIST_MANAGER_PREFIX", Audio71939_PlaylistManager.getActionPrefix());
                                if (currentTitle != null && !currentTitle.isEmpty()) {
                                    playerIntent.putExtra("com.mivorio.dev524178.app497720.extra.TITLE", currentTitle);
                                }
                                Intent loaderIntent = Audio71939_PlaylistManager.createLoadIntent(this, "Audio71939_playlist.json");
                                playerIntent.putExtra("com.mivorio.dev524178.app497720.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loaderIntent, 0));
                                PendingIntent startPlayerIntent = PendingIntent.getService(this, requestCode, playerIntent, 0);
                                if (startPlayerIntent != null) {
                                    // Bound cache service: call it directly. Otherwise a DOWNLOAD
                                    // intent with AUTOPLAY true and the PendingIntent starts the
                                    // service to do the same.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri, false, true, startPlayerIntent);
                                    }
                                    else {
                                        intent = new Intent("com.mivorio.dev524178.app497720.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev524178.app497720.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.mivorio.dev524178.app497720.extra.AUTOPLAY", true);
                                        intent.putExtra("com.mivorio.dev524178.app497720.extra.AUTOPLAY_INTENT", startPlayerIntent);
                                        startService(intent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                }
                                else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    }
                    // Queues a plain download of a remote, non-live track with no autoplay,
                    // through the bound service or a DOWNLOAD intent with AUTOPLAY false.
                    case 12: {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(viewId);
                            if ((audioItem != null) && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                                if (audioCacheService == null) {
                                    intent = new Intent("com.mivorio.dev524178.app497720.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev524178.app497720.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev524178.app497720.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                                else {
                                    audioCacheService.downloadDefault(audioItem.uri);
                                }
                            }
                        }
                        break;
                    }
                    // Cancelling a download needs the bound cache service; without it the
                    // selection does nothing.
                    case 13: {
                        if ((playlist != null) && (audioCacheService != null)) {
                            AudioItem audioItem = playlist.getItem(viewId);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;
                    }
                    // Both groups play the selected track in the same way as a row tap.
                    case 14:
                    case 15: {
                        playTrack(viewId);
                        getEventName();
                        getActivityTitleForAnalytics();
                        break;
                    }
                    // Pause and stop act only when the service holds this playlist and the row is
                    // its current track; the error count and resume flag are reset before the
                    // command is sent.
                    case 16: {
                        if ((audioService != null) && (playlist != null)
                                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(viewId)) {
                            audioService.errorCount = 0;
                            audioService.setResumeEnabled(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                        break;
                    }
                    case 17: {
                        if ((audioService != null) && (playlist != null)
                                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(viewId)) {
                            audioService.errorCount = 0;
                            audioService.setResumeEnabled(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                        break;
                    }
                    // Restarts playback of the current track from 0 and resets its cached size;
                    // for other rows only the cached size is reset, which needs the bound cache
                    // service. The list is redrawn only when something changed.
                    case 18: {
                        if ((audioService != null) && (playlist != null)) {
                            boolean changed = false;
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(viewId)) {
                                audioService.errorCount = 0;
                                audioService.setResumeEnabled(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setItemSize(playlist.getUri(viewId), 0);
                                }
                                changed = true;
                            }
                            else if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(viewId), 0);
                                changed = true;
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    }
                    // Deletes the cached copy of the track, directly through the bound service or
                    // by a DELETE intent to start it.
                    case 19: {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(viewId);
                            if (audioItem != null) {
                                if (audioCacheService == null) {
                                    intent = new Intent("com.mivorio.dev524178.app497720.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev524178.app497720.extra.FROM_URI", audioItem.uri);
                                    startService(intent);
                                }
                                else {
                                    audioCacheService.deleteItem(audioItem.uri);
                                }
                            }
                        }
                        break;
                    }
                    default: {
                        return super.onContextItemSelected(item);
                    }
                }
            }
            else if (playlist != null) {
                AudioItem selected = playlist.getItem(viewId);
                if (selected != null) {
                    trackInfoItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays of files, titles,
     * descriptions and track types. A playlist shell with name, automatic build mode, saved modes
     * and the class name as id is stored with setCurrentPlaylist before the EXPAND intent is sent.
     * The refresh progress is shown until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides
     * it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev524178.app497720.Audio71939.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio71939_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio71939/playlist_8";
        expander.buildMode = Playlist.BuildMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio71939_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev524178.app497720.PlaylistManager.extra.FILES_RES_ID", R.array.Audio71939_track_files);
        intent.putExtra("com.mivorio.dev524178.app497720.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio71939_track_titles);
        intent.putExtra("com.mivorio.dev524178.app497720.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio71939_track_descriptions);
        intent.putExtra("com.mivorio.dev524178.app497720.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio71939_track_types);
        intent.putExtra("com.mivorio.dev524178.app497720.PlaylistManager.extra.FILENAME", "Audio71939_playlist.json");
        // The manager is also told to save the result, which is why the PLAYLIST_EXPANDED branch
        // of the receiver does not call savePlaylist.
        intent.putExtra("com.mivorio.dev524178.app497720.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * The playlist is handed over through the static setCurrentPlaylist before the SAVE intent,
     * and written to the same JSON file name that startPlaylistLoad reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev524178.app497720.Audio71939.PlaylistManager.action.SAVE", null, this, Audio71939_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev524178.app497720.PlaylistManager.extra.FILENAME", "Audio71939_playlist.json");
        Audio71939_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on the first call and only swaps its playlist afterwards, then scrolls
     * to the saved position. A waiting auto-play then runs once, but only while both the playlist
     * and the service are present; otherwise it waits for onServiceConnected.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter pa = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio71939);
            recyclerView.setAdapter(pa);
        }
        else {
            PlaylistAdapter pa = (PlaylistAdapter)recyclerView.getAdapter();
            if (pa != null) {
                pa.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if ((playlist != null) && (audioService != null)) {
            // Plays when the service is stopped, or paused on another playlist. Example:
            // AutoPlayTrack 2 with the service stopped plays track 2; with the service playing it
            // does nothing. Either way autoPlayTrack returns to -1, so the request is tried only
            // once.
            if (autoPlayTrack >= 0) {
                boolean thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped()) || ((audioService.isPaused()) && (!thisPlaylist))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped()) || ((audioService.isPaused()) && (!thisPlaylist))) {
                    playTrack(0);
                }
            }
            else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Marks the track as current, reads the item from the adapter and, when the service is known,
     * makes this playlist the service's and sends a PLAY intent with the index. recyclerView must
     * already exist, since its adapter is read without a check.
     */
    private void playTrack(int trackIndex) {
        Intent intent = null;
        AudioItem item = null;
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter pa = (PlaylistAdapter)recyclerView.getAdapter();
        if (pa != null) {
            item = (AudioItem)pa.getItem(trackIndex);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                audioService.setResumeEnabled(false);
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev524178.app497720.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Nulled so the next setTrackTitle looks the title view up again.
                titleView = null;
                // audioService can still be set after a disconnect while serviceBound is false;
                // then the service is bound again with the play intent and the UI refresh is left
                // to onServiceConnected.
                if (!serviceBound) {
                    bindPending = true;
                    bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                    return;
                }
                else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing is true and the service
     * holds this playlist, play in every other case, including playback of another playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean thisPlaylist = false;
        if (playing) {
            thisPlaylist = isCurrentPlaylistPlaying();
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (thisPlaylist) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (thisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the uri is non-null and differs from lastBadHtml; a null uri gives false.
     * onPrepareDialog uses it to decide whether a live stream gets an online fetch.
     */
    private boolean isNewHtml(String html) {
        boolean result = false;
        if (html != null) {
            result = (!html.equals(lastBadHtml));
        }
        return result;
    }

    // Reports whether the cache file of a downloaded track is present.
    private boolean isCachedFilePresent(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Turns a RingtoneManager type into its display name for error toasts; any other type throws
     * IllegalArgumentException, and the callers pass only the three types listed.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_ALARM: {
                return getString(R.string.alarm_sound);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_RINGTONE: {
                return getString(R.string.ringtone);
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
    }

    /**
     * From API 23 the user must grant writing system settings; on earlier versions the check
     * passes.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Only PHONE_TYPE_NONE counts as no telephony; a missing TelephonyManager counts as having it,
     * so the ringtone entry is shown in that case.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index gives an
     * item, the item is not a live stream, and telephony exists for the ringtone type. When all
     * pass, SetRingtoneService receives the item, playlist folder and type; each failure shows its
     * own toast instead.
     */
    private void setRingtoneFromMenu(int trackIndex, int ringtoneType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (!item.trackType.isLiveStream()) {
                        // Without telephony only the ringtone type is refused; notification and
                        // alarm sounds still go ahead.
                        if ((hasTelephony()) || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev524178.app497720.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev524178.app497720.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev524178.app497720.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        String ringtoneName = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneName), Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String ringtoneName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneName), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Named preference file holding the shuffle and repeat modes; it is separate from
     * getPreferences, which keeps this activity's list position.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences("com.mivorio.dev524178.app497720.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Scrolls to the index saved by saveListPosition, or to row 0 when none is stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's player state and current index when
     * a playlist exists. commit writes synchronously, so the values are on disk when onPause
     * returns.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example an empty list, so position 0 is stored
            // instead.
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to both the activity's playlist and the service's, persists it under
     * PLAYLIST_MODE and refreshes the icon. A toast appears only for a non-empty message, so the
     * menu paths, which pass null, stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist current = null;
        if (audioService != null) {
            current = audioService.getPlaylist();
        }
        if (current != null) {
            current.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service playlist is shuffled only when its order differs from the
                // activity's, so a service holding the list just shuffled above is not shuffled a
                // second time.
                if ((playlist == null) || (!current.hasSameOrder(playlist))) {
                    current.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Empty or null messages are skipped here and again in showToast.
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Shuffle keeps the current drawable and tints it with the active colour; every other mode
     * restores the shuffle drawable with the inactive colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SHUFFLE: {
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Time and title setters look their views up lazily and skip silently when the view is missing
     * from the layout.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // Recorded before the view check, so the text survives in instance state even when the
        // title view is absent.
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Pushes the mode to the service and the playlist, refreshes the icon and persists it under
     * REPEAT_MODE, with the same message rule as setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * The controller's runnable toggles the current-time view, so blinking shows a paused state.
     */
    private void startTitleBlink() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * The stop happens only when the time view was found, and the view is then forced visible so
     * it is not left hidden by the last tick.
     */
    private void stopTitleBlink() {
        if (blinkController != null) {
            if (currentTimeView != null) {
                blinkController.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Clears the seek position and shows "0:00", looking up the seek bar if it is not cached.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Both icons follow getShuffleMode and getRepeatMode, which read the saved preferences first.
     */
    private void updateModeIndicators() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Only ONE_TRACK uses the repeat-one drawable; ALL_TRACKS and ONE_TRACK are tinted active, OFF
     * and anything else inactive.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatImage = findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            switch (repeatMode) {
                case ALL_TRACKS: {
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    repeatImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF: {
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * When the menu item is not known yet the request stays in startProgressWhenReady, and
     * onCreateOptionsMenu calls this again once the item exists.
     */
    private void showRefreshAction() {
        startProgressWhenReady = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
    }

    /**
     * Collapsing the item and clearing the flag also stops a request that was waiting for the
     * menu.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button constant; dismissing
     * by back or outside touch goes to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the pending request and shows an explanation; OK opens the system write-settings
     * screen for this package with request code 50, and onActivityResult continues from there.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev524178.app497720"));
                        // Request code 50 is the one onActivityResult checks; the screen sets no
                        // useful result, so the permission is re-checked there.
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }

        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }

        };

        showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * For code 50 the result code is ignored and the permission checked again. Granted continues
     * through startRingtoneRequest, which may still ask for storage. Example: alarm for track 3
     * without the permission goes requestWriteSettingsPermission(3, 3), then here, then
     * startRingtoneRequest(3, 3), then setRingtoneFromMenu(3, TYPE_ALARM).
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                boolean canWrite = canWriteSettings();
                if (canWrite) {

                    // The settings permission was granted, so continue with the pending ringtone
                    // request.
                    if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                        startRingtoneRequest(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Creates the shared toast on first use and then only changes its text, so rapid mode changes
     * replace one message.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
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
     * A missing key gives SEQUENTIAL, so the result is null only when prefs is null; a stored name
     * that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * The saved mode wins; the playlist, the service and SEQUENTIAL are used, in that order, only
     * when nothing could be read.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same scheme as getSavedShuffleMode, with OFF as the default for a missing REPEAT_MODE key.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    /**
     * Saved mode first, then the playlist, the service and OFF, in that order.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track and state.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. With no service playlist, the new
        // one is handed over directly.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.logState();
                // Index transfer is skipped when the service already holds the activity's
                // playlist, and the method returns when the service holds a different playlist
                // altogether, leaving the service untouched.
                if (!servicePlaylist.isSame(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int trackPosition = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only when its item still matches the item
                    // playing; otherwise the playing item is found in the new list, first by item,
                    // then by uri. Example: the service index is 5 but its item differs, and the
                    // playing item sits at 2 in the new list, so the new list's current index
                    // becomes 2.
                    if ((trackPosition == -1) || !AudioItem.areSame(servicePlaylist.getItem(trackPosition), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackPosition = newPlaylist.indexOf(currentItem);
                            if (trackPosition == -1) {
                                trackPosition = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            trackPosition = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackPosition)) {
                        newPlaylist.setCurrentIndex(trackPosition);
                    }
                }
                // The new list takes the service's state, so the adapter can mark the playing row
                // after the swap.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Handles the playlist manager broadcasts. LOADED and EXPANDED adopt the manager's current
     * playlist, apply saved modes, sync it into the service and refresh list and icons; LOADED
     * also saves and refreshes the playback UI. NOT_LOADED starts an expansion, and an ERROR with
     * ERROR_EXPANDING hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist workingPlaylist = null;
            String action = intent.getAction();
            if ("com.mivorio.dev524178.app497720.Audio71939.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced, so it compares the service with the
                // list shown so far; a service with no playlist also counts, so it receives the
                // new list.
                boolean isPlaylistPlaying = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() != null) {
                        if (audioService.getPlaylist().isSamePlaylist(playlist)) {
                            isPlaylistPlaying = true;
                        }
                    }
                    else {
                        isPlaylistPlaying = true;
                    }
                }
                // Modes are read before the swap, so the new list takes the user's saved modes
                // instead of the ones stored in its file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                workingPlaylist = Audio71939_PlaylistManager.getCurrentPlaylist();
                if (workingPlaylist != null) {
                    playlist = workingPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateModeIndicators();
                    // A loaded list is saved back through the manager; the expanded branch below
                    // does not save, as its request already asked for saving.
                    savePlaylist();
                    if (isPlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    refreshPlaybackUi();
                    if ((audioService != null) && (isCurrentPlaylistPlaying()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startTitleBlink();
                    }
                }
            }
            else if ("com.mivorio.dev524178.app497720.Audio71939.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the playlist is rebuilt from resources.
                expandPlaylist();
            }
            else if ("com.mivorio.dev524178.app497720.Audio71939.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaylistPlaying = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() != null) {
                        if (audioService.getPlaylist().isSamePlaylist(playlist)) {
                            isPlaylistPlaying = true;
                        }
                    }
                    else {
                        isPlaylistPlaying = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                workingPlaylist = Audio71939_PlaylistManager.getCurrentPlaylist();
                if (workingPlaylist != null) {
                    playlist = workingPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateModeIndicators();
                    if (isPlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // Hidden whether or not a playlist came back, so the progress does not stay on.
                hideRefreshAction();
            }
            else if ("com.mivorio.dev524178.app497720.Audio71939.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev524178.app497720.Audio71939.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev524178.app497720.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra is a PlaylistStatus name; an unknown name makes valueOf
                    // throw.
                    PlaylistStatus statusCode = PlaylistStatus.valueOf(status);
                    switch (statusCode) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev524178.app497720.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev524178.app497720.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * True when the service's playlist is the same playlist as this activity's, whatever the
     * playback state; a missing service or playlist gives false.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean result = false;
        if (audioService != null) {
            if (playlist != null) {
                result = playlist.isSamePlaylist(audioService.getPlaylist());
            }
        }
        return result;
    }

    /**
     * On connect the activity shares one playlist with the service: a non-empty service playlist
     * that is the same playlist is adopted with its order and index, while an empty or missing one
     * receives the activity's list. A different non-empty playlist is left alone. Waiting
     * auto-play requests run afterwards.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName cn, IBinder binder) {
            // The service comes from the binder's serviceReference; later steps test audioService
            // for null before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            if ((audioService != null) && (isCurrentPlaylistPlaying()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startTitleBlink();
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.errorCount = 0;
                        audioService.setResumeEnabled(false);
                        PlaylistAdapter pa = (PlaylistAdapter)recyclerView.getAdapter();
                        if (pa != null) {
                            pa.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // Reached when the service has no playlist or an empty one, so it starts from
                    // this activity's list.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setResumeEnabled(false);
                }
                // An explicit track from the intent wins over plain auto-play, and both flags are
                // cleared so neither fires again on the next connect.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateModeIndicators();
        }

        // Only the flag is cleared; audioService keeps its reference, which is why playTrack
        // checks serviceBound before relying on the binding.
        @Override
        public void onServiceDisconnected(ComponentName cn) {
            serviceBound = false;
        }

    };

    /**
     * On connect the cache service gets "audio_cache.dat" as its current cache and starts a merge
     * with this activity's own cache file name.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName cn, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.startMerge("Audio71939_cache.dat");
        }

        // The task reference is dropped with the binding; the service field itself is kept.
        @Override
        public void onServiceDisconnected(ComponentName cn) {
            cacheBound = false;
            cacheTask = null;
        }

    };

    // Toggles the current time so that it blinks while playback is paused.
    private BlinkController blinkController = new BlinkController(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                // Applies blinkVisible and then flips it, so successive runs alternate between
                // shown and hidden.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }

    });

    /**
     * Copies the service position to the seek bar and time text, then posts itself again after
     * 1000 ms while the service is playing; once playback stops the chain ends.
     */
    private Runnable seekRunnable = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 shows "0:00" as the time text.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekRunnable, 1000);
                    }
                }
            }
        }

    };

    /**
     * Redraws the whole control bar. While the service holds this playlist, the seek bar is
     * enabled and, once prepared, takes the duration as maximum, the current position and the
     * total time, and polling starts if playing. Otherwise the controls return to a no-track state
     * with the title blink stopped.
     */
    private void refreshPlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && (isCurrentPlaylistPlaying())) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when there is none
                    // yet or it shows no_track, so a newer broadcast title is not overwritten.
                    if ((titleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    position = audioService.getDuration();
                    if (position != -1) {
                        setTotalTimeText(TimeFormat.format(position));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekRunnable, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the earlier one on each refresh; only user drags seek,
                // and only while the service still holds this playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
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
            }
            else {
                // Without this playlist in the service everything resets, and the list is redrawn
                // so no row stays marked as playing.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reconciles each playlist item with its cache record off the UI thread, and returns whether
     * any record changed so onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        /**
         * Must be set before execute, since doInBackground reads it without a null check.
         */
        Audio71939 activity;

        @Override
        protected Object doInBackground(Object... params) {
            // Nothing is checked without a playlist and a bound cache service; changed then stays
            // false.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
                boolean cachingEnabled = CacheSettings.isKeepEnabled();
                boolean canDownload = CacheSettings.isQueueEnabled();
                if (activity.audioService != null) {
                    boolean thisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, current is AudioItem.empty(), and
                    // the thisPlaylist test below keeps every item out of the playing-state
                    // marking.
                    AudioItem current = thisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // isCancelled is checked on each pass, so a cancel from onStop ends the loop
                    // at the next item.
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentItem = item.isSameAs(current);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A cached record loses its flag when keeping is disabled or its
                                // file is missing; a DOWNLOADED record gains the flag when the
                                // file is present and keeping is on, and otherwise falls back to
                                // NONE.
                                if (cacheItem.isCached) {
                                    if (!(cachingEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued remote, non-live items are downloaded when queueing is
                                // enabled; any other item left in PLAYING or STREAMING that is not
                                // the current one is marked STOPPED.
                                if (canDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isRemote() && !item.trackType.isLiveStream()) {
                                        activity.audioCacheService.downloadDefault(item.uri);
                                    }
                                }
                                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && (!thisPlaylist || !currentItem)) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item of this playlist takes its state from the service:
                            // STREAMING or PLAYING while playing, PAUSED while paused; a stopped
                            // service leaves it untouched.
                            if (thisPlaylist && currentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // With no service only the cached flag and DOWNLOADED records are reconciled;
                    // items whose records already agree are skipped by continue and do not count
                    // as changed.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.isCached) {
                                    if (cachingEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // The result is the autoboxed changed flag; a cancelled task or a missing list skips
            // the redraw.
            Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Sets the control colours: -1 takes the toolbar theme's text colour, any other value is the
     * accent itself. The inactive colour is the theme's secondary text colour derived from the
     * active one, or the active colour when no toolbar theme is set. With -1 and no toolbar theme,
     * activeColor keeps its old value.
     */
    private void applyToolbarColor(int accentColor) {
        if (accentColor == -1) {
            int toolbarTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeAttrs.getTextColor(ThemeAttrs.getThemedContext(this, toolbarTheme));
            }
        } else {
            activeColor = accentColor;
        }
        // The shuffle and repeat icons get the inactive tint here; updateShuffleIcon and
        // updateRepeatIcon later tint them by mode.
        inactiveColor = activeColor;
        final int toolbarTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.getThemedContext(this, toolbarTheme), activeColor);
        }
        // Play, pause, previous, next, title and both times take the active colour.
        final ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView title = findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }
        final TextView time = findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(activeColor);
        }
        final ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed before onStart, which registers the receivers through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio71939_activity_title);
        // Inflates the music controls into the stub; an inflated id of -1 leaves the inflated root
        // with the id from its own layout.
        final ViewStub hardwareControls = findViewById(R.id.music_controls);
        if (hardwareControls != null) {
            hardwareControls.setLayoutResource(R.layout.music_controls);
            hardwareControls.setInflatedId(-1);
            final View hardwareControlsRoot = hardwareControls.inflate();
            if (hardwareControlsRoot == null) {
                hardwareControls.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout must contain the recycler view, since later code reads its adapter without a
        // null check.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1) {
            themeColor = AppInfo.getThemeColor(this);
        }
        boolean trackInfoPending;
        // Restores the track-info dialog state. A saved trackInfoItem means the fetch was still
        // running, which also counts as track info pending for the load below.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        // AutoPlayTrack names a track to play once the playlist and service are ready; -1 means
        // none.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When no load is running, an expandable playlist is loaded from its saved file, and a
        // fixed one is built directly from the resource arrays and shown at once.
        if (!Audio71939_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio71939_track_types, R.array.Audio71939_track_files);
            if (playlistExpandable) {
                refreshActionNeeded = true;
                // A saved playlist up to one day old is accepted. With track info showing or
                // pending the max age is 0.
                startPlaylistLoad((!showingTrackInfo && !trackInfoPending) ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // The fixed playlist uses the same name, build mode, saved modes and class-name id
                // as the shell built in expandPlaylist, so both paths produce the same playlist
                // identity.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio71939/playlist_8";
                expander = expander.addTracks(this, R.array.Audio71939_track_files, R.array.Audio71939_track_titles, R.array.Audio71939_track_descriptions, R.array.Audio71939_track_types);
                expander.buildMode = Playlist.BuildMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshTrackList();
            }
        } else {
            // A load is already running and its broadcast will arrive later; on a fresh start the
            // flags are worked out again, while a restored state keeps the saved ones.
            if (savedInstanceState == null) {
                refreshActionNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio71939_track_types, R.array.Audio71939_track_files);
            }
            if (Audio71939_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        setVolumeControlStream(3);

        LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, layout);
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // Applies theme colours at once; onToolbarSwatchReady may replace them later.
        applyToolbarColor(-1);
    }

    /**
     * Builds the managed dialogs: 2 is the track-info dialog, 3 the indeterminate progress shown
     * while info loads. Anything else goes to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // OK and cancel both clear showingTrackInfo, so a later recreation
                                // does not show the dialog again.
                                showingTrackInfo = false;
                            }

                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }

                        })
                        .create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the loader and removes the dialog
                        // so it is not restored; once a loader has reported, trackInfoTask is
                        // already null and nothing happens here.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }

                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Runs before each showDialog. For dialog 2 it fills every section, hiding the heading, line
     * and text of any empty one. For dialog 3 it starts the loader that suits the item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, statistics and description share one pattern: a non-empty
                // value shows the heading, line and text, an empty one hides all three.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted, so it runs on a later UI pass after the
                        // description text is set, and restores the saved offset.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {

                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }

                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // Loader choice: a live stream gets OnlineInfoLoader unless its uri equals
            // lastBadHtml, an asset gets AssetInfoLoader with an opened file descriptor, and
            // anything else gets RemoteInfoTask. Each result reaches the activity through the
            // callback objects built with this activity and the item.
            final AudioItem selected = trackInfoItem;
            if (selected != null) {
                if (selected.trackType.isLiveStream()) {
                    if (isNewHtml(selected.uri)) {
                        trackInfoItem = selected;
                        OnlineInfoLoader.Listener streamListener = new TrackDownloadCallback(this, selected);
                        OnlineInfoLoader onlineLoader = new OnlineInfoLoader(streamListener, new TrackInfoErrorNotifier(this));
                        trackInfoTask = onlineLoader;
                        onlineLoader.execute(new String[] { selected.uri });
                        return;
                    }
                    // When the stream's uri is the one to skip, no fetch runs and
                    // TrackInfoRefresher is posted for the item instead.
                    if (handler != null) {
                        handler.post(new TrackInfoRefresher(this, selected));
                    }
                    return;
                }
                trackInfoItem = selected;
                TrackInfoLoader.TagCallback tagListener = new TrackInfoLoadCallback(this, selected);
                if (selected.isAsset()) {
                    AssetInfoLoader assetLoader = new AssetInfoLoader(tagListener, new TrackInfoErrorNotifier(this));
                    trackInfoTask = assetLoader;
                    try {
                        String fileName = selected.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The asset path joins the playlist folder and the uri. Example: folder
                        // "music" and uri "a.mp3" give "music/a.mp3"; a null or empty folder gives
                        // "a.mp3".
                        String path = (folder != null) && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetLoader.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new TrackInfoRefresher(this, selected));
                        }
                        return;
                    }
                }
                RemoteInfoTask remoteTask = new RemoteInfoTask(tagListener, new TrackInfoErrorNotifier(this));
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[] { selected.uri });
                return;
            }
            // No item to load, so the progress dialog is removed in a posted runnable, after this
            // preparation returns.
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean firstRun = false;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced to show as an action with its icon; when sharing is off the
        // item is removed from the menu.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for an expandable playlist, and a progress request made
        // before the menu existed is replayed here.
        if (refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class overload gets the inflater and a firstRun value of false.
        return super.onCreateOptionsMenu(inflater, menu, firstRun);
    }

    /**
     * Checks the radio items that match the current shuffle and repeat modes each time the menu is
     * shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        // The shuffle cases leave handled false, so super also receives those items.
        boolean handled = false;
        String statusText = null;
        switch (item.getItemId()) {
            // The list position is saved before rebuilding, so refreshTrackList can scroll back to
            // it once the expanded list arrives.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.repeat_mode_all: {
                // Repeat items act only with a playlist; without one handled stays false and the
                // item goes to super.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            // Only a toast is shown for this item.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Builds plain-text share content from the service when it is prepared: listening_to
            // around its now-playing text unless that is no_track, plus the uri for a remote item.
            // Otherwise the playlist's current item is described, and an empty result falls back
            // to listening_to with the app name.
            case R.id.share: {
                statusText = "";
                if ((audioService != null) && (audioService.isPrepared())) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                        statusText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (statusText.length() > 0) {
                            statusText += " ";
                        }
                        statusText += currentItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // getCurrentIndex must not be -1, so describeNowPlaying receives the item the
                    // playlist treats as current.
                    statusText = describeNowPlaying(playlist.getCurrentItem());
                }
                if (statusText.length() == 0) {
                    statusText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, statusText);
                startActivity(intent);
                handled = true;
                break;
            }
            // Sends a stop intent when the service is known; the item counts as handled either
            // way.
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info loader and drops the pending item, so no result targets this
     * destroyed activity; the service binding was already released in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Only for an expandable playlist: the manager's stored status decides whether to expand again
     * (EXPANDED) or load the saved file with a one-day age limit (SAVED); any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.onRestart();
            PlaylistStatus status = Audio71939_PlaylistManager.readStatus(this);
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
    public void onStart() {
        super.onStart();
        // Read on every start, so a preference changed while stopped is picked up.
        streamType = PodcastPreferences.getPlayerType(this);
        // Binds with a START action only when neither bound nor waiting for a bind; the UI catches
        // up in onServiceConnected.
        if ((!serviceBound) && (!bindPending)) {
            bindPending = true;
            Intent bindIntent = new Intent("com.mivorio.dev524178.app497720.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.mivorio.dev524178.app497720.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, serviceConnection, BIND_AUTO_CREATE);
        }
        // The cache service binds without an action, and its connection selects the cache files.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }
        // Each of the three receivers is registered only when its field is null, so each is
        // registered once per start and stop cycle.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev524178.app497720.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev524178.app497720.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev524178.app497720.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev524178.app497720.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev524178.app497720.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev524178.app497720.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev524178.app497720.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev524178.app497720.Audio71939.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev524178.app497720.Audio71939.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev524178.app497720.Audio71939.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev524178.app497720.Audio71939.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev524178.app497720.Audio71939.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Runs before the service connects on a fresh start, which leaves the controls in their
        // no-track state until onServiceConnected refreshes them.
        refreshPlaybackUi();
    }

    /**
     * Saving the list position here means refreshTrackList can scroll back to it after recreation.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * A background of -1 leaves the control bar as it is; the accent goes to applyToolbarColor,
     * where -1 falls back to theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int accentColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            final LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(accentColor);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves only while the manager is neither saving nor expanding, so this save does not
        // overlap one of those runs.
        if ((playlistExpandable) && (!Audio71939_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }
        // Background cache work and the cache binding end here; onStart binds again.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        // Unbinding clears both flags so the next onStart binds again; a pending bind is
        // released too.
        if (serviceBound || bindPending) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindPending = false;
        }
        // Receivers are removed so no broadcast reaches this activity while it is stopped.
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
        stopTitleBlink();
        // Cached views are dropped so the next start looks them up again in the current layout.
        titleView = null;
        seekBar = null;
        // Also clears a waiting progress request, so a new menu does not show progress left from
        // before the stop.
        hideRefreshAction();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Keys here must match those onCreate reads, including "LastBad7Html". The scroll offset is
     * taken from the live dialog only while track info is showing; otherwise the last stored value
     * is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio71939_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Ignores every broadcast unless the service holds this playlist, so playback of another list
     * never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isCurrent = isCurrentPlaylistPlaying();
            if (!isCurrent) {
                return;
            }
            if ("com.mivorio.dev524178.app497720.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev524178.app497720.extra.STATE");
                intent.getIntExtra("com.mivorio.dev524178.app497720.extra.PLAYER_TYPE", 0);
                // The state extra must be a PlaybackState name; a missing or unknown name makes
                // valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Paused shows the play button and starts the time blink; Playing refreshes
                    // the whole bar, which also restarts position polling.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    }
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    }
                    // Preparing shows the pause button early and resets the position while the new
                    // track loads.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // Stopped blanks the title unless it already shows no_track.
                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Every state change redraws the list so row state markers follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev524178.app497720.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows no_track. Non-empty text is blanked while the service is
                // stopped and the title is not no_track. Example: the service stopped and the
                // title "Song" gives "".
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev524178.app497720.extra.NOW_PLAYING_TEXT");
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev524178.app497720.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates go to the cached seek bar only; after onStop nulls it, they are
                // dropped until refreshPlaybackUi looks it up again.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev524178.app497720.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.mivorio.dev524178.app497720.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev524178.app497720.broadcast.ERROR".equals(action)) {
                // The error message takes the title slot.
                String errMsg = intent.getStringExtra("com.mivorio.dev524178.app497720.extra.ERROR_MESSAGE");
                if (errMsg != null) {
                    setTrackTitle(errMsg);
                }
            }
        }

    }

    /**
     * Dispatches the control bar buttons. Commands go to the service as intents; previous and next
     * only move the local index when the service holds another playlist.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.pause: {
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                }
                // The service first receives this playlist, then a PLAY intent with its current
                // index, or 0 without a playlist.
                case R.id.play: {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                        playIntent.putExtra("com.mivorio.dev524178.app497720.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev524178.app497720.extra.PLAYER_TYPE", 0);
                        startService(playIntent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                }
                // Previous and next reach the service only when it holds this playlist; otherwise
                // only the local current index moves and the list is redrawn to show it.
                case R.id.prev: {
                    if (isCurrentPlaylistPlaying()) {
                        Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(prevIntent);
                    }
                    else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case R.id.next: {
                    if (isCurrentPlaylistPlaying()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(nextIntent);
                    }
                    else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
                // state.
                case R.id.indicator_shuffle: {
                    Playlist.ShuffleMode mode = getShuffleMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
                // own toast.
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode mode = getRepeatMode();
                    switch (mode) {
                        case OFF: {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK: {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        }
                        case ALL_TRACKS: {
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }

}
