/*
 * Runs SetRingtoneService on one intent at a time and records which broadcast it answers with:
 * RINGTONE_SET or ERROR. A local receiver, registered before each test, strips the shared prefix
 * from each action and appends the rest to results, and set returns the newest entry. The success
 * test checks the whole chain: the track's bytes are written to a new media row, the row is marked
 * for the chosen type, and that row becomes the type's default sound. The refusal test covers a
 * live stream, a missing file and unmounted storage.
 */
package com.mivorio.dev524178.app497720;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Actions and extras are named with the service's class name as prefix; the receiver cuts this
     * prefix off, so results hold only "RINGTONE_SET" or "ERROR".
     */
    private static final String PREFIX = "com.mivorio.dev524178.app497720.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> results = new ArrayList<>();

    @Before
    public void listen() {
        // Storage starts mounted in every test; only the last refusal case unmounts it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is never unregistered, but each test gets a new application, so receivers
        // from earlier tests are not reached.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
    }

    private String set(AudioItem item, int type) {
        // create then handleIntent runs the service's work on the test thread, so it is finished
        // when the call returns.
        Robolectric.buildIntentService(SetRingtoneService.class, new Intent(app, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", item).putExtra(PREFIX + "RINGTONE_TYPE", type))
                .create().handleIntent();
        // LocalBroadcastManager delivers on the main looper; idling it runs the receiver before
        // results is read. If no broadcast came, get(-1) throws.
        shadowOf(Looper.getMainLooper()).idle();
        return results.get(results.size() - 1);
    }

    @Test
    public void aTrackBecomesTheChosenTypesDefaultSound() throws Exception {
        File track = new File(app.getFilesDir(), "chime.wav");
        Files.write(track.toPath(), new byte[] {1, 2, 3, 4});
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // The service's insert is expected to come back as row 1 of the external audio table;
        // registering a stream for that URI collects whatever the service writes there.
        shadowOf(app.getContentResolver()).registerOutputStream(
                Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "1"), written);
        assertEquals("RINGTONE_SET", set(new AudioItem(track.getAbsolutePath(), "Chime", null,
                AudioItem.TrackType.AUDIO), RingtoneManager.TYPE_NOTIFICATION));
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "1"), sound);
        // The four bytes of chime.wav arrived whole in the media row, and that row's URI is now
        // the notification default.
        assertArrayEquals(new byte[] {1, 2, 3, 4}, written.toByteArray());
        // The first insert carries the notifications directory as its relative path and
        // IS_NOTIFICATION set to true, matching TYPE_NOTIFICATION.
        ContentValues inserted = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals(Environment.DIRECTORY_NOTIFICATIONS, inserted.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertTrue(inserted.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
    }

    @Test
    public void liveStreamsMissingStorageAndUnreadableTracksAreRefused() {
        // A live stream is refused whatever the type; the missing file is refused once with
        // storage mounted and again after it is removed.
        assertEquals("ERROR", set(new AudioItem("http://localhost:18089/live", "Live", null,
                AudioItem.TrackType.LIVE_STREAM), RingtoneManager.TYPE_RINGTONE));
        assertEquals("ERROR", set(new AudioItem("/no/such/file.wav", "None", null,
                AudioItem.TrackType.AUDIO), RingtoneManager.TYPE_ALARM));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertEquals("ERROR", set(new AudioItem("/no/such/file.wav", "None", null,
                AudioItem.TrackType.AUDIO), RingtoneManager.TYPE_ALARM));
    }
}
