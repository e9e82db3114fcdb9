/*
 * Writes a map registered with AudioCacheService to app storage, one request at a time on the
 * IntentService worker thread. It reports the outcome as a local broadcast whose action is the
 * prefix plus the result word. From API 26 it enters the foreground with a notification on the
 * audio_cache channel before the request is queued. The running CacheTask sits in a volatile
 * field, so onDestroy can cancel a save still in progress.
 */
package com.mivorio.dev524178.app497720;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the cache map that AudioCacheService registered under FILENAME. It is started as a
 * foreground service and shows the saving notification while it works. Answers SAVED, CANCELLED
 * or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST = "com.mivorio.dev524178.app497720.AudioCacheSaver.broadcast.";
    private volatile CacheTask task;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForeground is called here, on the main thread, before the request reaches the
        // worker. This way the notification appears before any saving begins.
        if (Build.VERSION.SDK_INT >= 26) {
            startForeground(R.id.audio_cache_save_notification,
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.audio_notification_saving))
                            .setSmallIcon(R.drawable.ic_save_white_24dp)
                            .setShowWhen(false)
                            .build());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        CacheTask running = task;
        if (running != null) {
            running.cancel();
        }
        // Removes the notification on every shutdown, including after cancellation.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent != null ? intent.getStringExtra("com.mivorio.dev524178.app497720.extra.FILENAME") : null;
        // A null or unregistered name leaves the map null, so the answer is ERROR.
        AudioCacheMap map = AudioCacheService.getCacheMap(name);
        String result = "ERROR";
        if (map != null) {
            task = new CacheTaskState();
            try {
                map.save(this, name, task);
                // save returns normally when cancelled, so the task decides between CANCELLED and
                // SAVED.
                result = task.isCancelled() ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
            task = null;
        }
        // Unlike the loader, this echoes only FILENAME, not all of the request's extras.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.mivorio.dev524178.app497720.extra.FILENAME", name));
    }
}
