/*
 * Runs a playlist screen. onStart listens for its manager's broadcasts, binds the playback service
 * and asks the manager to load the saved playlist. A NOT_LOADED reply triggers expansion from the
 * resource arrays, while LOADED or EXPANDED puts the playlist in the adapter. Tapping a row hands
 * the playlist to the bound service and starts playback. The info menu entry opens the progress
 * dialog, whose preparation picks a loader by track kind; the subclass's callbacks then fill the
 * trackInfo fields and open the info dialog, or report an error.
 */
package com.mivorio.dev524178.app497720;

import android.app.Dialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * What the playlist screens share whose only parts in the first commit were their manager and
 * their four track-info callbacks: the launcher as parent, the sample playlist that the screen's
 * manager loads, or expands and saves when there is no fresh copy, a tapped row playing through
 * the playback service, and the track info dialog (2) behind its progress dialog (3), which the
 * callbacks fill as the loaders report to them.
 */
public abstract class MivorioPlaylistActivity extends MivorioActivity
        implements PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    /**
     * Start of every extra key sent to the manager; each key adds a name such as FILENAME or
     * FILES_RES_ID.
     */
    private static final String EXTRA = "com.mivorio.dev524178.app497720.PlaylistManager.extra.";
    /**
     * Static, so every playlist screen shares one cache of parent lookups under the flavor
     * "playlist".
     */
    private static final MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    // What dialog 2 shows, as the info callbacks set it.
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Raised by showTrackInfo just before dialog 2 opens and lowered by the dialog's OK button.
     */
    boolean showingTrackInfo;
    /** The live stream whose server has no status page; it is not asked again. */
    volatile String lastBadHtml;

    /**
     * The IntentService that receives LOAD and EXPAND; managerPrefix starts both its action names
     * and the broadcasts it sends back.
     */
    private final Class<? extends IntentService> manager;
    private final String managerPrefix;
    /**
     * Resource ids in the order files, titles, descriptions, types, which is the order
     * expandPlaylist reads them in.
     */
    private final int[] trackArrays;
    /**
     * Built on the main thread, so everything posted to it, dialog work included, runs there.
     */
    private final Handler handler = new Handler();
    /**
     * The item whose info dialog 3 should fetch. It is set from the context menu, read when dialog
     * 3 is prepared, and cleared when a lookup ends or is cancelled.
     */
    private AudioItem pendingItem;
    /**
     * The lookup in flight, kept so that cancelling dialog 3 can cancel it.
     */
    private TrackInfoLoader infoTask;
    /**
     * Inflated once when dialog 2 is created and filled each time it is prepared.
     */
    private View trackInfoView;
    private Playlist playlist;
    private PlaylistAdapter adapter;
    /**
     * Set on connect and cleared on disconnect; taps are ignored while it is null.
     */
    private AudioService audioService;
    private boolean serviceBound;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Any binder other than a ServiceBinder would throw ClassCastException here.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioService = null;
        }
    };

    private final BroadcastReceiver managerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Matching by suffix is enough because the filter built in onStart admits only this
            // manager's prefixed actions.
            if (action.endsWith("broadcast.PLAYLIST_NOT_LOADED")) {
                expandPlaylist();
            } else if (action.endsWith("broadcast.PLAYLIST_LOADED") || action.endsWith("broadcast.PLAYLIST_EXPANDED")) {
                // Both outcomes read the finished playlist back from the manager and replace what
                // the adapter shows.
                playlist = getManagerPlaylist();
                adapter.setPlaylist(playlist);
            }
        }
    };

    /** The screen's manager, the prefix of its actions and broadcasts, and its track arrays. */
    MivorioPlaylistActivity(Class<? extends IntentService> manager, String managerPrefix,
            int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
        this.manager = manager;
        this.managerPrefix = managerPrefix;
        this.trackArrays = new int[] {filesResId, titlesResId, descriptionsResId, typesResId};
    }

    /** The playlist that the screen's manager loaded or expanded. */
    abstract Playlist getManagerPlaylist();

    /** Hands the manager the playlist to expand. */
    abstract void setManagerPlaylist(Playlist playlist);

    /** The screen's callback for a live stream's status page. */
    abstract TrackInfoLoader.Listener createInfoListener(AudioItem item);

    /** The screen's callback for a file's tags. */
    abstract TrackInfoLoader.TagCallback createTagsCallback(AudioItem item);

    /** The screen's callback that shows the item's title and description only. */
    abstract Runnable createNoInfoRunnable(AudioItem item);

    /** The screen's callback for a failed lookup. */
    abstract Runnable createErrorRunnable();

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "playlist");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Playlist";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView recyclerView = findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new PlaylistAdapter(this, this, this, null, R.layout.audio_list_row_audio71937);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Listens for exactly this manager's three broadcasts, each named as the prefix, then
        // "broadcast.", then the name.
        for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"}) {
            filter.addAction(managerPrefix + "broadcast." + broadcast);
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(managerReceiver, filter);
        Intent bindIntent = new Intent("com.mivorio.dev524178.app497720.audio.action.START", null, this, AudioService.class);
        bindIntent.putExtra("com.mivorio.dev524178.app497720.extra.PLAYER_TYPE", 0);
        // The result is kept so that onStop unbinds only after a bind that succeeded.
        serviceBound = bindService(bindIntent, serviceConnection, BIND_AUTO_CREATE);
        // A playlist already shown is kept across stop and start, so the load is sent only while
        // none has arrived.
        if (playlist == null) {
            // A saved copy up to a day old is used; otherwise the arrays are expanded anew.
            startService(new Intent(managerPrefix + "action.LOAD", null, this, manager)
                    .putExtra(EXTRA + "FILENAME", playlistFilename())
                    .putExtra(EXTRA + "MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS));
        }
    }

    @Override
    protected void onStop() {
        // Broadcasts sent while stopped are missed; if no playlist has arrived yet, the next
        // onStart asks for the load again.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(managerReceiver);
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
        super.onStop();
    }

    private String playlistFilename() {
        // One file per screen class; a class named Songs saves to "Songs_playlist.json".
        return getClass().getSimpleName() + "_playlist.json";
    }

    private void expandPlaylist() {
        // The playlist is built and handed to the manager before EXPAND is sent, so the manager
        // has it to fill from the four arrays. With SAVE_AFTER_EXPANDING set, it is then saved
        // under the same file name that LOAD is given.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = getClass().getSimpleName() + "/playlist";
        expander.buildMode = Playlist.BuildMode.AUTOMATIC;
        expander.id = getClass().getName();
        setManagerPlaylist(expander.build());
        startService(new Intent(managerPrefix + "action.EXPAND", null, this, manager)
                .putExtra(EXTRA + "FILES_RES_ID", trackArrays[0])
                .putExtra(EXTRA + "TITLES_RES_ID", trackArrays[1])
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", trackArrays[2])
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", trackArrays[3])
                .putExtra(EXTRA + "FILENAME", playlistFilename())
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    @Override
    public void onTrackClicked(int index) {
        // Taps made before the playlist arrives or the service binds do nothing.
        if (playlist == null || audioService == null) {
            return;
        }
        // The index is set on the playlist before the service gets it, and it also travels in the
        // intent below, together with the player type used for binding.
        playlist.setCurrentIndex(index);
        audioService.setPlaylist(playlist);
        // The service's error count starts again from zero with each tapped track.
        audioService.errorCount = 0;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
        intent.putExtra("com.mivorio.dev524178.app497720.extra.TRACK_INDEX", index);
        intent.putExtra("com.mivorio.dev524178.app497720.extra.PLAYER_TYPE", 0);
        startService(intent);
        // Redraws every row so they reflect the new current index.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu contextMenu, int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            // Group 6 marks the info entry; the item id carries the track index, which
            // onContextItemSelected reads back.
            contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Other groups, and any selection made before the playlist arrives, go to the superclass.
        if (menuItem.getGroupId() != 6 || playlist == null) {
            return super.onContextItemSelected(menuItem);
        }
        pendingItem = playlist.getItem(menuItem.getItemId());
        if (pendingItem != null) {
            // Preparing dialog 3 starts the lookup for pendingItem.
            showDialog(3);
        }
        // Returns true even when the index finds no item, so the selection counts as handled.
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // Kept in a field because onPrepareDialog and refreshTrackInfoView reach into the view
            // after creation.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK only lowers the flag; the button itself closes the dialog.
                            showingTrackInfo = false;
                        }
                    })
                    .create();
        }
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    // Cancelling stops the lookup in flight and forgets both it and the pending
                    // item. removeDialog makes the next showDialog(3) build a fresh progress
                    // dialog instead of reusing this one.
                    if (infoTask != null) {
                        infoTask.cancel(true);
                    }
                    dismissTrackInfoLoading();
                    clearPendingTrackInfo();
                    removeDialog(3);
                }
            });
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is refilled from the fields each time it shows; a null or empty title shows the
        // no-title text instead.
        if (id == 2) {
            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
                    trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            showRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
            showRow(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
            showRow(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
            showRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
            showRow(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
        } else if (id == 3 && pendingItem != null) {
            AudioItem item = pendingItem;
            // A live stream with a uri other than lastBadHtml gets its status page fetched, and
            // any other live stream shows only its title and description. An asset is read from
            // the app's assets, and everything else is looked up by its uri.
            if (item.trackType.isLiveStream()) {
                if (item.uri != null && !item.uri.equals(lastBadHtml)) {
                    OnlineInfoLoader onlineLoader = new OnlineInfoLoader(createInfoListener(item), createErrorRunnable());
                    infoTask = onlineLoader;
                    onlineLoader.execute(item.uri);
                } else {
                    // Posted, so it runs after onPrepareDialog returns and dialog 3 is on screen.
                    handler.post(createNoInfoRunnable(item));
                }
            } else if (item.isAsset()) {
                try {
                    // openFd throws for a missing asset, and also for one stored compressed in the
                    // package.
                    AssetFileDescriptor asset = getAssets().openFd(item.assetPath(playlist.folder));
                    AssetInfoLoader assetLoader = new AssetInfoLoader(createTagsCallback(item), createErrorRunnable());
                    infoTask = assetLoader;
                    assetLoader.execute(asset);
                } catch (IOException e) {
                    // The failure is handled like a loader report: the pending item is cleared and
                    // the error callback is posted.
                    clearPendingTrackInfo();
                    handler.post(createErrorRunnable());
                }
            } else {
                RemoteInfoTask remoteTask = new RemoteInfoTask(createTagsCallback(item), createErrorRunnable());
                infoTask = remoteTask;
                remoteTask.execute(item.uri);
            }
        }
    }

    /** A row's heading, divider and text show only with a value. */
    private void showRow(int headingId, int lineId, int textId, String value) {
        // Null and "" both hide the row; the text is still set, so a hidden row keeps no earlier
        // value.
        int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView text = trackInfoView.findViewById(textId);
        text.setVisibility(visibility);
        text.setText(value);
    }

    /** Shows a live stream's status figures, with what it plays now under its title. */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        // The loader and the pending item are let go at once. The dialog work is posted to the
        // main thread, where dialog 3 goes away before dialog 2 opens.
        dismissTrackInfoLoading();
        clearPendingTrackInfo();
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                String nl = System.getProperty("line.separator");
                // For example, a station titled Jazz playing Track One gives "Jazz", a blank line,
                // then "Track One"; an empty stream title leaves just "Jazz".
                trackInfoTitle = info.getStreamTitle().length() > 0 ? item.title + nl + nl + info.getStreamTitle() : item.title;
                // Artist, album and year are blanked, so showRow hides their rows.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                // An online value other than 0 picks the online text; each figure then follows on
                // its own line.
                trackInfoShoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                        + nl + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                        + nl + getString(R.string.metadata_peak_listeners, info.peakListeners)
                        + nl + getString(R.string.metadata_max_listeners, info.maxListeners)
                        + nl + getString(R.string.metadata_bitrate, info.bitrate);
                trackInfoDescription = item.description;
                refreshTrackInfoView();
                showingTrackInfo = true;
                showDialog(2);
            }
        });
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
        // Before dialog 2 is first created there is no view to scroll.
        if (trackInfoView != null) {
            trackInfoView.findViewById(R.id.scrollview).scrollTo(0, 0);
        }
    }
}
