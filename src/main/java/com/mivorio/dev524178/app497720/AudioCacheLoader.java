/*
 * Reads one saved cache map from app storage on the IntentService worker thread and registers it
 * with AudioCacheService. It then reports the outcome as a local broadcast whose action is the
 * BROADCAST prefix plus the result word. The running load's CacheTask is kept in a volatile field,
 * so onDestroy, which runs on the main thread, can cancel a load in progress.
 */
package com.mivorio.dev524178.app497720;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a saved cache map named by FILENAME and registers it with AudioCacheService under that
 * name. Answers LOADED, FILE_NOT_FOUND, CANCELLED or ERROR, echoing the request's extras.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST = "com.mivorio.dev524178.app497720.AudioCacheLoader.broadcast.";
    private volatile CacheTask task;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        CacheTask running = task;
        if (running != null) {
            running.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent != null ? intent.getStringExtra("com.mivorio.dev524178.app497720.extra.FILENAME") : null;
        String result;
        if (name == null || name.length() == 0) {
            result = "ERROR";
        } else {
            // A fresh map with the default capacity and no delete listener. It is registered with
            // AudioCacheService only if the load finishes without being cancelled.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            task = new CacheTaskState();
            try {
                map.load(this, name, task);
                // A cancelled load returns normally from load, so the task has to be checked here
                // to tell it apart from success.
                if (task.isCancelled()) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.putCacheMap(name, map);
                    result = "LOADED";
                }
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                result = "ERROR";
            }
            task = null;
        }
        Intent broadcast = new Intent(BROADCAST + result).addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras back lets a receiver match the answer to its request,
        // FILENAME included.
        if (intent != null && intent.getExtras() != null) {
            broadcast.putExtras(intent.getExtras());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
