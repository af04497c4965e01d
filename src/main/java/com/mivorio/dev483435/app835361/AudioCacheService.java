/*
 * Keeps an in-memory AudioCacheMap of downloaded audio for the currently selected cache file, and
 * runs the services that load, save and download its entries. onCreate registers four local
 * broadcast receivers. onStartCommand and the public methods start the loader, the saver,
 * FileDownloader or AudioCacheUpdater with intents. The receivers then fold those services' result
 * broadcasts back into the map and re-send them as AudioCache broadcasts. The static cacheMaps
 * registry passes maps between this service and those workers by file name. The fields savingFile,
 * loadingFile, pendingDownloads and activeDownloads stop duplicate work and decide when the
 * download notification leaves the foreground.
 */
package com.mivorio.dev483435.app835361;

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

public class AudioCacheService extends Service implements PlaylistLoader {
    /**
     * Registry of maps keyed by cache file name, static so it outlives any one service instance.
     * It is created lazily by registerCache, so getCache must treat a null registry as empty.
     * ConcurrentHashMap rejects null keys and values, which is why registerCache checks both
     * before touching it.
     */
    private static Map<String,AudioCacheMap> cacheMaps;
    /**
     * Attached to every map this service creates or adopts. A successful delete becomes a DELETED
     * broadcast; a failed one becomes an ERROR broadcast whose message names the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = (fromUri, toPath, deleted) -> {
        if (deleted) {
            broadcastDeleted(fromUri, toPath);
        } else {
            broadcastFileError(fromUri, getString(R.string.unable_to_delete_file, toPath));
        }
    };
    /**
     * Map for currentFile; setCurrentFile and the merge-and-delete branch of the loader receiver
     * replace it. It becomes null in onDestroy, which is why the public accessors check for null.
     * The field initializer gives it no statusListener; onCreate attaches one.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);
    /**
     * Empty until the first selectFile. Downloads are tagged with this name, so the downloader
     * receiver can tell whether a result belongs to this map or to another cache file.
     */
    private String currentFile = "";
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the file a loader was started for. loadFile refuses to start a second loader for the
     * same name, and the loader receiver accepts CANCELLED, FILE_NOT_FOUND and ERROR results only
     * for this name.
     */
    private String loadingFile;
    /**
     * Name being saved. startSaver skips a name equal to it, and the saver receiver ignores
     * results for any other name. It is reset to "" when the matching result arrives.
     */
    private String savingFile;
    /**
     * Name to load once the running save finishes. The saver receiver checks it after every save
     * result; loadFile and a successful load clear it.
     */
    private String pendingFile = "";
    /**
     * Start time of the last save that completed. It holds saveStartTime rather than the
     * completion time. Example: an update at t=100, a save started at 150, another update at 170,
     * then SAVED. lastSaveTime becomes 150, which is below 170, so isCacheChanged stays true and
     * the later update still gets saved.
     */
    private long lastSaveTime;
    private long saveStartTime;
    /**
     * Set by every status change and by each load or merge, and compared with lastSaveTime in
     * isCacheChanged.
     */
    private long lastUpdateTime;
    /**
     * URIs whose download was started here or reported as DOWNLOADING. Each remover sets the set
     * to null once it is empty, and addPendingDownload recreates it.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads keeping the service in the foreground. download() raises it, and each
     * completion, cancel or error for a tracked URI lowers it. It is clamped at zero, and reaching
     * zero saves the map and stops the foreground.
     */
    private int activeDownloads;
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Called by the map on every status change. It stamps lastUpdateTime, so isCacheChanged turns
     * true. It then sends STATUS_CHANGE with the state's enum name and the URI, and passes the
     * change on to externalListener. It uses broadcastManager, which is set in onCreate.
     */
    private StatusListener statusListener = (fromUri, status) -> {
        lastUpdateTime = System.currentTimeMillis();
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev483435.app835361.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev483435.app835361.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev483435.app835361.extra.FILE", fromUri);
        this.broadcastManager.sendBroadcast(intent);
        if (this.externalListener != null) {
            this.externalListener.onStatusChanged(fromUri, status);
        }
    };
    private StatusListener externalListener;
    LocalBroadcastManager broadcastManager;

    /**
     * A null or empty key is ignored. A null cache removes the entry, and a second registration
     * under the same key replaces the earlier map.
     */
    public static void registerCache(String key, AudioCacheMap cache) {
        if (key == null || key.length() == 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps != null) {
            if (cache != null) {
                cacheMaps.put(key, cache);
            } else {
                cacheMaps.remove(key);
            }
        }
    }

    /**
     * Returns null for a null or empty key, before any registration has happened, or for an
     * unknown name.
     */
    public static AudioCacheMap getCache(String key) {
        AudioCacheMap cache = null;
        if (key != null && key.length() > 0) {
            if (cacheMaps != null) {
                cache = cacheMaps.get(key);
            }
        }
        return cache;
    }

    /**
     * Starts the saver for currentFile only when a status change or load came after the last
     * completed save. It is called when the active download count reaches zero and in onDestroy.
     */
    private void saveCache() {
        if (isCacheChanged()) {
            long lastUpdate = System.currentTimeMillis();
            startSaver(currentFile, cache);
        }
    }
    
    /**
     * Persists "notfound_<name>" = true in the private preferences "AudioCacheService", where
     * mergeAndDelete reads it to avoid asking the loader again. apply() writes asynchronously.
     * Null or empty names are ignored.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + fileName, true);
                editor.apply();
            }
        }
    }
    
    /**
     * Registers the map under the file name before starting the saver, because the intent carries
     * only the name. A second request for a name already being saved is dropped until the saver
     * receiver clears savingFile. The saver is started with startForegroundService.
     */
    private void startSaver(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.registerCache(fileName, cache);
            intent.putExtra("com.mivorio.dev483435.app835361.extra.FILENAME", fileName);
            savingFile = fileName;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * If no map is registered for the name, registers a new empty map under it and asks the loader
     * to fill it. Otherwise it adopts the registered map, points that map's listeners at this
     * service, and, when merge is true, merges the entries the current map holds into it.
     * currentFile is set last on both paths.
     */
    private void setCurrentFile(String fileName, boolean merge) {
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        if (cache == null) {
            this.cache = new AudioCacheMap(deleteListener);
            this.cache.statusListener = statusListener;
            AudioCacheService.registerCache(fileName, this.cache);
            loadFile(fileName);
        } else {
            cache.deleteListener = deleteListener;
            cache.statusListener = statusListener;
            if (merge && this.cache != null && cache != this.cache) {
                cache.merge(this.cache);
            }
            this.cache = cache;
        }
        currentFile = fileName;
    }

    /**
     * True when the last status change or load is newer than the start of the last completed save;
     * see lastSaveTime.
     */
    private boolean isCacheChanged() {
        boolean changed;
        changed = lastUpdateTime > lastSaveTime;
        return changed;
    }
    /**
     * Built once and reused, so download() and the PROGRESS handler keep updating the same
     * notification. Its channel id "audio_cache" matches the channel that onCreate creates on API
     * 26 and above.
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
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Handles results from AudioCacheUpdater, which this service starts for downloads tagged with
     * another cache file. For SAVED, CANCELLED and ERROR it removes the URI from pendingDownloads
     * and releases one active download when that URI is still pending here. SAVED also fires the
     * autoplay intent and broadcasts DOWNLOADED whether or not the URI was pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
                if ("com.mivorio.dev483435.app835361.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                    String fromUri = intent.getStringExtra("com.mivorio.dev483435.app835361.extra.KEY");
                    if (fromUri == null || fromUri.length() <= 0) {
                        return;
                    }
                    String toPath = intent.getStringExtra("com.mivorio.dev483435.app835361.extra.PATH");
                    // The autoplay PendingIntent travels through the updater's result extras, so
                    // playback can start even though the download was recorded in another cache
                    // file.
                    if (intent.getBooleanExtra("com.mivorio.dev483435.app835361.extra.AUTOPLAY", false)) {
                        PendingIntent pd = intent.getParcelableExtra("com.mivorio.dev483435.app835361.extra.AUTOPLAY_INTENT");
                        if (pd != null) {
                            try {
                                // A cancelled PendingIntent only means autoplay is skipped;
                                // nothing else depends on it.
                                pd.send();
                            } catch (PendingIntent.CanceledException e) {

                            }
                        }
                    }
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            // Nulling the empty set matches the other removers; isPending treats
                            // null as "nothing pending".
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Balances the increment made in download(). At zero it saves any changes
                        // and removes the download notification with stopForeground(true).
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCache();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                } else if ("com.mivorio.dev483435.app835361.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                    String fromUri = intent.getStringExtra("com.mivorio.dev483435.app835361.extra.KEY");
                    if (fromUri == null || fromUri.length() <= 0) {
                        return;
                    }
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCache();
                            stopForeground(true);
                        }
                    }
                } else if ("com.mivorio.dev483435.app835361.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                    String fromUri = intent.getStringExtra("com.mivorio.dev483435.app835361.extra.KEY");
                    if (fromUri == null || fromUri.length() <= 0) {
                        return;
                    }
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCache();
                            stopForeground(true);
                        }
                    }
                }
        }
    }

    /**
     * Reacts only to results whose FILENAME equals savingFile, so results for other names are
     * ignored. Every accepted result clears savingFile, which allows the next startSaver for that
     * name, and then loads pendingFile if one is waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev483435.app835361.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev483435.app835361.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    // Stores the save's start time, not the current time, so changes made while
                    // the save ran still count as unsaved.
                    lastSaveTime = saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.dev483435.app835361.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.mivorio.dev483435.app835361.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.mivorio.dev483435.app835361.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev483435.app835361.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastCancelled(fileName);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.mivorio.dev483435.app835361.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev483435.app835361.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results in two modes. Results with MERGE_AND_DELETE come from mergeAndDelete
     * and fold another cache file into the current one. Plain results come from loadFile and
     * install the loaded map as the current cache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev483435.app835361.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev483435.app835361.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // Merge mode applies only when the name differs from currentFile and a map for
                    // it is registered. That map absorbs the current entries, becomes the current
                    // cache and is registered under currentFile. The other file is then deleted
                    // from disk, flagged as not found and dropped from the registry, so its
                    // contents now live only under currentFile.
                    if (intent.getBooleanExtra("com.mivorio.dev483435.app835361.extra.MERGE_AND_DELETE", false)) {
                        boolean changed = false;
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFile)) {
                            AudioCacheMap cache = AudioCacheService.getCache(fileName);
                            if (cache != null) {
                                if (cache != null) {
                                    cache.deleteListener = deleteListener;
                                    cache.statusListener = statusListener;
                                    if (cache != AudioCacheService.this.cache && AudioCacheService.this.cache != null) {
                                        cache.merge(AudioCacheService.this.cache);
                                    }
                                    AudioCacheService.this.cache = cache;
                                    // Re-registering under currentFile makes the next save of
                                    // currentFile write the merged map instead of the one it
                                    // replaced.
                                    AudioCacheService.registerCache(currentFile, AudioCacheService.this.cache);
                                }
                                File file = getFileStreamPath(fileName);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    // The delete result is ignored; the persisted not-found flag
                                    // already keeps this file from being merged again.
                                    FileDeleteTask task = new FileDeleteTask(result -> {});
                                    task.execute(path);
                                }
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0) {
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(fileName);
                                    }
                                }
                                changed = true;
                            }
                        }
                        // Stamping lastUpdateTime makes isCacheChanged true, so the next saveCache
                        // writes the merged entries under currentFile.
                        if (changed) {
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFile)) {
                        // merge=true folds whatever the current map gained while the load ran into
                        // the map registered under the loaded name.
                        setCurrentFile(fileName, true);
                        if (fileName.equals(pendingFile)) {
                            pendingFile = "";
                        }
                        lastUpdateTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        // Cleared only after setCurrentFile. If that call finds no registered map,
                        // its own loadFile call is then blocked by the loadingFile guard instead
                        // of starting a second loader.
                        loadingFile = "";
                    }
                }
            } else if ("com.mivorio.dev483435.app835361.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev483435.app835361.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev483435.app835361.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev483435.app835361.extra.FILENAME");
                // A merge source that is missing is flagged so mergeAndDelete will not request it
                // again. No error is broadcast, because the current cache is unaffected.
                if (intent.getBooleanExtra("com.mivorio.dev483435.app835361.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.mivorio.dev483435.app835361.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev483435.app835361.extra.FILENAME");
                // Errors from merge-mode loads are dropped silently; only a failed load of
                // loadingFile is reported.
                if (!intent.getBooleanExtra("com.mivorio.dev483435.app835361.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder around this instance. Because onUnbind returns
        // true, Android calls onRebind when later clients bind.
        ServiceBinder<AudioCacheService> binder = new ServiceBinder<>(this);
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first, because the receivers registered below and statusListener all send
        // through broadcastManager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Gives AudioCacheMap, through a static field, the app's private files directory.
        AudioCacheMap.filesDir = getFilesDir();
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. This one is low importance, hidden on the
        // lock screen, and has no badge, lights or vibration, so download progress stays quiet.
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
        // Replaces a missing map or the shared EMPTY map, so statusListener is never attached to a
        // shared instance.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(deleteListener);
        }
        cache.statusListener = statusListener;
        // Each receiver is registered at most once; the null checks make a repeated registration
        // impossible while the fields are set.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev483435.app835361.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev483435.app835361.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev483435.app835361.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev483435.app835361.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev483435.app835361.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev483435.app835361.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev483435.app835361.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev483435.app835361.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Starts each instance with no save or load in flight, so the name guards in
                // startSaver and loadFile begin open.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev483435.app835361.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev483435.app835361.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev483435.app835361.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev483435.app835361.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev483435.app835361.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev483435.app835361.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev483435.app835361.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed before the cache is dropped. Their handlers use cache without null
        // checks, so no callback may arrive after it becomes null.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Saves before the map is released. The saver looks the map up in the static registry, so
        // it still works after this service is gone.
        saveCache();
        // The map may stay in the static registry, so its listeners are detached to stop it
        // calling back into a destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start must carry an action; the action string decides which request runs.
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev483435.app835361.AudioCache.action.START")) {
            // nothing to do, the service only needs to be running
        } else if (action.equals("com.mivorio.dev483435.app835361.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev483435.app835361.extra.FILENAME");
            // An empty FILENAME falls back to currentFile. If both are empty, nothing is saved,
            // because startSaver rejects empty names.
            if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0) {
                fileName = currentFile;
            }
            // With ONLY_IF_CHANGED the save is skipped when nothing changed since the last
            // completed save; without it the save always starts.
            if (!intent.getBooleanExtra("com.mivorio.dev483435.app835361.extra.ONLY_IF_CHANGED", false) || isCacheChanged()) {
                saveFile(fileName);
            }
        } else if (action.equals("com.mivorio.dev483435.app835361.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.mivorio.dev483435.app835361.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev483435.app835361.extra.FILENAME");
            // Same fallback as SAVE_CACHE. loadFile ignores empty names and names already being
            // loaded.
            if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0) {
                fileName = currentFile;
            }
            loadFile(fileName);
        } else if (action.equals("com.mivorio.dev483435.app835361.AudioCache.action.DOWNLOAD")) {
            // Missing boolean extras default to false, and the autoplay PendingIntent may be
            // absent (null).
            download(intent.getStringExtra("com.mivorio.dev483435.app835361.extra.FROM_URI"), intent.getBooleanExtra("com.mivorio.dev483435.app835361.extra.OVERWRITE", false), intent.getBooleanExtra("com.mivorio.dev483435.app835361.extra.AUTOPLAY", false), (PendingIntent)intent.getParcelableExtra("com.mivorio.dev483435.app835361.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.mivorio.dev483435.app835361.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.mivorio.dev483435.app835361.extra.FROM_URI"));
        }
        // START_NOT_STICKY: if the process is killed, Android does not recreate the service until
        // something starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind for clients that bind later.
        return true;
    }

    /**
     * Sets the download progress for a cached file.
     *
     * @param fromUri The source URI for the file.
     * @param progress The new progress value.
     */
    public void setProgress(String fromUri, int progress) {
        // cache is null only after onDestroy; calls made then are dropped without effect.
        if (cache != null) {
            cache.setProgress(fromUri, progress);
        }
    }

    /**
     * Sets the download status for a cached file.
     *
     * @param fromUri The source URI for the file
     * @param status The new CacheState for the file
     */
    public void setStatus(String fromUri, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }

    /**
     * Sets the downloaded flag for a file
     * @param fileName The file to be updated
     * @param downloaded true if file has been downloaded, otherwise false
     */
    public void setDownloaded(String fileName, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(fileName, downloaded);
        }
    }

    /**
     * Starts downloading an item into the cache, unless it is already
     * pending or, when not overwriting, already in the cache.
     *
     * @param fromUri the URI of the item to download
     * @param overwrite set to true to download even if the file is already cached
     * @param autoplay set to true to send the autoplay intent when download is complete
     * @param autoplayIntent the intent to send when autoplay is requested, may be null
     * @return true if the item is pending, already cached or the download was started
     */
    public boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URI that is already pending returns true without starting a second download.
        if (isPending(fromUri)) {
            return true;
        }
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            if (!overwrite) {
                // Without overwrite, a cached entry whose file still exists is marked READY and
                // reported with ALREADY_IN_CACHE instead of being downloaded. If the file has
                // vanished, the code falls through to a fresh download.
                if (cache.isAvailable(fromUri)) {
                    String path = cache.getPath(fromUri);
                    File file = new File(path);
                    if (file.exists()) {
                        cache.setStatus(fromUri, CacheItem.CacheState.READY);
                        Intent intent = new Intent();
                        intent.setAction("com.mivorio.dev483435.app835361.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.mivorio.dev483435.app835361.extra.FROM_URI", fromUri);
                        intent.putExtra("com.mivorio.dev483435.app835361.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(intent);
                        return true;
                    }
                }
            }
            // When caching is disabled nothing is started and the method returns false.
            if (CacheSettings.isCacheEnabled()) {
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Counted before startForeground. Every download started here must later be
                // balanced by exactly one decrement in a receiver, or the notification stays in
                // the foreground.
                activeDownloads += 1;
                // Uses the same notification id that the PROGRESS handler updates, so progress
                // replaces this placeholder's text.
                startForeground(R.id.audio_download_notification, notification);
                cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                File folder = new File(cache.getDirectory());
                // Creates the cache directory if needed; mkdirs does nothing when the directory
                // already exists.
                folder.mkdirs();
                // The new path is stored in the map before the intent is built, so TO_PATH carries
                // it.
                String path = cache.newPath(fromUri);
                cache.setPath(fromUri, path);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev483435.app835361.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev483435.app835361.extra.TO_PATH", cache.getPath(fromUri));
                intent.putExtra("com.mivorio.dev483435.app835361.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev483435.app835361.extra.AUTOPLAY", autoplay);
                // Tags the download with the cache file it belongs to. If the user switches files
                // before the download finishes, the downloader receiver sees a different tag and
                // sends the result to AudioCacheUpdater instead.
                intent.putExtra("com.mivorio.dev483435.app835361.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.mivorio.dev483435.app835361.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.mivorio.dev483435.app835361.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.mivorio.dev483435.app835361.extra.OVERWRITE", false);
                ArrayList<String> rejectedMimeTypes = new ArrayList<>();
                rejectedMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev483435.app835361.extra.UNACCEPTABLE_MIME_TYPES", rejectedMimeTypes);
                startService(intent);
                // Marks the URI as pending, so repeated requests return early and later completion
                // broadcasts release the active count.
                addPendingDownload(fromUri);
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Asks the loader to load the named cache file and merge it into the
     * current cache, unless that file was already marked as not found or is
     * the current cache file.
     *
     * @param fileName The name of the cache file to merge
     */
    public void mergeAndDelete(String fileName) {
        // fileName must not be null. The loader's reply comes back to the merge-mode branch of the
        // loader receiver, which performs the merge and the deletion.
        if (fileName.length() > 0) {
            boolean notFound = false;
            if (fileName.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + fileName, false);
                }
            }
            // Skips files already flagged as not found and the current file itself, which cannot
            // be merged into itself.
            if (!notFound && !fileName.equals(currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev483435.app835361.extra.FILENAME", fileName);
                intent.putExtra("com.mivorio.dev483435.app835361.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Saves the cached file with the specified name.
     * @param fileName The name of the file
     */
    private void saveFile(String fileName) {
        startSaver(fileName, cache);
    }

    /**
     * Loads the cached file with the specified name.
     * @param fileName The name of the file
     */
    void loadFile(String fileName) {
        // Refuses a second loader for a name already loading. The loader receiver clears
        // loadingFile when the matching result arrives.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev483435.app835361.extra.FILENAME", fileName);
            loadingFile = fileName;
            startService(intent);
            if (fileName.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }


    /**
     * fileName must not be null. Selecting the current file does nothing. Switching from another
     * file registers the old map under its name, saves it, and switches with merge=false, so the
     * two files' entries stay separate. On the first selection, when currentFile is empty, there
     * is no save, and merge=true carries any earlier entries into the new file's map.
     */
    public void selectFile(String fileName) {
        if (fileName.length() > 0) {
            boolean save = true;
            if (cache != null) {
                if (fileName.equals(currentFile)) {
                    save = false;
                } else {
                    if (currentFile != null && currentFile.length() > 0) {
                        AudioCacheService.registerCache(currentFile, cache);
                    } else {
                        save = false;
                    }
                }
            }
            if (save) {
                saveFile(currentFile);
            }
            // Switches unless the name is already current and a map exists. When merge is
            // requested and a registered map is adopted, the current map's entries are merged into
            // it.
            if (cache == null || !fileName.equals(currentFile)) {
                setCurrentFile(fileName, !save);
            }
        }
    }

    boolean isPending(String fromUri) {
        boolean pending;
        pending = false;
        // A null set, as left by the removers when it empties, means nothing is pending; a null
        // URI is never pending.
        if (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri)) {
            pending = true;
        }
        return pending;
    }
    /**
     * Starts the download of the item into the audiocache directory. The
     * current AudioCacheMap will be updated when the item is downloaded
     * successfully or if there is an error.
     *
     * @param fromUri the URI of the item to download
     * @return true if the download was started
     */
    public boolean downloadFile(String fromUri) {
        // Same as download with no overwrite, no autoplay and no autoplay intent.
        return download(fromUri, false, false, null);
    }

    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            // An ArraySet stores each URI once, so repeated adds for the same URI keep a single
            // entry.
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }
    /**
     * Cancels a download. If the download has finished the cancel has no effect.
     *
     * @param fromUri the URI of the item to cancel
     */
    public void cancelDownload(String fromUri) {
        if (cache == null || fromUri == null || fromUri.length() <= 0) {
            return;
        }
        CacheItem.CacheState status = cache.getStatus(fromUri);
        // Only queued or downloading items get a CANCEL request. The outcome arrives later as a
        // CANCELLED broadcast, and the downloader receiver updates the state and the active count
        // then.
        if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
            Intent intent = new Intent("com.mivorio.dev483435.app835361.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.mivorio.dev483435.app835361.extra.FROM_URI", fromUri);
            intent.putExtra("com.mivorio.dev483435.app835361.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.mivorio.dev483435.app835361.extra.AUDIO_CACHE_FILENAME", currentFile);
            startService(intent);
        }
    }

    /**
     * Deletes the file associated with the specified key from the cache.
     *
     * @param fromUri the URI used for the cached file
     * @return false if unable or not allowed to start the delete operation, otherwise true
     */
    public boolean deleteCachedFile(final String fromUri) {
        // Returns true once an available item is found, before deletion finishes. The outcome is
        // reported later as DELETED or ERROR. Returns false when there is no cache, the URI is
        // empty, caching is disabled or the item is not available.
        if (cache != null && fromUri != null && fromUri.length() > 0 && CacheSettings.isCacheEnabled()) {
            if (cache.isAvailable(fromUri)) {
                final String path = cache.getPath(fromUri);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        FileDeleteTask task = new FileDeleteTask(result -> {
                            if (result) {
                                // On success the entry is kept but marked not downloaded and
                                // READY, so it can be downloaded again.
                                cache.setDownloaded(fromUri, false);
                                cache.setStatus(fromUri, CacheItem.CacheState.READY);
                                broadcastDeleted(fromUri, path);
                            } else {
                                broadcastFileError(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        });
                        task.execute(path);
                    } else {
                        // When the file is already gone, the entry is reset at once and no
                        // broadcast is sent.
                        cache.setDownloaded(fromUri, false);
                        cache.setStatus(fromUri, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    public CacheItem getCacheItem(String fromUri) {
        if (cache != null) {
            return cache.getItem(fromUri);
        }
        // After onDestroy, callers get CacheItem.empty() rather than null.
        return CacheItem.empty();
    }

    /**
     * Tests whether the cache has a mapping for the specified key.
     *
     * @param fromUri the query key.
     *
     * @return true if mapping exists, false otherwise.
     */
    public boolean containsFile(String fromUri) {
        if (cache != null) {
            return cache.contains(fromUri);
        } else {
            return false;
        }
    }

    /**
     * Tests whether the cache has the item for the specified key available.
     *
     * @param fromUri the query key.
     *
     * @return true if available, false otherwise.
     */
    public boolean isCacheAvailable(String fromUri) {
        if (cache != null) {
            return cache.isAvailable(fromUri);
        } else {
            return false;
        }
    }

    public String getCachePath(String fromUri) {
        if (cache != null) {
            return cache.getPath(fromUri);
        } else {
            // Returns "" rather than null when there is no cache.
            return "";
        }
    }

    /**
     * Folds FileDownloader broadcasts into the current map. A broadcast counts when its
     * AUDIO_CACHE_FILENAME tag equals currentFile or when the map already holds the URI. Completed
     * downloads tagged with another file are also passed to AudioCacheUpdater so that file's map
     * records them.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.mivorio.dev483435.app835361.extra.AUDIO_CACHE_FILENAME");
            // Compares the tag with currentFile at the moment the broadcast arrives, not when the
            // download started.
            boolean isCurrent = fileName != null && fileName.equals(currentFile);
            if ("com.mivorio.dev483435.app835361.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev483435.app835361.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (isCurrent || cache.contains(fromUri)) {
                    String toPath = intent.getStringExtra("com.mivorio.dev483435.app835361.extra.TO_PATH");
                    cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // Marks the URI pending even when the download was not started through
                    // download() here.
                    addPendingDownload(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.mivorio.dev483435.app835361.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.mivorio.dev483435.app835361.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.mivorio.dev483435.app835361.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.mivorio.dev483435.app835361.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev483435.app835361.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                // Decrements only for downloads tagged with the current file or still pending
                // here, so downloads not counted by download() do not lower the count.
                boolean decrementDownloads = false;
                if (isCurrent || cache.contains(fromUri)) {
                    String toPath = intent.getStringExtra("com.mivorio.dev483435.app835361.extra.TO_PATH");
                    cache.setDownloaded(fromUri, true);
                    cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                    if (intent.getBooleanExtra("com.mivorio.dev483435.app835361.extra.AUTOPLAY", false)) {
                        PendingIntent pi = intent.getParcelableExtra("com.mivorio.dev483435.app835361.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException e) {

                            }
                        }
                    }
                    // Checked before the removal below, because removing the URI first would make
                    // isPending false.
                    if (isCurrent || isPending(fromUri)) {
                        decrementDownloads = true;
                    }

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(fromUri, toPath);
                    if (decrementDownloads) {
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCache();
                            stopForeground(true);
                        }
                    }
                }
                // Both blocks can run for one broadcast. A URI that the current map holds but that
                // is tagged for another file updates the current map and is also passed to the
                // updater. The updater receives the original extras plus the file name, KEY and
                // PATH, and its results return through AudioCacheUpdaterReceiver.
                if (!isCurrent) {
                    // the download belongs to another cache file, let the updater record it there
                    String toPath = intent.getStringExtra("com.mivorio.dev483435.app835361.extra.TO_PATH");
                    if (fileName != null && !fileName.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                        Intent i = new Intent("com.mivorio.dev483435.app835361.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            i.putExtras(intent.getExtras());
                        }
                        i.putExtra("com.mivorio.dev483435.app835361.extra.AUDIO_CACHE_FILENAME", fileName);
                        i.putExtra("com.mivorio.dev483435.app835361.extra.KEY", fromUri);
                        i.putExtra("com.mivorio.dev483435.app835361.extra.PATH", toPath);
                        ContextCompat.startForegroundService(AudioCacheService.this, i);
                    }
                }
            } else if ("com.mivorio.dev483435.app835361.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev483435.app835361.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                // Progress for downloads that belong neither to the current file nor to the
                // current map is ignored.
                if (!isCurrent && !cache.contains(fromUri)) {
                    return;
                }
                long progress = intent.getLongExtra("com.mivorio.dev483435.app835361.extra.PROGRESS_BYTES", 0);
                long max = intent.getLongExtra("com.mivorio.dev483435.app835361.extra.TOTAL_BYTES", 0);
                String toPath = intent.getStringExtra("com.mivorio.dev483435.app835361.extra.TO_PATH");
                String message;
                // The notification shows only the file name. Example: "/cache/audio/track.mp3"
                // gives "track.mp3"; backslash is tried only when there is no forward slash.
                if (toPath == null) {
                    message = "";
                } else {
                    int slash = toPath.lastIndexOf('/');
                    if (slash < 0) {
                        slash = toPath.lastIndexOf('\\');
                    }
                    if (slash >= 0) {
                        message = toPath.substring(slash + 1);
                    } else {
                        message = toPath;
                    }
                }
                Notification notification = getNotificationBuilder()
                        .setContentText(message)
                        .setProgress((int)max, (int)progress, false)
                        .build();
                // Same id as startForeground, so this updates the foreground notification in
                // place.
                notificationManager.notify(R.id.audio_download_notification, notification);
            } else if ("com.mivorio.dev483435.app835361.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev483435.app835361.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (isCurrent || cache.contains(fromUri)) {
                    // Sets CANCELLED, then releases pending and active bookkeeping like the
                    // DOWNLOADED path.
                    cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    if (isCurrent || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev483435.app835361.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev483435.app835361.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (isCurrent || cache.contains(fromUri)) {
                    cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                    // A message from the downloader is forwarded in the FILE extra; without one,
                    // broadcastError sends an empty FILE.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev483435.app835361.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.mivorio.dev483435.app835361.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.mivorio.dev483435.app835361.extra.FILE", errorMessage);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    if (isCurrent || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    void broadcastDownloaded(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev483435.app835361.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev483435.app835361.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev483435.app835361.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The name goes in FILENAME. Callers pass cache file names from the saver and loader
     * receivers.
     */
    void broadcastCancelled(String fromUrl) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev483435.app835361.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev483435.app835361.extra.FILENAME", fromUrl);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra, used when no file or message is known.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev483435.app835361.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev483435.app835361.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Puts the URI in FILE and the message in ERROR_MESSAGE, unlike the downloader ERROR path,
     * which puts its message in FILE.
     */
    void broadcastFileError(String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev483435.app835361.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev483435.app835361.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev483435.app835361.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev483435.app835361.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev483435.app835361.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev483435.app835361.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev483435.app835361.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev483435.app835361.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }


}
