/*
 * Keeps one current AudioCacheMap of audio items keyed by source URI and drives separate loader,
 * saver, file-downloader and updater services by intent, learning their outcomes through four
 * local-broadcast receivers registered in onCreate. Requests arrive either as onStartCommand
 * actions or as AudioCacheApi calls on the bound instance, and every item change is reported to
 * the rest of the app as a local broadcast. A static registry keyed by cache name holds maps:
 * startSaver registers a map before sending only its name to the saver, and the loader receiver
 * looks up the map named in a LOADED broadcast. While downloads run, activeDownloads and
 * pendingDownloads keep the service in the foreground; when the count returns to zero, the cache
 * is saved if lastChangeTime is newer than lastSaveTime. loadingName and savingName block a second
 * load or save of the same name until its result broadcast clears them.
 */
package com.mivorio.dev524178.app497720;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Static registry of maps by cache name, created lazily by putCacheMap. Because it is static
     * it is shared by every instance of this class, and a cache name is the only handle the saver
     * and loader intents carry.
     */
    private static Map<String,AudioCacheMap> caches = null;
    /**
     * Name handed to the loader that has not reported back yet. startLoader ignores a repeat
     * request for it. The loader receiver resets it to "" on LOADED for the current cache and on
     * CANCELLED, FILE_NOT_FOUND or ERROR for this name.
     */
    private String loadingName;
    /**
     * Name handed to the saver that has not reported back yet. startSaver drops a second request
     * for it, and each SAVED, CANCELLED or ERROR result for this name resets it to "".
     */
    private String savingName;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Receives each status change after the STATUS_CHANGE broadcast has been sent; while it is
     * null, only the broadcast goes out.
     */
    private AudioCacheApi.StatusListener clientListener;
    /**
     * The map every API call and downloader result works on. It is null only after onDestroy, when
     * the accessors fall back to neutral values.
     */
    private AudioCacheMap currentMap;
    private String currentCacheName  = "";
    /**
     * Name to load once the running save has finished; the saver receiver starts its loader and
     * clears it. startLoader and the LOADED handler also clear it once that name is being loaded
     * or has loaded.
     */
    private String nextCacheName  = "";
    LocalBroadcastManager broadcastManager;
    /**
     * Downloads started under the foreground notification and not yet finished.
     * showForegroundNotification raises it, and each result handler lowers it and clamps it at
     * zero before leaving the foreground.
     */
    private int activeDownloads;
    /**
     * Keys with a download in flight. It is set back to null whenever it empties, so
     * isPendingDownload checks for null before calling contains.
     */
    private Set<String> pendingDownloads;
    /**
     * Both times are System.currentTimeMillis values. hasChangedSinceSave is true when the last
     * change is newer, for example a change at 5000 after a save at 4000.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Gives the same value to every fresh map this service constructs.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Attached to each map the service makes current. It turns a map's own delete result into a
     * DELETED broadcast, or into an ERROR broadcast whose message names the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String key, String path, boolean result) {
            if (result) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Attached to the current map. Each state change stamps lastChangeTime, so the next
     * saveIfChanged writes the cache, and is broadcast as STATUS_CHANGE.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, state);
            if (clientListener != null) {
                clientListener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * Creates a placeholder map before onCreate runs. It has no statusListener until onCreate sets
     * one, and switchCache may replace it.
     */
    public AudioCacheService() {
        currentMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
    }

    /**
     * The count is raised before startForeground, and each call is balanced by one decrement in a
     * downloader or updater result handler. The shared notification id means that repeated calls
     * replace one notification instead of adding more.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * An empty or null name is ignored, and a null map removes the entry. ConcurrentHashMap
     * rejects null keys and values, so these checks keep put and remove from ever receiving one.
     */
    public static void putCacheMap(String name, AudioCacheMap map) {
        if (name == null || name.length() == 0) {
            return;
        }
        if (caches == null) {
            caches = new ConcurrentHashMap<>();
        }
        if (caches == null) {
            return;
        }
        if (map != null) {
            caches.put(name, map);
        } else {
            caches.remove(name);
        }
    }

    /**
     * Returns null for an empty name or before anything has been registered, so callers must
     * handle null.
     */
    public static AudioCacheMap getCacheMap(String name) {
        if (name == null || name.length() == 0) {
            return null;
        }
        if (caches == null) {
            return null;
        }
        return caches.get(name);
    }

    /**
     * Persists a "notfound_<name>" flag in this service's private preferences so that startMerge
     * skips that name from then on, including after a restart. apply() writes to disk
     * asynchronously.
     */
    private static void markNotFound(Context context, String name) {
        if (name == null || name.length() == 0) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putBoolean("notfound_" + name, true);
        editor.apply();
    }

    /**
     * Makes the named cache current. If the registry has no map under that name, a fresh empty map
     * is registered and a load is started. When LOADED arrives, this runs again with merge true.
     * If the map found under the name is then a different instance from currentMap, the items
     * gathered meanwhile in currentMap are merged into it before it becomes current.
     */
    private void switchCache(String name, boolean merge) {
        AudioCacheMap map = getCacheMap(name);
        if (map == null) {
            currentMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            currentMap.statusListener = statusListener;
            putCacheMap(name, currentMap);
            startLoader(name);
        } else {
            // A map taken from the registry is given this service's listeners so that its changes
            // are broadcast and its delete results are reported.
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;
            if (merge) {
                if ((currentMap != null) && (map != currentMap)) {
                    map.merge(currentMap);
                }
            }
            currentMap = map;
        }
        // Recorded in both branches, so the name is current even while its load is still running.
        currentCacheName = name;
    }

    /**
     * An empty name is never treated as not found. Otherwise the result is the flag that
     * markNotFound stored, defaulting to false.
     */
    private static boolean isNotFound(Context context, String name) {
        if (name == null || name.length() == 0) {
            return false;
        }
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null) {
            return false;
        }
        return prefs.getBoolean("notfound_" + name, false);
    }

    /**
     * Saves the current cache only when something has changed since the last confirmed save. Used
     * when downloads drain to zero and on destroy.
     */
    private void saveIfChanged() {
        if (!hasChangedSinceSave()) {
            return;
        }
        startSaver(currentCacheName, currentMap);
    }

    /**
     * Does nothing for an empty name, a null map, or a name whose save is still running. The map
     * is registered under the name before the saver starts, because only the name travels in the
     * intent. ContextCompat.startForegroundService uses startForegroundService on Android 8.0 and
     * later, where the started service must call startForeground promptly.
     */
    private void startSaver(String name, AudioCacheMap map) {
        if (name == null || name.length() == 0 || map == null || name.equals(savingName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        putCacheMap(name, map);
        intent.putExtra("com.mivorio.dev524178.app497720.extra.FILENAME", name);
        // Set before the start so that any request made while this save runs is dropped by the
        // check above.
        savingName = name;
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Sends the state as its enum constant name, so receivers can recover it with
     * CacheState.valueOf.
     */
    private void broadcastStatusChange(String key, CacheItem.CacheState status) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev524178.app497720.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev524178.app497720.extra.STATUS", status.name());
        broadcast.putExtra("com.mivorio.dev524178.app497720.extra.FILE", key);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent instead of starting a download when the item's file already exists on disk.
     */
    private void broadcastAlreadyInCache(String key, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev524178.app497720.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev524178.app497720.extra.FROM_URI", key);
        broadcast.putExtra("com.mivorio.dev524178.app497720.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Registers the current map again under its name before saving, so the saver finds this exact
     * instance.
     */
    private void saveCurrent() {
        putCacheMap(currentCacheName, currentMap);
        saveFile(currentCacheName);
    }

    private boolean hasChangedSinceSave() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Built once and reused, on the "audio_cache" channel created in onCreate. Because the builder
     * is shared, values set by an earlier call stay until overwritten. download resets the text to
     * "" but leaves any progress bar set by a PROGRESS broadcast.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
                    ;
        }
        return notificationBuilder;
    }

    /**
     * Keeps the text after the last '/'. A backslash is searched for only when there is no '/'.
     * Examples: "/a/b/c.mp3" gives "c.mp3", "x\\y.ogg" gives "y.ogg", "song" stays "song", and
     * null gives "".
     */
    static String getFileName(String path) {
        if (path == null) {
            return "";
        }
        int pos = path.lastIndexOf('/');
        if (pos < 0) {
            pos = path.lastIndexOf('\\');
        }
        if (pos >= 0) {
            path = path.substring(pos + 1);
        }
        return path;
    }

    /**
     * Saves currentMap under the given name, which may differ from currentCacheName.
     */
    private void saveFile(String name) {
        startSaver(name, currentMap);
    }

    /**
     * Creates the set on first use because it is nulled whenever it empties.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Starts the loader for a name unless that name is already loading. The result arrives at
     * AudioCacheLoaderReceiver, which makes the map current only if the name is still
     * currentCacheName.
     */
    final void startLoader(String name) {
        if (name == null || name.length() == 0) {
            return;
        }
        if (name.equals(loadingName)) { // already loading
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev524178.app497720.extra.FILENAME", name);
        loadingName = name;
        // Uses a plain startService, unlike the saver and updater, which are started as foreground
        // services.
        startService(intent);
        // A name queued for loading after a save no longer needs queuing once its load has begun.
        if (name.equals(nextCacheName)) {
            nextCacheName = "";
        }
    }

    final void broadcastLoaded(String name) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev524178.app497720.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev524178.app497720.extra.FILENAME", name);
        broadcastManager.sendBroadcast(broadcast);
    }
    final void broadcastCancelled(String name) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev524178.app497720.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev524178.app497720.extra.FILENAME", name);
        broadcastManager.sendBroadcast(broadcast);
    }
    final void broadcastDownloaded(String key, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev524178.app497720.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev524178.app497720.extra.FROM_URI", key);
        broadcast.putExtra("com.mivorio.dev524178.app497720.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcast);
    }
    final void broadcastDeleted(String key, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev524178.app497720.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev524178.app497720.extra.FROM_URI", key);
        broadcast.putExtra("com.mivorio.dev524178.app497720.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcast);
    }
    /**
     * Carries an empty FILE extra, so receivers that read the key get "" rather than null.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev524178.app497720.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev524178.app497720.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcast);
    }
    /**
     * The same ERROR action as broadcastError, with a key and a readable message added.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev524178.app497720.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev524178.app497720.extra.ERROR_MESSAGE", message);
        broadcast.putExtra("com.mivorio.dev524178.app497720.extra.FILE", key);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * A null key is never pending. A key stays pending from download start until its DOWNLOADED,
     * CANCELLED or ERROR result, or the updater's result.
     */
    final boolean isPendingDownload(String key) {
        return ((pendingDownloads != null) && (key != null) && (pendingDownloads.contains(key)));
    }

    /**
     * Dispatches on the intent action and returns START_NOT_STICKY, so the system does not restart
     * the service with a null intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.mivorio.dev524178.app497720.AudioCache.action.START")) {
            
        } else if (action.equals("com.mivorio.dev524178.app497720.AudioCache.action.SAVE_CACHE")) {
            // With no FILENAME extra, the current cache name is used. If that is empty as well,
            // saveFile reaches startSaver, which ignores the empty name.
            String name = intent.getStringExtra("com.mivorio.dev524178.app497720.extra.FILENAME");
            if ((name == null || name.length() == 0)
                    && (currentCacheName != null)
                    && (currentCacheName.length() > 0)) {
                name = currentCacheName;
            }
            // A save always runs unless ONLY_IF_CHANGED is set, in which case it runs only when
            // lastChangeTime is newer than lastSaveTime.
            boolean needsSave = true;
            if (intent.getBooleanExtra("com.mivorio.dev524178.app497720.extra.ONLY_IF_CHANGED", false)) {
                if (hasChangedSinceSave()) {
                    needsSave = true;
                } else {
                    needsSave = false;
                }       
            }
            if (needsSave) {
                saveFile(name);
            }

        } else if (action.equals("com.mivorio.dev524178.app497720.AudioCache.action.LOAD_CACHE")) {
            // With no FILENAME extra, the current cache is reloaded. startLoader ignores an empty
            // name or a name that is already loading.
            String name = intent.getStringExtra("com.mivorio.dev524178.app497720.extra.FILENAME");
            if ((name == null || name.length() == 0)
                    && (currentCacheName != null)
                    && (currentCacheName.length() > 0)) {
                name = currentCacheName;
            }
            startLoader(name);

        } else if (action.equals("com.mivorio.dev524178.app497720.AudioCache.action.SET_ITEM")) {
            
        } else if (action.equals("com.mivorio.dev524178.app497720.AudioCache.action.DOWNLOAD")) {
            // The extras map one-to-one onto the download arguments. A missing AUTOPLAY_INTENT
            // gives null, which download then leaves out of the downloader intent.
            String key = intent.getStringExtra("com.mivorio.dev524178.app497720.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev524178.app497720.extra.OVERWRITE", false);            
            boolean playWhenReady = intent.getBooleanExtra("com.mivorio.dev524178.app497720.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev524178.app497720.extra.AUTOPLAY_INTENT");
            download(key, overwrite, playWhenReady, autoplayIntent);

        } else if (action.equals("com.mivorio.dev524178.app497720.AudioCache.action.DELETE")) {
            // The result of deleteItem is dropped here. Success or failure reaches listeners only
            // through the DELETED or ERROR broadcasts.
            String key = intent.getStringExtra("com.mivorio.dev524178.app497720.extra.FROM_URI");
            deleteItem(key);
        }
        return START_NOT_STICKY;
    }

    // -------------- interface implementation ----------------------
    public final void startMerge(String mergeCacheName) {
        // Asks the loader to read another cache file for merging into the current one. Names that
        // were flagged not found and the current cache itself are skipped. The name must be
        // non-null, since length() is called on it. The outcome is handled by the MERGE_AND_DELETE
        // branches of the loader receiver.
        if (mergeCacheName.length() <= 0) {
            return;
        }
        if (isNotFound(this, mergeCacheName)) {
            return;
        }
        if (mergeCacheName.equals(currentCacheName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev524178.app497720.extra.FILENAME", mergeCacheName);
        intent.putExtra("com.mivorio.dev524178.app497720.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }

    /**
     * With an empty current name, the existing map's items are carried into the named cache
     * through a merge. Switching from "a" to "b" first saves "a" and then switches without
     * merging. The same name does nothing. Without a map, it switches without merging. The name
     * must be non-null.
     */
    public final void setCurrentCache(String name) {
        if (name.length() <= 0) {
            return;
        }
        if (currentMap != null) {
            if (name.equals(currentCacheName)) {
                return;
            }
            if (currentCacheName != null && currentCacheName.length() > 0) {
                saveCurrent();
            } else {
                switchCache(name, true);
                return;
            }
        }
        switchCache(name, false);
    }

    /**
     * This accessor and those below delegate to currentMap and return a neutral value when it is
     * null: an empty item, false, or "".
     */
    public final CacheItem getItem(String key) {
        if (currentMap != null) {
            return currentMap.getItem(key);
        }        
        return CacheItem.empty();
    }

    public final boolean hasItem(String key) {
        if (currentMap != null) {
            return currentMap.hasItem(key);
        }        
        return false;
    }

    public final boolean isInCache(String key) {
        if (currentMap != null) {
            return currentMap.isInCache(key);
        }        
        return false;
    }
    
    public final void setItemState(String key, CacheItem.CacheState state) {
        if (currentMap != null) {
            currentMap.setState(key, state);
        }
    }

    public final void setItemFlag(String key, boolean flag) {
        if (currentMap != null) {
            currentMap.setDownloaded(key, flag);
        }
    }

    public final void setItemSize(String key, int size) {
        if (currentMap != null) {
            currentMap.setSize(key, size);
        }
    }

    public final void setItemSizeAndState(String key, int size, CacheItem.CacheState state) {
        if (currentMap != null) {
            currentMap.setSizeAndState(key, size, state);
        }
    }

    public final String getFilePath(String key) {
        if (currentMap != null) {
            return currentMap.getFilePath(key);
        }
        return "";
    }

    public final String getCacheDirectory() {
        if (currentMap != null) {
            return currentMap.getCacheDirectory();
        }
        return "";
    }

    public final String getItemName(String key) {
        if (currentMap != null) {
            return currentMap.getItemName(key);
        }
        return "";
    }

    /**
     * Downloads without overwriting, without autoplay and without a play intent.
     */
    public final boolean downloadDefault(String key) {
        return download(key, false, false, null);
    }
    /**
     * Returns true when the key is already pending, when a download was started, or when the file
     * already exists. Returns false for a null map, an empty key, or caching switched off. An item
     * not yet cached, or one being overwritten, is fetched at once. A cached item whose file has
     * disappeared is fetched again.
     */
    public final boolean download(String key, boolean overwrite, boolean playWhenReady, PendingIntent playIntent) {
        if (isPendingDownload(key)) {
            return true;
        }

        // Built before any check so that both start paths can hand the same notification to
        // startForeground.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // Each download started below raises activeDownloads by one, and its result lowers it.
        // startForeground with the same id replaces the one notification rather than adding
        // another.

        if (currentMap != null) {
            if (key != null && key.length() > 0) {
                // With overwrite false, an item the map already reports as cached moves on to the
                // file-existence check below.
                if (overwrite || !currentMap.isInCache(key)) {
                    if (CacheSettings.isCacheEnabled()) {
                        // QUEUED is set first so the status listener broadcasts the change and
                        // stamps lastChangeTime before the downloader starts.
                        currentMap.setState(key, CacheItem.CacheState.QUEUED);
                        (new File(currentMap.getCacheDirectory())).mkdirs();
                        // The new path is stored in the map first and then read back for TO_PATH,
                        // so the intent carries exactly what the map records.
                        String path = currentMap.createFilePath(key);
                        currentMap.setFilePath(key, path);
                        Intent intent = new Intent(this, FileDownloader.class);
                        intent.putExtra("com.mivorio.dev524178.app497720.extra.FROM_URI", key);
                        intent.putExtra("com.mivorio.dev524178.app497720.extra.TO_PATH", currentMap.getFilePath(key));
                        // The downloader is asked for audio, and text/html is listed as
                        // unacceptable, so an HTML page returned in place of audio is not accepted
                        // as the file.
                        intent.putExtra("com.mivorio.dev524178.app497720.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra("com.mivorio.dev524178.app497720.extra.AUTOPLAY", playWhenReady);
                        intent.putExtra("com.mivorio.dev524178.app497720.extra.AUDIO_CACHE_FILENAME", currentCacheName);
                        // The start time goes with the request. cancelDownload sends its own
                        // timestamp the same way.
                        intent.putExtra("com.mivorio.dev524178.app497720.extra.TIMESTAMP", System.currentTimeMillis());
                        if (playIntent != null) {
                            intent.putExtra("com.mivorio.dev524178.app497720.extra.AUTOPLAY_INTENT", playIntent);
                        }
                        intent.putExtra("com.mivorio.dev524178.app497720.extra.OVERWRITE", false);
                        ArrayList<String> rejectedMimeTypes = new ArrayList<>();
                        rejectedMimeTypes.add("text/html");
                        intent.putStringArrayListExtra("com.mivorio.dev524178.app497720.extra.UNACCEPTABLE_MIME_TYPES", rejectedMimeTypes);
                        // The count is raised before the downloader starts, and the key is marked
                        // pending afterwards. A second call for the same key then returns early
                        // instead of starting another download.
                        showForegroundNotification(notification);
                        startService(intent);
                        addPendingDownload(key);
                        return true;
                    }
                    return false;
                }
                // The map reports the item as cached, so whether its file is still on disk decides
                // between reporting it ready and fetching it again.
                File file = new File(currentMap.getFilePath(key));
                if (file.exists()) {
                    currentMap.setState(key, CacheItem.CacheState.READY);
                    // Callers learn of the existing file through ALREADY_IN_CACHE rather than
                    // DOWNLOADED.
                    broadcastAlreadyInCache(key, currentMap.getFilePath(key));
                    return true;
                }
                // fall through to download if file is gone, but not if download disabled
                if (CacheSettings.isCacheEnabled()) {
                    currentMap.setState(key, CacheItem.CacheState.QUEUED);
                    (new File(currentMap.getCacheDirectory())).mkdirs();
                    String path = currentMap.createFilePath(key);
                    currentMap.setFilePath(key, path);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.mivorio.dev524178.app497720.extra.FROM_URI", key);
                    intent.putExtra("com.mivorio.dev524178.app497720.extra.TO_PATH", currentMap.getFilePath(key));
                    intent.putExtra("com.mivorio.dev524178.app497720.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.mivorio.dev524178.app497720.extra.AUTOPLAY", playWhenReady);
                    intent.putExtra("com.mivorio.dev524178.app497720.extra.AUDIO_CACHE_FILENAME", currentCacheName);
                    intent.putExtra("com.mivorio.dev524178.app497720.extra.TIMESTAMP", System.currentTimeMillis());
                    if (playIntent != null) {
                        intent.putExtra("com.mivorio.dev524178.app497720.extra.AUTOPLAY_INTENT", playIntent);
                    }
                    intent.putExtra("com.mivorio.dev524178.app497720.extra.OVERWRITE", false);
                    ArrayList<String> rejectedMimeTypes = new ArrayList<>();
                    rejectedMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.mivorio.dev524178.app497720.extra.UNACCEPTABLE_MIME_TYPES", rejectedMimeTypes);
                    showForegroundNotification(notification);
                    startService(intent);
                    addPendingDownload(key);
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Returns false for a null map, an empty key, caching switched off, or an item that is not
     * cached. It returns true once deletion has been started, or when the file is already gone.
     * The real delete result arrives later through the callback. An empty stored path returns true
     * without any state change.
     */
    public final boolean deleteItem(final String key) {
        if (currentMap == null) {
            return false;
        }
        if (key == null || key.length() <= 0) {
            return false;
        }
        if (!CacheSettings.isCacheEnabled()) {
            return false;
        }
        if (!currentMap.isInCache(key)) {
            return false;
        }
        final String path = currentMap.getFilePath(key);
        if (path != null && path.length() > 0) {
            final File file = new File(path);
            if (file.exists()) {
                // The file is deleted by FileDeleteTask, and onComplete receives the outcome.
                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public final void onComplete(boolean result) {
                        if (result) {
                            // The downloaded flag is cleared before the state is set to READY, so
                            // the STATUS_CHANGE broadcast for READY already sees the item as not
                            // downloaded.
                            currentMap.setDownloaded(key, false);
                            currentMap.setState(key, CacheItem.CacheState.READY);
                            broadcastDeleted(key, path);
                        } else {
                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                });
                deleteTask.execute(path);
            } else {
                // The file is already missing, so the item is reset at once and no DELETED
                // broadcast is sent.
                currentMap.setDownloaded(key, false);
                currentMap.setState(key, CacheItem.CacheState.READY);
            }
        }
        return true;
    }


    /**
     * Sends a CANCEL only while the item is QUEUED or DOWNLOADING. The request carries the key, a
     * timestamp and the current cache name, and the outcome returns as a downloader CANCELLED
     * broadcast.
     */
    public final void cancelDownload(String key) {
        if (currentMap == null) {
            return;
        }
        if (key == null || key.length() <= 0) {
            return;
        }
        CacheItem.CacheState state = currentMap.getState(key);
        if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
            Intent intent = new Intent("com.mivorio.dev524178.app497720.FileDownloader.action.CANCEL",
                    null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.mivorio.dev524178.app497720.extra.FROM_URI", key);
            intent.putExtra("com.mivorio.dev524178.app497720.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.mivorio.dev524178.app497720.extra.AUDIO_CACHE_FILENAME", currentCacheName);
            startService(intent);
        }
    }

    // -------------------- service stuff ----------------------------------
    
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Handles every FileDownloader broadcast. Each action needs a non-empty key that belongs
         * either to the current cache by name or to an item already in currentMap.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String name = intent.getStringExtra("com.mivorio.dev524178.app497720.extra.AUDIO_CACHE_FILENAME");
            // True when the broadcast names the current cache. Otherwise the key must already
            // exist in currentMap for its state to be updated.
            boolean cached = ((name != null) && name.equals(currentCacheName));

            if ("com.mivorio.dev524178.app497720.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev524178.app497720.extra.FROM_URI");
                // The key is re-added to pendingDownloads, which also marks downloads that this
                // instance did not start.
                if (key != null && key.length() > 0 && (cached || currentMap.hasItem(key))) {
                    String path = intent.getStringExtra("com.mivorio.dev524178.app497720.extra.TO_PATH");
                    currentMap.setState(key, CacheItem.CacheState.DOWNLOADING);
                    addPendingDownload(key);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev524178.app497720.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev524178.app497720.extra.FROM_URI", key);
                    broadcast.putExtra("com.mivorio.dev524178.app497720.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }

            // Marks the item downloaded and autoplays it if that was requested. It also clears the
            // pending mark and lowers the active count when the download counted as this cache's.
            if ("com.mivorio.dev524178.app497720.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev524178.app497720.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    boolean needsDecrement = false;
                    if (cached || currentMap.hasItem(key)) {
                        String path = intent.getStringExtra("com.mivorio.dev524178.app497720.extra.TO_PATH");
                        // The flag is set before the DOWNLOADED state, so the state broadcast sees
                        // a consistent item.
                        currentMap.setDownloaded(key, true);
                        currentMap.setState(key, CacheItem.CacheState.DOWNLOADED);
                        boolean playWhenReady = intent.getBooleanExtra("com.mivorio.dev524178.app497720.extra.AUTOPLAY", false);
                        // A PendingIntent that has been cancelled throws CanceledException on
                        // send. The exception is swallowed, so a stale play intent does not stop
                        // the rest of the completion work.
                        if (playWhenReady) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev524178.app497720.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException ce) {
                                }
                            }
                        }
                        // Only downloads for the current cache or keys still pending are counted,
                        // so a result for another cache does not lower the count.
                        if (cached || (isPendingDownload(key))) {
                            needsDecrement = true;
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        if (needsDecrement) {
                            activeDownloads--;
                            // Once the last download finishes, the count is clamped at zero,
                            // pending changes are saved, and the foreground notification is
                            // removed.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // For a download that belongs to another cache, the updater is given the
                    // original extras plus the cache name, key and path. Its SAVED, CANCELLED or
                    // ERROR broadcast is handled by AudioCacheUpdaterReceiver. When the key is
                    // also in currentMap, both this branch and the one above run.
                    if (!cached) {
                        String path = intent.getStringExtra("com.mivorio.dev524178.app497720.extra.TO_PATH");
                        if (name != null && name.length() > 0
                                && key != null && key.length() > 0
                                && path != null && path.length() > 0) {
                            Intent updateIntent = new Intent("com.mivorio.dev524178.app497720.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.mivorio.dev524178.app497720.extra.AUDIO_CACHE_FILENAME", name);
                            updateIntent.putExtra("com.mivorio.dev524178.app497720.extra.KEY", key);
                            updateIntent.putExtra("com.mivorio.dev524178.app497720.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
                return;
            }
        
            // Updates the shared notification with the file name and a progress bar. The (int)
            // casts keep byte counts exact only up to Integer.MAX_VALUE. A missing TOTAL_BYTES
            // gives 0.
            if ("com.mivorio.dev524178.app497720.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev524178.app497720.extra.FROM_URI");
                if (key != null && key.length() > 0 && (cached || (currentMap.hasItem(key)))) {
                    long progress = intent.getLongExtra("com.mivorio.dev524178.app497720.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("com.mivorio.dev524178.app497720.extra.TOTAL_BYTES", 0L);
                    String path = intent.getStringExtra("com.mivorio.dev524178.app497720.extra.TO_PATH");
                    String pathOnly = "";
                    if (path != null) {
                        pathOnly = getFileName(path);
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(pathOnly)
                            .setProgress((int)total, (int)progress, false)
                            .build();
                    // Notifying with the id used by startForeground updates the foreground
                    // notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }

            // Sets the CANCELLED state, then, like a finished download, clears the pending mark
            // and lowers the count.
            if ("com.mivorio.dev524178.app497720.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev524178.app497720.extra.FROM_URI");
                if (key != null && key.length() > 0 && (cached || currentMap.hasItem(key))) {
                    currentMap.setState(key, CacheItem.CacheState.CANCELLED);
                    if (cached || (isPendingDownload(key))) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

            // Forwards the downloader's message when one is present. Otherwise it sends a generic
            // ERROR with an empty FILE extra, so that case does not name the key.
            if ("com.mivorio.dev524178.app497720.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev524178.app497720.extra.FROM_URI");
                if (key != null && key.length() > 0 && (cached || currentMap.hasItem(key))) {
                    currentMap.setState(key, CacheItem.CacheState.ERROR);
                    String errMsg = intent.getStringExtra("com.mivorio.dev524178.app497720.extra.ERROR_MESSAGE");
                    if (errMsg != null && errMsg.length() > 0) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev524178.app497720.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.mivorio.dev524178.app497720.extra.FILE", key);
                        broadcast.putExtra("com.mivorio.dev524178.app497720.extra.ERROR_MESSAGE", errMsg);
                        broadcastManager.sendBroadcast(broadcast);
                    } else {
                        broadcastError();
                    }                
                    // The same clean-up as for CANCELLED: an error ends the download for counting
                    // purposes.
                    if (cached || (isPendingDownload(key))) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Handles saver results. Results for any name other than savingName are ignored, so a
         * stale save cannot clear the marker of the save now running.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if ("com.mivorio.dev524178.app497720.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev524178.app497720.extra.FILENAME");
                if (filename == null || !filename.equals(savingName)) {
                    return;
                }
                // The save time is taken when the result arrives. Changes made while the save ran
                // therefore count as saved.
                lastSaveTime = System.currentTimeMillis();
                Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev524178.app497720.AudioCache.broadcast.SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.mivorio.dev524178.app497720.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcast);
                savingName = "";
                // A load that was queued behind this save starts now. The same happens after a
                // cancelled or failed save.
                if (nextCacheName != null && nextCacheName.length() > 0) {
                    startLoader(nextCacheName);
                    nextCacheName = "";
                }
            }

            if ("com.mivorio.dev524178.app497720.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev524178.app497720.extra.FILENAME");
                if (filename == null || !filename.equals(savingName)) {
                    return;
                }
                broadcastCancelled(filename);
                savingName = "";
                if (nextCacheName != null && nextCacheName.length() > 0) {
                    startLoader(nextCacheName);
                    nextCacheName = "";
                }
            }

            if ("com.mivorio.dev524178.app497720.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev524178.app497720.extra.FILENAME");
                if (filename == null || !filename.equals(savingName)) {
                    return;
                }
                broadcastError();
                savingName = "";
                if (nextCacheName != null && nextCacheName.length() > 0) {
                    startLoader(nextCacheName);
                    nextCacheName = "";
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Handles loader results. Merge requests from startMerge are marked by MERGE_AND_DELETE
         * and handled apart from ordinary loads.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if ("com.mivorio.dev524178.app497720.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev524178.app497720.extra.FILENAME");
                if (filename == null || filename.length() == 0) {
                    return;
                }
                if (intent.getBooleanExtra("com.mivorio.dev524178.app497720.extra.MERGE_AND_DELETE", false)) {
                    boolean merged = false;
                    // Merges only a cache other than the current one, and only when the loader has
                    // made its map available in the registry.
                    if (filename.length() > 0 && !filename.equals(currentCacheName)) {
                        AudioCacheMap map = getCacheMap(filename);
                        if (map != null) {
                            map.deleteListener = deleteListener;
                            map.statusListener = statusListener;
                            // The current items are merged into the loaded map, which then becomes
                            // currentMap and is registered under the current cache name, so later
                            // saves write the merged contents.
                            if ((map != currentMap) && (currentMap != null)) {
                                map.merge(currentMap);
                            }
                            currentMap = map;
                            putCacheMap(currentCacheName, currentMap);
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory. That file is deleted in the background, and the delete
                            // result is ignored.
                            final File file = getFileStreamPath(filename);
                            final String path = file.getAbsolutePath();
                            if (file.exists()) {
                                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public final void onComplete(boolean result) {
                                    }
                                });
                                deleteTask.execute(path);
                            }
                            // The merged name is flagged not found and dropped from the registry,
                            // so startMerge will not merge it again.
                            markNotFound(AudioCacheService.this, filename);
                            if (filename.length() > 0 && caches != null) {
                                caches.remove(filename);
                            }
                            merged = true;
                        }
                    }

                    if (merged) {
                        // Stamping the change makes the next saveIfChanged write the merged cache.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                    return;
                }
                // A load result for a name that is no longer current is ignored. For the current
                // name, switchCache merges any items gathered during the load into the loaded map.
                if (filename.equals(currentCacheName)) {
                    switchCache(filename, true);
                    if (filename.equals(nextCacheName)) {
                        nextCacheName = "";
                    }
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    loadingName = "";
                }
                return;
            }

            if ("com.mivorio.dev524178.app497720.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Only a cancel for the name now loading is reported and clears loadingName.
                String filename = intent.getStringExtra("com.mivorio.dev524178.app497720.extra.FILENAME");
                if (filename == null || !filename.equals(loadingName)) {
                    return;
                }
                broadcastCancelled(filename);
                loadingName = "";
                return;
            }

            if ("com.mivorio.dev524178.app497720.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev524178.app497720.extra.FILENAME");
                // A missing merge source is recorded persistently and never reported as an error.
                if (intent.getBooleanExtra("com.mivorio.dev524178.app497720.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }
                if (filename == null || !filename.equals(loadingName)) {
                    return;
                }
                broadcastError();
                loadingName = "";
                return;
            }

            if ("com.mivorio.dev524178.app497720.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev524178.app497720.extra.FILENAME");
                // Merge failures are silent. Only errors for the name now loading are broadcast.
                if (intent.getBooleanExtra("com.mivorio.dev524178.app497720.extra.MERGE_AND_DELETE", false)) {
                    return;
                }
                
                if (filename == null || !filename.equals(loadingName)) {
                    return;
                }
                broadcastError();
                loadingName = "";
                return;
            }
        }
    }
   
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Handles the updater results for downloads that belonged to another cache, playing the
         * item if requested and settling the download count.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev524178.app497720.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev524178.app497720.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }
                String folder = intent.getStringExtra("com.mivorio.dev524178.app497720.extra.PATH");
                boolean playWhenReady = intent.getBooleanExtra("com.mivorio.dev524178.app497720.extra.AUTOPLAY", false);
                if (playWhenReady) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev524178.app497720.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        }
                        catch (PendingIntent.CanceledException ce) {
                        }
                    }
                }
                // Only keys this service still counts as pending lower activeDownloads. Either way
                // DOWNLOADED is broadcast with the updater's PATH.
                if (isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(key, folder);
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(key, folder);
                }
                return;
            }

            if ("com.mivorio.dev524178.app497720.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled or failed update clears the pending mark and count in the same way
                // as a completed one, but sends no DOWNLOADED broadcast.
                String key = intent.getStringExtra("com.mivorio.dev524178.app497720.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }
                if (isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }

            if ("com.mivorio.dev524178.app497720.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev524178.app497720.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }
                if (isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }
        }
    }
    
    @Override
    public void onCreate() {
        // broadcastManager must be set before any receiver is registered or any broadcast method
        // runs.
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android 8.0. The channel uses low importance, no
        // badge, lights or vibration, and stays hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared EMPTY instance with a fresh one, so the status
        // listener is never attached to EMPTY.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            currentMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        currentMap.statusListener = statusListener;

        // Each receiver is registered only once. Its field doubles as a flag, and onDestroy
        // unregisters it and sets it back to null.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev524178.app497720.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev524178.app497720.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev524178.app497720.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev524178.app497720.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev524178.app497720.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev524178.app497720.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev524178.app497720.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev524178.app497720.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Clears any save marker when the saver receiver is first registered, so the first
                // save request is not dropped.
                savingName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev524178.app497720.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev524178.app497720.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev524178.app497720.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev524178.app497720.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Clears any load marker in the same way, so the first load request is not
                // dropped.
                loadingName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev524178.app497720.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev524178.app497720.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev524178.app497720.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }

   }
    
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder built around this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }
    
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when a client binds again
        // after all clients have unbound.
        return true;
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered first, so no downloader, saver, loader or updater result
        // reaches a service that is being torn down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Starts a final save if anything changed. The map is registered by startSaver before
        // currentMap is cleared below.
        saveIfChanged();
        if (currentMap != null) {
            // The listeners are detached so that a map still held in the static registry no longer
            // calls back into this destroyed instance.
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }
        currentMap = null;

        super.onDestroy();
    }
    

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
}
