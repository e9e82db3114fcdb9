/*
 * Drives the tones-and-streams screen end to end through AppHost. Each test opens the screen from
 * the launcher on a fresh host and acts through row context menus, controls and options menu
 * items. It then checks the shared audio and cache services, started activities, dialogs and
 * toasts. The tests treat the six rows as follows: 0 and 1 are bundled tones, 2 is a remote file,
 * 3 is a live stream, and 4 and 5 are podcast episodes. Context menu entries are picked by group
 * number.
 */
package com.mivorio.dev524178.app497720;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio71932Test {

    private AppHost host;
    private ActivityController<Audio71932> controller;
    private Audio71932 screen;

    @Before
    public void open() throws Exception {
        // A new host per test resets the services, the cache registry and the server.
        host = new AppHost();
        controller = host.launch(Audio71932.class, "Tones and Streams");
        screen = controller.get();
    }

    @After
    public void close() {
        // The screen is torn down before the host, while the services it is bound to still exist.
        controller.pause().stop().destroy();
        host.close();
    }

    private RecyclerView list() {
        return AppHost.layOut((RecyclerView) screen.findViewById(R.id.recycler), 800);
    }

    private String text(int id) {
        return AppHost.text(screen, id);
    }

    private void choose(int row, int group) {
        host.choose(screen, row, group);
    }

    private void click(int id) {
        host.click(screen, id);
    }

    private String infoDialogText(int id) throws InterruptedException {
        return AppHost.infoDialogText(id);
    }

    private void closeInfoDialog() {
        AppHost.closeInfoDialog(screen);
    }

    @Test
    public void thePlaylistShowsAndATappedRowPlays() {
        // Opening the screen is enough to start playback.
        assertEquals(6, list().getAdapter().getItemCount());
        assertTrue(host.audio.isPlaying());
        // Row taps do not go through host.click, so run is called by hand to deliver the play
        // start.
        list().findViewHolderForAdapterPosition(1).itemView.performClick();
        host.run();
        assertEquals(1, host.audio.getPlaylist().getCurrentIndex());
        assertEquals("Tone B", text(R.id.track_title));
        // The foreground notification's content intent leads back to this screen and marks that it
        // came from the notification.
        Intent back = shadowOf(shadowOf(host.audio).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Audio71932.class.getName(), back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void theCurrentRowsMenuPausesSeeksStopsAndPlaysAnother() {
        // Group 16 pauses and 18 brings the position from 4000 back to 0; 17 stops, and 14 on
        // another row plays that row.
        choose(0, 16);
        assertTrue(host.audio.isPaused());
        host.audio.seekTo(4000);
        choose(0, 18);
        assertEquals(0, host.audio.getCurrentPosition());
        choose(0, 17);
        assertTrue(host.audio.isStopped());
        choose(1, 14);
        assertTrue(host.audio.isPlaying());
        assertEquals(1, host.audio.getPlaylist().getCurrentIndex());
    }

    @Test
    public void theControlsPauseResumeSkipSeekAndStop() {
        click(R.id.pause);
        assertTrue(host.audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(host.audio.isPlaying());
        click(R.id.next);
        assertEquals(1, host.audio.getPlaylist().getCurrentIndex());
        click(R.id.prev);
        assertEquals(0, host.audio.getPlaylist().getCurrentIndex());
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it; 5000 ms
        // shows as "0:05".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
        host.run();
        assertEquals(5000, host.audio.getCurrentPosition());
        assertEquals("0:05", text(R.id.time_current));
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.run();
        assertTrue(host.audio.isStopped());
    }

    @Test
    public void shuffleAndRepeatComeFromTheMenuAndOutliveARestart() {
        // Shuffle comes from the options menu, and one tap on the repeat indicator gives
        // ONE_TRACK.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
        // The relaunched screen has to read both modes, and the indicator's icon, back from the
        // audio service, which outlives the screen.
        controller.pause().stop().destroy();
        controller = host.launch(Audio71932.class, "Tones and Streams");
        screen = controller.get();
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(
                ((android.widget.ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
    }

    @Test
    public void trackInfoShowsTagsStreamFiguresAndFailures() throws Exception {
        // Group 6 opens the info dialog; for a tone it shows the tags that AppHost gave that tone.
        choose(0, 6);
        assertEquals("Tone A", infoDialogText(R.id.title_text));
        assertEquals("Sample Band", infoDialogText(R.id.artist_text));
        assertEquals("Bundled Tones", infoDialogText(R.id.album_text));
        assertEquals("2026", infoDialogText(R.id.year_text));
        closeInfoDialog();
        // For the live stream, the title and listener lines come from the sample server's status
        // page.
        choose(3, 6);
        assertEquals("Live radio\n\nSample Radio - Evening Show", infoDialogText(R.id.title_text));
        assertTrue(infoDialogText(R.id.shoutcast_text).startsWith("Stream is online\nListeners: 3 (5 unique)"));
        closeInfoDialog();

        // Row 3 is the stream that fails once, and row 2 is the remote file whose read is made to
        // throw.
        host.checkInfoFailures(screen, 3, "Live radio", 2, "http://localhost:18089/audio/remote_track.wav");
    }

    private void allowWritingSettings(boolean allowed) {
        // MODE_ERRORED makes the app see writing system settings as not allowed.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void settingASoundAsksForTheSettingsAndStoragePermissions() {
        allowWritingSettings(false);
        // Group 2 on a tone asks for confirmation; accepting it without the settings right opens
        // the system settings screen for a result.
        choose(1, 2);
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((AlertDialog) confirm).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        allowWritingSettings(true);
        // With settings now allowed, the returned result leads the screen to ask for the storage
        // permission; granting it sets the tone as the notification sound.
        screen.onActivityResult(50, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        host.run();
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION) != null);

        // Group 1 on the live stream is refused with a toast.
        choose(3, 1);
        assertEquals("A live stream cannot be set as ringtone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsWhatPlays() {
        // Group 4 shares a row by title and URL, while the options menu share sends the current
        // track.
        choose(2, 4);
        assertEquals("Listening to Remote track http://localhost:18089/audio/remote_track.wav",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Tone A", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aRemoteTrackIsDownloadedCancelledAndRemovedFromTheCache() throws Exception {
        String remote = "http://localhost:18089/audio/remote_track.wav";
        // Group 12 downloads at once because run delivers the download, while the removal by group
        // 19 finishes only later, hence waitFor.
        choose(2, 12);
        assertTrue(host.cache.isInCache(remote));
        choose(2, 19);
        AppHost.waitFor(() -> !host.cache.isInCache(remote));
        assertFalse(host.cache.isInCache(remote));

        String episode = "http://localhost:18089/podcast/episode1.wav";
        // These calls skip run, so the download and cancel intents stay queued, and the cancel is
        // found among all started services by its action and source extra.
        assertTrue(host.chooseFromContextMenu(screen, list(), 4, 12));
        assertTrue(host.chooseFromContextMenu(screen, list(), 4, 13));
        boolean cancelled = false;
        for (Intent started : shadowOf(host.app).getAllStartedServices()) {
            cancelled |= started.getAction() != null && started.getAction().endsWith("FileDownloader.action.CANCEL")
                    && episode.equals(started.getStringExtra("com.mivorio.dev524178.app497720.extra.FROM_URI"));
        }
        assertTrue(cancelled);
    }

    @Test
    public void downloadAndPlayPlaysTheTrackOnceCached() {
        // Group 11 downloads and then plays, so the track ends up cached and plays from the cache
        // rather than as a stream.
        choose(5, 11);
        assertTrue(host.cache.isInCache("http://localhost:18089/podcast/episode2.wav"));
        assertEquals(5, host.audio.getPlaylist().getCurrentIndex());
        assertTrue(host.audio.isPlaying());
        assertFalse(host.audio.isStreaming());
    }

    @Test
    public void refreshExpandsThePlaylistAgain() {
        // Refresh reloads the playlist, leaving its status SAVED and the same six rows.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.run();
        assertEquals(PlaylistStatus.SAVED, Audio71932_PlaylistManager.readStatus(screen));
        assertEquals(6, list().getAdapter().getItemCount());
    }

    @Test
    public void thePlaylistAndScrollPositionOutliveRecreation() throws Exception {
        // A 150 pixel list shows only a few rows, so the scroll to row 3 has to survive recreation
        // for row 2 or a later one to stay first.
        RecyclerView shortList = AppHost.layOut((RecyclerView) screen.findViewById(R.id.recycler), 150);
        ((LinearLayoutManager) shortList.getLayoutManager()).scrollToPositionWithOffset(3, 0);
        AppHost.layOut(shortList, 150);
        controller.recreate();
        host.run();
        screen = controller.get();
        shortList = AppHost.layOut((RecyclerView) screen.findViewById(R.id.recycler), 150);
        assertEquals(6, shortList.getAdapter().getItemCount());
        assertTrue(((LinearLayoutManager) shortList.getLayoutManager()).findFirstVisibleItemPosition() >= 2);

        // Turned while a tone's tags load: Android prepares the restored progress dialog before
        // the playlist is loaded again.
        PausedExecutorService loaders = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(loaders);
        choose(1, 6);
        controller.recreate();
        screen = controller.get();
        screen.onPrepareDialog(3, new ProgressDialog(screen));
        loaders.runAll();
        host.run();
        assertEquals("Tone B", infoDialogText(R.id.title_text));
    }
}
