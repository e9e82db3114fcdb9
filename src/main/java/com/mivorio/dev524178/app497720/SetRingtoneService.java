/*
 * Handles each request on the IntentService worker thread. It reads the track, the asset folder
 * and the sound type from the intent, then copies the track into the public sound folder and
 * registers it in the media store. From API 29 the file is written through the uri the insert
 * returns; below that it is copied to a file path first and the path is inserted. The new entry
 * then becomes the default for the type. The outcome is sent as a local broadcast in the default
 * category.
 */
package com.mivorio.dev524178.app497720;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification or alarm sound (RingtoneManager's types 1, 2 and 4):
 * adds it to the media store in the matching public folder and makes it the default.
 * Broadcasts RINGTONE_SET, or ERROR for a live stream, missing external storage or a failed copy.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.mivorio.dev524178.app497720.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent gives no item, so the request ends in the ERROR broadcast.
        AudioItem item = intent != null ? (AudioItem) intent.getParcelableExtra(PREFIX + "AUDIO_ITEM") : null;
        int type = intent != null ? intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE) : 0;
        boolean done = false;
        if (item != null && !item.trackType.isLiveStream()
                && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            try {
                // setSound returns false when the folder cannot be made or the insert gives no
                // uri; either way ERROR is sent.
                done = setSound(item, intent.getStringExtra(PREFIX + "AUDIO_FOLDER"), type);
            } catch (IOException | RuntimeException e) {
                // A failed read or copy, or a runtime error such as an unparseable uri, is logged
                // and reported as ERROR rather than thrown.
                Log.e("SetRingtoneService", "Could not set " + item.uri, e);
            }
        }
        // Only receivers in this app see the broadcast, since LocalBroadcastManager stays inside
        // the process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(PREFIX + (done ? "RINGTONE_SET" : "ERROR")).addCategory(Intent.CATEGORY_DEFAULT));
    }

    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        // Any type other than alarm or notification uses the ringtones folder.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        // The file name is the last segment of the track's uri path, so an uri ending in a
        // slash-free name like tone.mp3 gives "tone.mp3".
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
        // Exactly one of the three flags is set, matching the requested type.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        if (Build.VERSION.SDK_INT >= 29) {
            // The media store owns the file: it is written through the uri that the insert gives.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        } else {
            File target = new File(Environment.getExternalStoragePublicDirectory(directory), name);
            // The folder is created when missing; if that fails, nothing is copied and the request
            // reports ERROR.
            if (!target.getParentFile().isDirectory() && !target.getParentFile().mkdirs()) {
                return false;
            }
            copy(open(item, folder), new FileOutputStream(target));
            values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
        }
        // A null uri means the media store did not accept the entry.
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= 29) {
            // Written after the insert because, from API 29, the target file only exists through
            // this uri.
            copy(open(item, folder), getContentResolver().openOutputStream(uri));
        }
        // Runs only after the copy succeeded, since a failed copy throws before this line.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }

    private static void copy(InputStream from, OutputStream to) throws IOException {
        // Both streams are closed even when a read or write fails; the exception then reaches
        // onHandleIntent.
        try (InputStream in = from; OutputStream out = to) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
    }

    /**
     * Remote tracks are opened over the network, asset tracks relative to the given folder, and
     * anything else is read as a file path.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isRemote()) {
            return new URL(item.uri).openStream();
        }
        if (item.isAsset()) {
            return getAssets().open(item.assetPath(folder));
        }
        return new FileInputStream(item.uri);
    }
}
