/*
 * Creates one audio service and one cache service and routes every bind the screens make to them.
 * All screens of a test, including a screen recreated within it, therefore share one service
 * state. Tests open a screen through launch and act through click or choose, which end by calling
 * run; they use waitFor for loaders that report from another thread. run feeds the started intents
 * to the two services, or to IntentServices built on the spot. Every host must be closed, since
 * close stops the server and restores the process-wide temp folder property that the constructor
 * changed.
 */
package com.mivorio.dev524178.app497720;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the app under Robolectric: runs the app's two bound services, binds
 * the screens to them and delivers the intents that the app starts services with. The media
 * stack knows every source as a 30 second track, and the bundled tones and the sample server's
 * tracks as tagged files; external storage is mounted. It runs the sample server (stubs/) for the
 * playlists' remote side.
 */
final class AppHost implements AutoCloseable {

    /** The remote side of the sample playlists. */
    final SampleServer server;

    /**
     * Saved so that close can restore the property that the constructor overwrites.
     */
    private final String tmpdir = System.getProperty("java.io.tmpdir");
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio = Robolectric.buildService(AudioService.class).create().get();
    final AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();

    AppHost() throws IOException {
        // A new process: Android points java.io.tmpdir at the app's cache folder, and the cache
        // service's registry of cache maps starts empty.
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        // This static registry lives as long as the JVM, so each known cache file name is mapped
        // to null, which makes it start as a new process would.
        for (String name : new String[] {"audio_cache.dat", "Audio71932_cache.dat", "Audio71937_cache.dat", "Audio71939_cache.dat"}) {
            AudioCacheService.putCacheMap(name, null);
        }
        server = new SampleServer();
        // Every source reports a duration of 30000 ms, so positions such as 4000 or 5000 lie
        // inside the track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        // An asset is read through the package's descriptor, so its offset tells it apart.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Each bundled tone is tagged under the key the descriptor transform gives it, so a file
        // at start offset 1024 is known as asset@1024; its title is the file name without ".wav".
        for (String file : app.getAssets().list("audio")) {
            try (AssetFileDescriptor asset = app.getAssets().openFd("audio/" + file)) {
                tag("asset@" + asset.getStartOffset(), file, "Bundled Tones");
            }
        }
        // Served tracks are tagged under their full URL on port 18089; "/audio/remote_track.wav"
        // gets the title "remote_track".
        for (String track : SampleServer.TRACKS) {
            tag("http://localhost:18089" + track, track.substring(track.lastIndexOf('/') + 1), "Served Tracks");
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Intents with either action map to the audio service's binder, so a screen that binds
        // with either one reaches the same service.
        for (String action : new String[] {"START", "PLAY"}) {
            Intent bind = new Intent("com.mivorio.dev524178.app497720.audio.action." + action, null, app, AudioService.class);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), audio.onBind(bind));
        }
        // The cache service is bound with a bare intent that has no action.
        Intent bindCache = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache, bindCache.getComponent(), cache.onBind(bindCache));
    }

    private static void tag(String source, String file, String album) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, file.replace(".wav", ""));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sample Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
    }

    /** Opens the launcher, taps the screen with the title and starts that screen. */
    <T extends Activity> ActivityController<T> launch(Class<T> screen, String title) {
        // Every entry whose text equals the title is clicked, and the intent taken is the next one
        // the launcher started.
        ActivityController<Activity000> launcher = Robolectric.buildActivity(Activity000.class).setup();
        ListView list = (ListView) ((ViewGroup) launcher.get().findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(null, i, i);
            }
        }
        Intent opened = shadowOf(launcher.get()).getNextStartedActivity();
        ActivityController<T> controller = Robolectric.buildActivity(screen, opened).setup();
        // Delivers the service starts that the new screen made during setup.
        run();
        return controller;
    }

    /** The text that a screen's view shows. */
    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Taps a screen's view and lets what it starts run. */
    void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        run();
    }

    /** Chooses from the row's context menu, as a user would, and lets what it starts run. */
    void choose(Activity screen, int row, int group) {
        // The list is laid out at 800 pixels so that the row's view holder exists; a missing group
        // fails the test instead of passing silently.
        if (!chooseFromContextMenu(screen, layOut((RecyclerView) screen.findViewById(R.id.recycler), 800), row, group)) {
            throw new AssertionError("no entry " + group + " for row " + row);
        }
        run();
    }

    /** A view of the track info dialog, once the loader has reported. */
    static String infoDialogText(int id) throws InterruptedException {
        // The support AlertDialog check skips a progress dialog that is still showing, because a
        // progress dialog is not of that class.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    /** The latest toast, once a failed lookup has closed the progress dialog. */
    static String failureToast() throws InterruptedException {
        // The latest dialog being closed is the sign that the failed lookup has reported.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * A stream whose server gives a page that is not a status page fails once and then shows by
     * its title without being asked again; an unreadable file's lookup fails.
     */
    void checkInfoFailures(Activity screen, int streamRow, String streamTitle, int fileRow, String fileUri)
            throws InterruptedException {
        // The server now gives a reply that is not a status page. The assertions show three
        // things: the first lookup fails, the second shows the stream by its title, and the server
        // counts one request for both.
        server.statusPage = "ICY 200 OK";
        int asked = server.statusRequests;
        choose(screen, streamRow, 6);
        assertEquals("Unable to get the track info", failureToast());
        choose(screen, streamRow, 6);
        assertEquals(streamTitle, infoDialogText(R.id.title_text));
        assertEquals(asked + 1, server.statusRequests);
        closeInfoDialog(screen);

        ShadowToast.reset();
        // The file's data source now throws when it is read, so its tag lookup fails.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(fileUri), new IllegalArgumentException("unreadable"));
        choose(screen, fileRow, 6);
        assertEquals("Unable to get the track info", failureToast());
    }

    /** Robolectric prepares a managed dialog only when it creates it, so a shown one is dropped. */
    static void closeInfoDialog(Activity screen) {
        // Dialog 2 is removed rather than dismissed, so the next show builds and prepares a new
        // dialog.
        screen.removeDialog(2);
    }

    /** Waits for background work, such as the info loaders, to report on the main thread. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Runs at most 250 rounds of 20 ms, about five seconds; it returns even when done is still
        // false, and the caller's assertion then fails.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lays the list out so that its rows exist. */
    static RecyclerView layOut(RecyclerView list, int height) {
        // The list is sized exactly 320 pixels wide by the given height, so it creates view
        // holders only for the rows that fit.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, height);
        return list;
    }

    /** The row's context menu, as a long press builds it. */
    static ContextMenu contextMenu(RecyclerView list, int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(list.getContext());
        // createContextMenu fills the menu as a long press would, through the context-menu hooks
        // of the row and its parents.
        layOut(list, 800).findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        return menu;
    }

    /** Chooses the entry of the action group from the row's context menu; false when it is absent. */
    boolean chooseFromContextMenu(Activity screen, RecyclerView list, int row, int group) {
        ContextMenu menu = contextMenu(list, row);
        for (int i = 0; i < menu.size(); i++) {
            // Only the first item with the group id is chosen.
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
                return true;
            }
        }
        return false;
    }

    @Override
    public void close() {
        // The server stops first, then the services; the temp folder property goes back to the
        // value it had before this host.
        server.close();
        cache.onDestroy();
        audio.onDestroy();
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    /** Delivers the started intents, and those they start, until none is left. */
    void run() {
        // Idling first runs posted main-thread work, which may itself start services.
        shadowOf(Looper.getMainLooper()).idle();
        // Starts made while an intent is handled join the queue, so the loop ends only when none
        // is left.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            ComponentName component = started.getComponent();
            // Robolectric lists the screens' binds among the starts: START and a bare intent bind.
            if (started.getAction() == null ? component.getClassName().equals(AudioCacheService.class.getName())
                    : started.getAction().endsWith("audio.action.START")) {
                continue;
            }
            if (component.getClassName().equals(AudioService.class.getName())) {
                // Every delivery uses flags 0 and start id 1.
                audio.onStartCommand(started, 0, 1);
            } else if (component.getClassName().equals(AudioCacheService.class.getName())) {
                cache.onStartCommand(started, 0, 1);
            } else {
                try {
                    Class<?> type = Class.forName(component.getClassName());
                    // Work runs to its end here before the next start, so a cancel finds nothing running.
                    if (IntentService.class.isAssignableFrom(type) && !String.valueOf(started.getAction()).endsWith("action.CANCEL")) {
                        // handleIntent runs the service's work on this thread until it ends.
                        Robolectric.buildIntentService(type.asSubclass(IntentService.class), started).create().handleIntent();
                    }
                } catch (ClassNotFoundException e) {
                    // A component whose class is not on the class path fails the test.
                    throw new AssertionError(e);
                }
            }
            // Idling after each delivery lets results that the service posted reach the screens
            // before the next intent.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
