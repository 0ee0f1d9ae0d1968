/*
 * Keeps one in-memory audio cache map as the current one, turns its item status changes into local
 * broadcasts and calls to an optional client listener, and hands disk and network work to other
 * services. Loads go to AudioCacheLoader, saves to AudioCacheSaver, downloads to FileDownloader,
 * and records for downloads made under another cache file go to AudioCacheUpdater. Their results
 * come back as local broadcasts, which four inner receivers registered in onCreate handle: they
 * update item states, rebroadcast under the AudioCache action names, and clear the loadingFile and
 * savingFile guards. A static registry keyed by file name lets maps be found and shared by cache
 * file name. Each download holds the service in the foreground through a counter; when the counter
 * reaches zero, the cache is saved if it changed since the last completed save, and the
 * notification is removed.
 */
package com.belridor.kpoplengkap;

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

/**
 * A background service to manage {@code AudioCache}.
 */

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Capacity passed to every AudioCacheMap this class creates, at field initialization, in
     * onCreate and in switchCurrentCache. getDefaultCacheSize also returns it.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;
    /**
     * Process-wide registry from cache file name to map, shared by every instance of this service
     * and created lazily by registerCache. It is a ConcurrentHashMap, which rejects null keys and
     * values, so registerCache turns a null map into a removal and ignores empty names.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * hasChangesSinceSave compares these two times. Status changes and loads set lastChangeTime;
     * only a successful save sets lastSaveTime, to saveStartTime, the time that save started.
     */
    private long lastChangeTime, lastSaveTime, saveStartTime;      // object cache item change event bookkeeping
    /**
     * Each receiver field is non-null only while that receiver is registered with
     * broadcastManager. onCreate registers a receiver only when its field is null, and onDestroy
     * unregisters it and nulls the field.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Source URIs with a download in flight. download reads it to drop a duplicate request, and
     * the receivers read it to decide whether a finished download releases a foreground hold. It
     * is created lazily and set back to null once emptied, so every reader checks for null first.
     */
    private Set<String> pendingUrls;
    /**
     * currentFile names the cache file whose map is in cache. queuedFile, when not empty, is
     * loaded as soon as a save finishes. loadingFile and savingFile name the file with a load or a
     * save in flight, and they block a second request for the same name until a result broadcast
     * clears them back to "".
     */
    private String currentFile = "", queuedFile = "", loadingFile, savingFile;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Set in onCreate. Every broadcast helper and every receiver registration goes through it, so
     * none of them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /// state change and removal listeners
    private AudioCacheMap.ItemRemovalListener removalListener = new AudioCacheMap.ItemRemovalListener() {
        // Given to every map this class creates or adopts. A true deleted flag becomes a DELETED
        // broadcast; false becomes an ERROR broadcast whose message names the path that could not
        // be removed.
        @Override
        public final void onItemRemoved(String fromUri, String toPath, boolean deleted) {
            // deleted from disk
            if (deleted)
                broadcastDeleted(fromUri, toPath);
            else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };
    /**
     * The current map. The initializer cannot attach statusListener because that field is declared
     * below and is still null here, so onCreate attaches it. switchCurrentCache and
     * merge-and-delete loads replace this map; onDestroy sets it to null, after which the public
     * getters return neutral defaults.
     */
    private AudioCacheMap cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, removalListener);
    /**
     * Attached to whichever map is current. Stamping lastChangeTime is what makes
     * hasChangesSinceSave true, so any state change leads to a save the next time the last
     * foreground hold is released or the service is destroyed.
     */
    private AudioCacheApi.AudioCacheStatusListener statusListener = new AudioCacheApi.AudioCacheStatusListener() {
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.CacheState state) {
            // cache object status change
            // broadcast update
            lastChangeTime = System.currentTimeMillis();
            broadcastStatus(fromUri, state);
            // inform UI in app context
            if (listener != null) {
                listener.onStatusChanged(fromUri, state);
            }
        }
    };
    /**
     * Optional client callback; it is invoked after the STATUS_CHANGE broadcast for each change,
     * and null means no client is told directly.
     */
    private AudioCacheApi.AudioCacheStatusListener listener;

    /**
     * Each call counts one hold in activeDownloads before promoting the service. Every release
     * path decrements the count and calls stopForeground only at zero. All downloads reuse the
     * same notification id, so they share one notification instead of adding one per download.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Builds one builder lazily on the "audio_cache" channel that onCreate creates, then reuses
     * it. download and the PROGRESS handler change only its text and progress, so the ongoing,
     * silent and only-alert-once settings carry over to every update.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Number of foreground holds taken by download. Example: two downloads start and the count is
     * 2; the first DOWNLOADED brings it to 1 and nothing stops; the second brings it to 0, which
     * triggers saveIfChanged and stopForeground. Any release that drives it below zero is clamped
     * back to 0.
     */
    private int activeDownloads;

    /**
     * Lets other classes size their maps the same way as this service.
     */
    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * A null or empty name is ignored. A null map unregisters the name, and a non-null map
     * replaces any earlier map under that name. Example: registerCache("a", m) followed by
     * registerCache("a", null) leaves no entry for "a".
     */
    public static void registerCache(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0)
            return;
        if (caches == null)
            caches = new ConcurrentHashMap<String, AudioCacheMap>();
        if (caches != null) {
            if (map != null)
                caches.put(filename, map);
            else
                caches.remove(filename);
        }
    }

    /**
     * Returns null for a null or empty name, for any name before the first registration, and for a
     * name that is not registered.
     */
    public static AudioCacheMap findCache(String filename) {
        AudioCacheMap map = null;
        if (filename == null || filename.length() <= 0 || caches == null)
            return map;
        map = caches.get(filename);
        return map;
    }

    /**
     * Reads a persistent flag from this class's private preferences, keyed "notfound_" plus the
     * file name, with false as the default. mergeAndDelete uses it to skip cache files that were
     * already merged or reported missing, and the flag survives process restarts.
     */
    private static boolean isNotFound(Context context, String filename) {
        boolean notFound = false;
        if (filename == null || filename.length() <= 0)
            return notFound;
        SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(),
                Context.MODE_PRIVATE);
        if (prefs != null)
            notFound = prefs.getBoolean("notfound_" + filename, false);
        return notFound;
    }

    /**
     * Sets the flag that isNotFound reads; apply writes it asynchronously. Nothing in this class
     * ever clears it, so once a name is marked, mergeAndDelete skips that name from then on.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0)
            return;
        SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(),
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    /**
     * Starts AudioCacheLoader for the name and records the name in loadingFile, so a repeat
     * request for the same name is dropped until a loader result clears it. The loaded map is
     * taken up later in AudioCacheLoaderReceiver, not here.
     */
    final void loadFile(String filename) {
        if (filename == null || filename.length() <= 0 || filename.equals(loadingFile))
            return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.belridor.kpoplengkap.extra.FILENAME", filename);
        loadingFile = filename;
        startService(intent);
        if (filename.equals(queuedFile))
            queuedFile = "";
    }

    /**
     * Saves the current map under currentFile only when a status change or load happened after the
     * last completed save. It runs when the last foreground hold is released and in onDestroy.
     */
    private void saveIfChanged() {
        if (hasChangesSinceSave()) {
            System.currentTimeMillis();
            startSave(currentFile, cache);
        }
    }

    /**
     * ArraySet ignores duplicates, so marking a URI both in download and again on DOWNLOADING
     * leaves a single entry, and one removal clears it.
     */
    private void markPending(String fromUri) {
        if (pendingUrls == null)
            pendingUrls = new ArraySet<>();
        pendingUrls.add(fromUri);
    }

    /**
     * Example: a save starts at time 1050 and an item changes at 1100; when SAVED arrives,
     * lastSaveTime becomes 1050, which is below 1100, so this stays true and the change made
     * during the save is written by the next save.
     */
    private boolean hasChangesSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Skips a null or empty name, a null map, or a name whose save is already in flight. The map
     * is registered under the name first, so findCache returns it for that name while the save
     * runs. ContextCompat.startForegroundService uses startForegroundService on API 26 and later
     * and startService below that.
     */
    private void startSave(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0 || map == null || filename.equals(savingFile))
            return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // register cache map, if any
        AudioCacheService.registerCache(filename, map);
        intent.putExtra("com.belridor.kpoplengkap.extra.FILENAME", filename);
        savingFile = filename;
        // The time is taken at the start rather than on completion, so changes made while saving
        // still count as unsaved.
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Re-registers the current map under currentFile before saving, so the registry matches what
     * is written. selectFile calls this before switching away from a file.
     */
    private void saveCurrentCache() {
        // save current cache map first
        registerCache(currentFile, cache);
        saveCache(currentFile);
    }

    /**
     * For a name with no registered map, a new map is created, registered and loaded from disk;
     * entries already in it win over the file's. For a known name, the listeners are moved onto
     * that map. Either way the old map's data is merged into it only when asked.
     */
    private void switchCurrentCache(String filename, boolean mergeCachedData) {
        AudioCacheMap newCache = AudioCacheService.findCache(filename);
        if (newCache == null) {
            newCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, removalListener);
            if (mergeCachedData)
                newCache.merge(cache);
            cache = newCache;
            newCache.statusListener = statusListener;
            registerCache(filename, newCache);
            // load the file
            loadFile(filename);
        } else {
            // merge data into new cache
            newCache.removalListener = removalListener;
            newCache.statusListener = statusListener;
            // When the name already maps to the current map, the identity check stops that map
            // from being merged into itself.
            if (mergeCachedData && cache != null && newCache != cache)
                newCache.merge(cache);
            cache = newCache;
        }
        // Updated last. AudioCacheLoaderReceiver handles a normal LOADED result only when its name
        // equals currentFile, so the name must be set here before the load finishes.
        currentFile = filename;
    }

    /**
     * Whatever name is passed, the map written is the current one; SAVE_CACHE with an explicit
     * FILENAME therefore writes the current map under that name.
     */
    private void saveCache(String filename) {
        startSave(filename, cache);
    }

    /**
     * Sends the state as its enum constant name, so receivers have to turn it back into a
     * CacheState by name. All helpers send through LocalBroadcastManager, so only receivers in
     * this process see them.
     */
    private void broadcastStatus(String fromUri, CacheItem.CacheState state) {
        Intent intent = new Intent();
        intent.setAction("com.belridor.kpoplengkap.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belridor.kpoplengkap.extra.STATUS", state.name());
        intent.putExtra("com.belridor.kpoplengkap.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.belridor.kpoplengkap.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belridor.kpoplengkap.extra.FROM_URI", fromUri);
        intent.putExtra("com.belridor.kpoplengkap.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.belridor.kpoplengkap.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belridor.kpoplengkap.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a normal load becomes current and after a merge-and-delete load is folded into
     * the current map.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.belridor.kpoplengkap.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belridor.kpoplengkap.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.belridor.kpoplengkap.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belridor.kpoplengkap.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the same ERROR action as broadcastErrorMessage but with an empty FILE and no message,
     * so a receiver cannot tell which file or item failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.belridor.kpoplengkap.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belridor.kpoplengkap.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Callers pass either a source URI or a cache file name as the first argument; both travel in
     * the FILE extra.
     */
    final void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.belridor.kpoplengkap.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belridor.kpoplengkap.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.belridor.kpoplengkap.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by download when overwriting is off and the cached file still exists on disk.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.belridor.kpoplengkap.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belridor.kpoplengkap.extra.FROM_URI", fromUri);
        intent.putExtra("com.belridor.kpoplengkap.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent both by FileDownloaderReceiver for items in the current map and by
     * AudioCacheUpdaterReceiver for downloads recorded under another cache file, so listeners
     * watch one action for both cases.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.belridor.kpoplengkap.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belridor.kpoplengkap.extra.FROM_URI", fromUri);
        intent.putExtra("com.belridor.kpoplengkap.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.belridor.kpoplengkap.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belridor.kpoplengkap.extra.FROM_URI", fromUri);
        intent.putExtra("com.belridor.kpoplengkap.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns false for a null URI or when no download is pending, because pendingUrls is null
     * whenever it would be empty.
     */
    final boolean isPending(String fromUri) {
        return pendingUrls != null && fromUri != null && pendingUrls.contains(fromUri);
    }

    /// Service implementation

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder that wraps this instance, so clients call the
        // AudioCacheApi methods directly on the service.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first, because the receiver registrations below and every broadcast helper use
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // the cache maps place their files under this app's files directory
        CachePrefs.init(this);

        // notification manager for notification display
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only on API 26 and later. The id "audio_cache" must match
        // the one getNotificationBuilder uses. The platform allows creating the same channel again
        // on each onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            // no badges
            channel.setShowBadge(false);
            // no lights
            channel.enableLights(false);
            // no vibration
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // ensure a usable cache map
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, removalListener);
        // Done here and not in the field initializer, because statusListener is still null when
        // cache is first built.
        cache.statusListener = statusListener;

        // Each receiver listens only for the result actions of one worker service. The null guards
        // keep a receiver from being registered twice on the same instance.
        if (downloaderReceiver == null) {
            // receiver for FileDownloader broadcasts
            IntentFilter filter = new IntentFilter("com.belridor.kpoplengkap.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.belridor.kpoplengkap.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.belridor.kpoplengkap.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.belridor.kpoplengkap.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.belridor.kpoplengkap.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            // receiver for AudioCacheSaver broadcasts
            IntentFilter filter = new IntentFilter("com.belridor.kpoplengkap.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.belridor.kpoplengkap.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.belridor.kpoplengkap.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Cleared only after the saver receiver is registered, so the save guard starts
                // free when results can actually be received.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            // receiver for AudioCacheLoader broadcasts
            IntentFilter filter = new IntentFilter("com.belridor.kpoplengkap.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.belridor.kpoplengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.belridor.kpoplengkap.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.belridor.kpoplengkap.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Same as for savingFile: the load guard starts free once loader results can be
                // handled.
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            // receiver for AudioCacheUpdater broadcasts
            IntentFilter filter = new IntentFilter("com.belridor.kpoplengkap.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.belridor.kpoplengkap.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.belridor.kpoplengkap.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed before saving, so worker results that arrive during teardown are
        // not handled by a dying service.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing the guard here also lets the saveIfChanged call below start even if an
            // earlier save was still in flight.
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

        // save cache, if changed
        saveIfChanged();

        // release everything
        if (cache != null) {
            // The map can stay in the static registry after this service is gone, so its listeners
            // are detached to keep it from calling into a destroyed instance.
            cache.statusListener = null;
            cache.removalListener = null;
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
        // START does no work of its own; it only makes sure the service is created. Every action
        // returns START_NOT_STICKY, so the system does not restart the service with a null intent
        // after killing it.
        String action = intent.getAction();
        if (!action.equals("com.belridor.kpoplengkap.AudioCache.action.START")) {
            if (action.equals("com.belridor.kpoplengkap.AudioCache.action.SAVE_CACHE")) {
                // save cache, if any
                String filename = intent.getStringExtra("com.belridor.kpoplengkap.extra.FILENAME");
                // A missing or empty FILENAME falls back to currentFile. If both are empty,
                // startSave rejects the empty name and nothing is saved.
                if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
                    filename = currentFile;
                // option to skip saving if no changes since last save
                boolean onlyIfChanged = intent.getBooleanExtra("com.belridor.kpoplengkap.extra.ONLY_IF_CHANGED", false);
                // With ONLY_IF_CHANGED set, nothing is saved unless a change happened after the
                // last completed save.
                if (onlyIfChanged) {
                    if (hasChangesSinceSave())
                        saveCache(filename);
                } else
                    saveCache(filename);
            } else
            if (action.equals("com.belridor.kpoplengkap.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra("com.belridor.kpoplengkap.extra.FILENAME");
                if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
                    filename = currentFile;
                // loadFile ignores an empty name and a name whose load is already in flight.
                loadFile(filename);
            } else
            if (action.equals("com.belridor.kpoplengkap.AudioCache.action.SET_ITEM")) {
                // nothing to do for this action
            } else
            if (action.equals("com.belridor.kpoplengkap.AudioCache.action.DOWNLOAD")) {
                // Missing boolean extras default to false, so a bare DOWNLOAD request keeps an
                // existing file and does not autoplay.
                String fromUri = intent.getStringExtra("com.belridor.kpoplengkap.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.belridor.kpoplengkap.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.belridor.kpoplengkap.extra.AUTOPLAY", false);
                PendingIntent autoplayIntent = intent.getParcelableExtra("com.belridor.kpoplengkap.extra.AUTOPLAY_INTENT");
                download(fromUri, overwrite, autoplay, autoplayIntent);
            } else
            if (action.equals("com.belridor.kpoplengkap.AudioCache.action.DELETE")) {
                String fromUri = intent.getStringExtra("com.belridor.kpoplengkap.extra.FROM_URI");
                // The result is discarded; the outcome reaches listeners through the DELETED or
                // ERROR broadcasts that deleteItem triggers.
                deleteItem(fromUri);
            }
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks the system to call onRebind, not onBind, when clients bind again after
     * all of them have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /// Downloads

    @Override
    public final boolean downloadItem(String fromUri) {
        // let download rip
        return download(fromUri, false, false, null);
    }

    /**
     * Starts a background download to fulfill the request and supplies an autoplay intent
     * for immediate playback after download, if any.
     *
     * @param fromUri The source URI to download from.
     * @param overwrite Overwrite option; if false, an existing cached file is kept.
     * @param autoplay If true, then play after download.
     * @param autoplayIntent The intent to trigger for playback, if any, when download succeeds.
     */
    @Override
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay,
                            PendingIntent autoplayIntent) {
        // test for an existing, pending same request
        if (isPending(fromUri))
            return true;
        // show animated progressbar in notification bar
        NotificationCompat.Builder builder = getNotificationBuilder();
        // The hold is taken before any check, after the early pending return, so a duplicate
        // request never adds a hold. Every path below that returns without starting FileDownloader
        // releases it again.
        startForegroundNotification(builder.setContentText("").build());
        // continue
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // A file that the map records but that is missing on disk is not treated as cached;
            // control falls through and it is downloaded again.
            if (!overwrite && cache.hasFile(fromUri)) {
                // do nothing because already there and we don't want to overwrite
                String filename = cache.getPath(fromUri);
                File file = new File(filename);
                if (file.exists()) {
                    cache.setState(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, filename);
                    // nothing to download; release the foreground hold taken above
                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                    return true;
                }
            }
            // When caching is disabled, nothing starts, the hold is released, and the method
            // returns false.
            if (CachePrefs.isCacheEnabled()) {
                // QUEUED is set before FileDownloader starts, so cancelDownload, which acts only
                // on QUEUED or DOWNLOADING, can cancel the request from this point on.
                cache.setState(fromUri, CacheItem.CacheState.QUEUED);
                // ensure directory exists
                File dir = new File(cache.getDirectory());
                // The result of mkdirs is ignored; it also returns false when the directory
                // already exists.
                dir.mkdirs();
                // generate filename based on URI
                String filename = cache.generateFileName(fromUri);
                cache.setFileName(fromUri, filename);
                // try downloading new file
                Intent service = new Intent(this, FileDownloader.class);
                service.putExtra("com.belridor.kpoplengkap.extra.FROM_URI", fromUri);
                service.putExtra("com.belridor.kpoplengkap.extra.TO_PATH", cache.getPath(fromUri));
                service.putExtra("com.belridor.kpoplengkap.extra.ACCEPT_HEADER", "audio/*");
                service.putExtra("com.belridor.kpoplengkap.extra.AUTOPLAY", autoplay);
                // FileDownloaderReceiver reads this extra back from result broadcasts and compares
                // it with currentFile, to tell whether a finished download belongs to the map that
                // is still current.
                service.putExtra("com.belridor.kpoplengkap.extra.AUDIO_CACHE_FILENAME", currentFile);
                service.putExtra("com.belridor.kpoplengkap.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    service.putExtra("com.belridor.kpoplengkap.extra.AUTOPLAY_INTENT", autoplayIntent);
                service.putExtra("com.belridor.kpoplengkap.extra.OVERWRITE", false);
                // don't download anything that's an html file to the cache
                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                service.putStringArrayListExtra("com.belridor.kpoplengkap.extra.UNACCEPTABLE_MIME_TYPES",
                        mimeTypes);
                startService(service);
                // manage pending downloads
                markPending(fromUri);
                return true;
            }
        }
        // nothing started; release the foreground hold taken above
        if (--activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
        return false;
    }

    /**
     * Every branch requires a non-empty URI that either was downloaded for currentFile or is
     * already held by the current map. Results for downloads started under another cache file are
     * otherwise ignored, except that DOWNLOADED also forwards them to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent data) {
            String action = data.getAction();
            String fromFilename = data.getStringExtra("com.belridor.kpoplengkap.extra.AUDIO_CACHE_FILENAME");
            // False when the download was requested while a different cache file was current, or
            // when the extra is missing.
            boolean isCurrentFile = fromFilename != null && fromFilename.equals(currentFile);
            if ("com.belridor.kpoplengkap.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // set state to downloading
                String fromUri = data.getStringExtra("com.belridor.kpoplengkap.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentFile || cache.contains(fromUri))) {
                    String toPath = data.getStringExtra("com.belridor.kpoplengkap.extra.TO_PATH");
                    cache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // mark pending downloads
                    markPending(fromUri);
                    // broadcast downloading status
                    broadcastDownloading(fromUri, toPath);
                }
            }
            if ("com.belridor.kpoplengkap.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // enable seek on download ready
                String fromUri = data.getStringExtra("com.belridor.kpoplengkap.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // True when the current map should record this download: it was requested
                    // under currentFile, or the map already has the URI.
                    boolean localChange = isCurrentFile || cache.contains(fromUri);
                    if (localChange) {
                        String toPath = data.getStringExtra("com.belridor.kpoplengkap.extra.TO_PATH");
                        cache.setHasFile(fromUri, true);
                        cache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        // has autoplay?
                        boolean autoplay = data.getBooleanExtra("com.belridor.kpoplengkap.extra.AUTOPLAY", false);
                        if (autoplay) {
                            // get PendingIntent for autoplay, if any
                            PendingIntent pendingIntent = (PendingIntent) data.getParcelableExtra("com.belridor.kpoplengkap.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    // A cancelled PendingIntent only means no playback; the
                                    // download result stands and processing continues.
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // accommodate multiple concurrent downloads
                        boolean doCancelReleaseForegroundHold = isCurrentFile || isPending(fromUri);
                        // manage pending downloads
                        if (pendingUrls != null) {
                            // isPending was read into doCancelReleaseForegroundHold before this
                            // removal; reading it afterwards would always give false, and the hold
                            // would not be released.
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        // broadcast downloaded status
                        broadcastDownloaded(fromUri, toPath);
                        if (doCancelReleaseForegroundHold) {
                            // decrement active download count
                            if (--activeDownloads <= 0) {
                                // reset
                                activeDownloads = 0;
                                // check if pending changes and save
                                saveIfChanged();
                                // ask to close
                                stopForeground(true);
                            }
                        }
                    }

                    // A download made under another cache file is handed to AudioCacheUpdater with
                    // the original extras plus the owning file name, KEY and PATH, so that file
                    // records it. AudioCacheUpdaterReceiver later handles the SAVED result, fires
                    // autoplay and releases the hold.
                    if (!isCurrentFile) {
                        // download marked when audiocache map has no mapping
                        // to prevent further duplicate action, spawn an update
                        String toPath = data.getStringExtra("com.belridor.kpoplengkap.extra.TO_PATH");
                        if (fromFilename != null && !fromFilename.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {
                            Intent intent = new Intent("com.belridor.kpoplengkap.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (data != null)
                                intent.putExtras(data.getExtras());
                            intent.putExtra("com.belridor.kpoplengkap.extra.AUDIO_CACHE_FILENAME", fromFilename);
                            intent.putExtra("com.belridor.kpoplengkap.extra.KEY", fromUri);
                            intent.putExtra("com.belridor.kpoplengkap.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, intent);
                        }
                    }
                }
            }
            // Only redraws the notification: no state, pending or counter change. Example: a
            // TO_PATH of "cache/x.mp3" shows as "x.mp3", and if there is no slash, a backslash is
            // used as the separator.
            if ("com.belridor.kpoplengkap.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = data.getStringExtra("com.belridor.kpoplengkap.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentFile || cache.contains(fromUri))) {
                    long loaded = data.getLongExtra("com.belridor.kpoplengkap.extra.PROGRESS_BYTES", 0);
                    long total = data.getLongExtra("com.belridor.kpoplengkap.extra.TOTAL_BYTES", 0);
                    String toPath = data.getStringExtra("com.belridor.kpoplengkap.extra.TO_PATH");
                    // show the file name only
                    if (toPath == null)
                        toPath = "";
                    else {
                        int index = toPath.lastIndexOf('/');
                        if (index < 0)
                            index = toPath.lastIndexOf('\\');
                        if (index >= 0)
                            toPath = toPath.substring(index + 1);
                    }
                    Notification notification = getNotificationBuilder().setContentText(toPath)
                            .setProgress((int) total, (int) loaded, false)
                            .build();
                    // Reuses the id passed to startForeground, so the foreground notification is
                    // updated in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            // The item is always marked CANCELLED, but the hold is released only for current-file
            // or pending downloads, matching the holds that download took.
            if ("com.belridor.kpoplengkap.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = data.getStringExtra("com.belridor.kpoplengkap.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentFile || cache.contains(fromUri))) {
                    cache.setState(fromUri, CacheItem.CacheState.CANCELLED);
                    // realize cancellation and remove associations
                    if (isCurrentFile || isPending(fromUri)) {
                        // manage pending downloads
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        // decrement active download count
                        if (--activeDownloads <= 0) {
                            // reset
                            activeDownloads = 0;
                            // check if pending changes and save
                            saveIfChanged();
                            // ask to close
                            stopForeground(true);
                        }
                    }
                }
            }
            // A non-empty ERROR_MESSAGE is forwarded together with the URI; otherwise the generic
            // ERROR broadcast is sent, which carries no URI.
            if ("com.belridor.kpoplengkap.FileDownloader.broadcast.ERROR".equals(action)) {
                // set state to error
                String fromUri = data.getStringExtra("com.belridor.kpoplengkap.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentFile || cache.contains(fromUri))) {
                    cache.setState(fromUri, CacheItem.CacheState.ERROR);
                    // get the user-visible error message, if any
                    String message = data.getStringExtra("com.belridor.kpoplengkap.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        broadcastErrorMessage(fromUri, message);
                    } else
                        broadcastError();
                    // realize cancellation and remove associations
                    if (isCurrentFile || isPending(fromUri)) {
                        // manage pending downloads
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        // decrement active download count
                        if (--activeDownloads <= 0) {
                            // reset
                            activeDownloads = 0;
                            // check if pending changes and save
                            saveIfChanged();
                            // ask to close
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Results whose name differs from savingFile are ignored. Only SAVED advances lastSaveTime;
     * CANCELLED and ERROR leave it unchanged, so hasChangesSinceSave stays true and the next
     * saveIfChanged tries again. Each of the three frees savingFile and then starts any queued
     * load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent data) {
            String action = data.getAction();
            if ("com.belridor.kpoplengkap.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // file saved
                // after this callback, saver is available again; check for queued load
                String filename = data.getStringExtra("com.belridor.kpoplengkap.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // broadcast status
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else
            if ("com.belridor.kpoplengkap.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // cancelled
                String filename = data.getStringExtra("com.belridor.kpoplengkap.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    // after this callback, saver is available again; check for queued load
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else
            if ("com.belridor.kpoplengkap.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // error
                String filename = data.getStringExtra("com.belridor.kpoplengkap.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    // after this callback, saver is available again; check for queued load
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles two kinds of load: a normal load started by loadFile, and a merge-and-delete load
     * started by mergeAndDelete with the MERGE_AND_DELETE extra. mergeAndDelete never sets
     * loadingFile, so merge results never clear it.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent data) {
            String action = data.getAction();
            if ("com.belridor.kpoplengkap.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // load complete
                String filename = data.getStringExtra("com.belridor.kpoplengkap.extra.FILENAME");
                // On a normal LOADED, only a name equal to currentFile is handled:
                // switchCurrentCache with merging on adopts the registered map, folds the previous
                // current map into it, stamps lastChangeTime, and clears loadingFile. A normal
                // LOADED for any other name is dropped.
                if (filename == null || filename.length() <= 0)
                    return;
                // mergeAndDelete option; cached data in non-current cache file is to be
                // merged and deleted
                boolean mergeAndDelete = data.getBooleanExtra("com.belridor.kpoplengkap.extra.MERGE_AND_DELETE", false);
                // Only a non-current name with a registered map is merged. Example: current
                // "main", merging "old": the map of "old" takes the entries of "main", becomes
                // current, and is registered as "main"; then the "old" file is deleted, flagged
                // not found, and removed from the registry, so a later mergeAndDelete("old")
                // returns at once.
                if (mergeAndDelete) {
                    boolean deleted = false;
                    // assume non-current
                    if (filename != null && filename.length() > 0 &&
                            !filename.equals(currentFile)) {
                        AudioCacheMap fileCache = findCache(filename);
                        if (fileCache != null) {
                            // merge but not save immediately
                            if (fileCache != null) {
                                fileCache.removalListener = removalListener;
                                fileCache.statusListener = statusListener;
                                if (fileCache != cache && cache != null) {
                                    fileCache.merge(cache);
                                }
                                cache = fileCache;
                                AudioCacheService.registerCache(currentFile, cache);
                            }
                            // delete the merged cache file
                            File file = getFileStreamPath(filename);
                            String path = file.getAbsolutePath();
                            if (file.exists()) {
                                new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                                    @Override
                                    public final void onDeleted(boolean deleted) {
                                    }
                                }).execute(path);
                            }
                            // mark the cache file as not found
                            AudioCacheService.markNotFound(AudioCacheService.this, filename);
                            // unregister cache
                            if (filename != null && filename.length() > 0) {
                                if (caches != null)
                                    caches.remove(filename);
                            }
                            deleted = true;
                        }
                    }
                    // lastChangeTime is stamped so that the next saveIfChanged writes the merged
                    // data under currentFile; nothing is saved here.
                    if (deleted) {
                        // update change time
                        lastChangeTime = System.currentTimeMillis();
                        // broadcast status
                        broadcastLoaded(filename);
                    }
                } else
                // re-map cache into new cache when current cache file changes
                if (filename.equals(currentFile)) {
                    // load into current context
                    switchCurrentCache(filename, true);
                    // after this callback, loader is available again; check for queued load
                    if (filename.equals(queuedFile))
                        queuedFile = "";
                    // update change time
                    lastChangeTime = System.currentTimeMillis();
                    // broadcast status
                    broadcastLoaded(filename);
                    // loaded
                    loadingFile = "";
                }
           } else
            if ("com.belridor.kpoplengkap.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // cancelled
                String filename = data.getStringExtra("com.belridor.kpoplengkap.extra.FILENAME");
                // Only a result for the load in flight is reported, and the guard is freed so that
                // name can be loaded again.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else
            if ("com.belridor.kpoplengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = data.getStringExtra("com.belridor.kpoplengkap.extra.FILENAME");
                boolean mergeAndDelete = data.getBooleanExtra("com.belridor.kpoplengkap.extra.MERGE_AND_DELETE", false);
                // During merge-and-delete, a missing file is flagged so mergeAndDelete skips it
                // next time, and no broadcast is sent. For a normal load in flight, it is reported
                // as a generic error and the load guard is freed.
                if (mergeAndDelete) {
                    // mark the cache file as not found
                    markNotFound(AudioCacheService.this, filename);
                } else
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else
            if ("com.belridor.kpoplengkap.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // error
                String filename = data.getStringExtra("com.belridor.kpoplengkap.extra.FILENAME");
                // mergeAndDelete option;
                boolean mergeAndDelete = data.getBooleanExtra("com.belridor.kpoplengkap.extra.MERGE_AND_DELETE", false);
                // Errors from merge-and-delete loads are neither reported nor flagged, so a later
                // mergeAndDelete call tries that file again.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles results of the AudioCacheUpdater requests started for downloads made under another
     * cache file; the URI comes in the KEY extra. It never changes states in the current map.
     * Foreground holds are released only for URIs still pending, so results for URIs that are not
     * pending release nothing.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent data) {
            String action = data.getAction();

            if ("com.belridor.kpoplengkap.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // set state to downloaded
                String fromUri = data.getStringExtra("com.belridor.kpoplengkap.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = data.getStringExtra("com.belridor.kpoplengkap.extra.PATH");
                    // has autoplay?
                    boolean autoplay = data.getBooleanExtra("com.belridor.kpoplengkap.extra.AUTOPLAY", false);
                    if (autoplay) {
                        // get PendingIntent for autoplay, if any
                        PendingIntent pendingIntent = (PendingIntent) data.getParcelableExtra("com.belridor.kpoplengkap.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // accommodate multiple concurrent downloads
                    boolean doCancelReleaseForegroundHold = isPending(fromUri);
                    // manage pending downloads
                    if (pendingUrls != null) {
                        // As in FileDownloaderReceiver, pending status is read before this
                        // removal, or the hold would never be released.
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null;
                    }
                    // broadcast downloaded status
                    broadcastDownloaded(fromUri, toPath);
                    if (doCancelReleaseForegroundHold) {
                        // decrement active download count
                        if (--activeDownloads <= 0) {
                            // reset
                            activeDownloads = 0;
                            // check if pending changes and save
                            saveIfChanged();
                            // ask to close
                            stopForeground(true);
                        }
                    }
                }
            } else
            if ("com.belridor.kpoplengkap.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // realize cancellation and remove associations
                String fromUri = data.getStringExtra("com.belridor.kpoplengkap.extra.KEY");
                // A CANCELLED or ERROR for a URI that is not pending is ignored entirely.
                if (fromUri != null && fromUri.length() > 0 &&
                        isPending(fromUri)) {
                    // manage pending downloads
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null;
                    }
                    // decrement active download count
                    if (--activeDownloads <= 0) {
                        // reset
                        activeDownloads = 0;
                        // check if pending changes and save
                        saveIfChanged();
                        // ask to close
                        stopForeground(true);
                    }
                }
            } else
            if ("com.belridor.kpoplengkap.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // realize failure and remove associations
                String fromUri = data.getStringExtra("com.belridor.kpoplengkap.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 &&
                        isPending(fromUri)) {
                    // manage pending downloads
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null;
                    }
                    // decrement active download count
                    if (--activeDownloads <= 0) {
                        // reset
                        activeDownloads = 0;
                        // check if pending changes and save
                        saveIfChanged();
                        // ask to close
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /// utilities

    public final void selectFile(String filename) {
        // A null filename throws NullPointerException here; an empty one is ignored.
        if (filename.length() <= 0)
            return;
        // Selecting the current file again while a map is live does nothing, not even a reload.
        if (cache != null && filename.equals(currentFile))
            // file is already selected
            return;
        // select specified file
        boolean current = cache != null;
        // With a live map but no file chosen yet, as after onCreate, items touched so far are
        // merged into the selected file's map. With a file already chosen, that file is saved
        // first and the new map starts without merging. With no live map, as after onDestroy, the
        // switch happens without merging.
        if (current && (currentFile == null || currentFile.length() <= 0)) {
            // services initialized but the first load is happening or has just
            // completed; no info on current cache file yet
            switchCurrentCache(filename, true);
        } else
        if (current) {
            // save current cache map first
            saveCurrentCache();
            // then switch
            switchCurrentCache(filename, false);
        } else
            switchCurrentCache(filename, false);
    }

    /**
     * A null filename throws NullPointerException. The call is skipped for an empty name, a name
     * flagged not found, or the current file, since merging the current file into itself and then
     * deleting it would lose it. loadingFile is not touched, so this call neither blocks loadFile
     * nor is blocked by it.
     */
    public final void mergeAndDelete(String filename) {
        if (filename.length() <= 0 || isNotFound(this, filename) ||
                filename.equals(currentFile))
            return;
        // merge and delete the specified cache file
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.belridor.kpoplengkap.extra.FILENAME", filename);
        intent.putExtra("com.belridor.kpoplengkap.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }

    /**
     * Returns false for a null map, an empty URI, disabled caching, or a URI with no recorded
     * file; otherwise it returns true at once. When a file is deleted asynchronously, the outcome
     * arrives later as a DELETED or ERROR broadcast.
     */
    public final boolean deleteItem(final String fromUri) {
        if (cache == null || fromUri == null || fromUri.length() <= 0)
            return false;
        // check cache delete option
        if (!CachePrefs.isCacheEnabled())
            // cannot delete
            return false;
        if (cache.hasFile(fromUri)) {
            // file exists
            String path = cache.getPath(fromUri);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                // If the file is already gone from disk, the flag and state are corrected right
                // away; the status change is broadcast, but no DELETED broadcast is sent.
                if (file.exists()) {
                    new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                        @Override
                        public final void onDeleted(boolean deleted) {
                            if (deleted) {
                                cache.setHasFile(fromUri, false);
                                cache.setState(fromUri, CacheItem.CacheState.READY);
                                // broadcast status
                                broadcastDeleted(fromUri, path);
                            } else
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(path);
                } else {
                    cache.setHasFile(fromUri, false);
                    cache.setState(fromUri, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Only a QUEUED or DOWNLOADING item is cancelled; nothing local changes here. FileDownloader's
     * CANCELLED broadcast later marks the item, clears its pending entry and releases its hold.
     */
    public final void cancelDownload(String fromUri) {
        if (cache == null || fromUri == null || fromUri.length() <= 0)
            return;
        CacheItem.CacheState state = cache.getState(fromUri);
        if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
            Intent intent = new Intent("com.belridor.kpoplengkap.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.belridor.kpoplengkap.extra.FROM_URI", fromUri);
            intent.putExtra("com.belridor.kpoplengkap.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.belridor.kpoplengkap.extra.AUDIO_CACHE_FILENAME", currentFile);
            startService(intent);
        }
    }

    /**
     * The getters below fall back to neutral values (empty item, false, "") when cache is null, as
     * after onDestroy.
     */
    public final CacheItem getItem(String key) {
        return cache != null ? cache.getItem(key) : CacheItem.empty();
    }

    public final boolean containsItem(String key) { return cache != null ? cache.contains(key) : false; }

    public final boolean hasFile(String key) { return cache != null ? cache.hasFile(key) : false; }

    public final String getItemPath(String key) { return cache != null ? cache.getPath(key) : ""; }

    public final String getItemFileName(String key) { return cache != null ? cache.getFileName(key) : ""; }

    /**
     * Sets the map's has-file flag, the same flag download checks before reusing a cached file.
     */
    public final void setItemFlag(String key, boolean flag) {
        if (cache != null)
            cache.setHasFile(key, flag);
    }

    public final void setItemState(String key, CacheItem.CacheState state) {
        if (cache != null)
            cache.setState(key, state);
    }

    public final void setItemPriority(String key, int priority) {
        if (cache != null)
            cache.setPriority(key, priority);
    }


    /**
     * Sets priority and state in one call on the current map; it does nothing when there is no
     * map.
     */
    public final void setItemStateWithPriority(String key, int priority, CacheItem.CacheState state) {
        if (cache != null)
            cache.setStateWithPriority(key, priority, state);
    }


    /**
     * Returns "" without a live map; download uses this directory both to create the folder and to
     * place new files.
     */
    public final String getCacheDirectory() {
        return cache != null ? cache.getDirectory() : "";
    }

}
