/*
 * Runs an Android service that holds an in-memory audio cache map, starts downloads of remote
 * audio into it, deletes cached files, and saves or reloads the map through separate saver, loader
 * and updater services. Work goes to those services by intents, and their results come back as
 * local broadcasts that four inner receivers, registered in onCreate, turn into status changes,
 * pending-set updates and this service's own rebroadcasts. A static registry maps cache filenames
 * to maps, so a map can be found by filename anywhere in the process. Each enqueued download
 * raises a counter and shows a foreground notification. Each end path lowers the counter, and at
 * zero the map is saved if changed and the notification is dropped. Change tracking compares the
 * time of the last status change with the start time of the last completed save.
 */
package com.garnetro.doctorandroid89;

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
 * Bound clients get a ServiceBinder wrapping this instance, and started clients send action
 * intents. The current map, the filenames in flight, the pending keys and the download count are
 * all touched from lifecycle callbacks and from local broadcast receivers, which
 * LocalBroadcastManager delivers on the main thread.
 */
public class AudioCacheService extends Service implements StatusReporter {

    /**
     * Prefix of the boolean preference written by markNotFound; the full key is this prefix
     * followed by the cache filename.
     */
    private static final String PREF_NOTFOUND_PREFIX = "notfound_";
    private static final String PREF_FILE = "AudioCacheService";
    /**
     * Every local broadcast this service sends starts with this prefix. The receivers for the
     * helper services build their own prefix by replacing its AudioCache segment, for example with
     * FileDownloader.
     */
    private static final String BROADCAST_PREFIX = "com.example.doctorandroid89.AudioCache.broadcast.";
    /**
     * Prefix for the actions handled by onStartCommand, followed by a verb such as START or
     * DOWNLOAD.
     */
    private static final String ACTION_PREFIX = "com.example.doctorandroid89.AudioCache.action.";
    /**
     * Shared prefix for every intent extra key, both sent and read, so the helper services must
     * use the same keys.
     */
    private static final String EXTRA_PREFIX = "com.example.doctorandroid89.extra.";
    /**
     * First constructor argument of each map created here, also returned by defaultCacheSize.
     */
    private static final int DEFAULT_MAX_ITEM_COUNT = 1024;

    /**
     * Process-wide registry keyed by cache filename and created lazily by registerMap; being
     * static, its entries outlive any one service instance.
     */
    private static Map<String,AudioCacheMap> cacheMaps; // maps by cache filename

    /**
     * Turns the map's per-item deletion results into DELETED or ERROR broadcasts; installed on
     * every map this service adopts.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(String key, String path, boolean succeeded) {
            if (succeeded)
                broadcastDeleted(key, path);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * The map that all item queries and updates go through. selectFile and mergeAndDelete replace
     * it and onDestroy sets it to null, which is why the accessors below check for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(DEFAULT_MAX_ITEM_COUNT, deleteListener);
    /**
     * Name of the cache file the current map belongs to. It stays empty until selectFile runs and
     * is the fallback filename for SAVE_CACHE and LOAD_CACHE.
     */
    String currentFilename = "";

    /**
     * Optional extra listener that gets each status change after the broadcast; while null, only
     * the broadcast goes out.
     */
    private StatusReporter.StatusListener statusListener;
    /**
     * Installed as the map's status listener. Each item status change stamps changeTime, so
     * hasChangedSinceSave turns true, and is then rebroadcast as STATUS_CHANGE with the status
     * name and key.
     */
    private StatusReporter.StatusListener statusRelay = new StatusReporter.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.ItemStatus status) {
            changeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PREFIX + "STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
            intent.putExtra(EXTRA_PREFIX + "FILE", key);
            broadcaster.sendBroadcast(intent);

            if (statusListener != null)
                statusListener.onStatusChanged(key, status);
        }
    };

    /**
     * savedTime takes the savingTime of the save whose SAVED reply matched, so it marks the start
     * of the last completed save, not its end.
     */
    private long savedTime;
    private long savingTime;
    /**
     * Time of the last status change or load; compared with savedTime to decide whether a save is
     * needed.
     */
    private long changeTime;
    /**
     * Filename being saved or loaded, or empty. A second request for the same name is ignored
     * until the matching reply clears it.
     */
    private String savingFilename;
    private String loadingFilename;
    /**
     * When non-empty, loaded as soon as the in-flight save ends, whatever the outcome of that
     * save.
     */
    private String queuedFilename = "";

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads entered through startDownloadForeground that have not yet reached
     * finishDownload; the foreground notification stays up while it is above zero.
     */
    private int activeDownloads;

    /**
     * Each non-null receiver is registered with the local broadcaster; a null field means not
     * registered.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    LocalBroadcastManager broadcaster;
    /**
     * Keys whose download is in flight. The set is created on the first add and set back to null
     * once empty; it blocks duplicate enqueues and decides which end events call finishDownload.
     */
    private Set<String> pendingSet;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder holding this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind, rather than onBind, when clients bind
        // again.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // All broadcasts sent and received here stay within the process through
        // LocalBroadcastManager.
        broadcaster = LocalBroadcastManager.getInstance(this);
        Connectivity.setContext(getApplicationContext());

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from Android O on, and the id audio_cache must match the one given
        // to the notification builder. Low importance with lights, vibration and badge turned off
        // keeps download progress quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The field initializer normally supplies a map. It is replaced here only if it is null or
        // the shared EMPTY map, and the status relay is attached either way.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(DEFAULT_MAX_ITEM_COUNT, deleteListener);
        cacheMap.statusListener = statusRelay;

        // Each receiver is registered only once. onDestroy unregisters it and nulls the field, so
        // a later onCreate registers a fresh one.
        if (downloaderReceiver == null) {
            // The replace turns the AudioCache segment of the prefix into FileDownloader, which
            // gives the downloader's broadcast prefix; the filter then lists its five event names
            // after it.
            IntentFilter intentFilter = new IntentFilter(BROADCAST_PREFIX.replace("AudioCache", "FileDownloader") + "DOWNLOADED");
            intentFilter.addAction(BROADCAST_PREFIX.replace("AudioCache", "FileDownloader") + "DOWNLOADING");
            intentFilter.addAction(BROADCAST_PREFIX.replace("AudioCache", "FileDownloader") + "PROGRESS");
            intentFilter.addAction(BROADCAST_PREFIX.replace("AudioCache", "FileDownloader") + "CANCELLED");
            intentFilter.addAction(BROADCAST_PREFIX.replace("AudioCache", "FileDownloader") + "ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcaster.registerReceiver(downloaderReceiver, intentFilter);
        }
        // The saver receiver takes SAVED, CANCELLED and ERROR; savingFilename is reset so that no
        // save counts as in flight.
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(BROADCAST_PREFIX.replace("AudioCache", "AudioCacheSaver") + "SAVED");
            intentFilter.addAction(BROADCAST_PREFIX.replace("AudioCache", "AudioCacheSaver") + "CANCELLED");
            intentFilter.addAction(BROADCAST_PREFIX.replace("AudioCache", "AudioCacheSaver") + "ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, intentFilter);
                savingFilename = "";
            }
        }
        // Same pattern for the loader, which also reports FILE_NOT_FOUND; clearing loadingFilename
        // keeps the first load from being filtered out.
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(BROADCAST_PREFIX.replace("AudioCache", "AudioCacheLoader") + "LOADED");
            intentFilter.addAction(BROADCAST_PREFIX.replace("AudioCache", "AudioCacheLoader") + "FILE_NOT_FOUND");
            intentFilter.addAction(BROADCAST_PREFIX.replace("AudioCache", "AudioCacheLoader") + "CANCELLED");
            intentFilter.addAction(BROADCAST_PREFIX.replace("AudioCache", "AudioCacheLoader") + "ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, intentFilter);
                loadingFilename = "";
            }
        }
        // The updater reports under its own prefix, with the same three result names as the saver.
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(BROADCAST_PREFIX.replace("AudioCache", "AudioCacheUpdater") + "SAVED");
            intentFilter.addAction(BROADCAST_PREFIX.replace("AudioCache", "AudioCacheUpdater") + "CANCELLED");
            intentFilter.addAction(BROADCAST_PREFIX.replace("AudioCache", "AudioCacheUpdater") + "ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcaster.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Each action string is the action prefix plus a verb; unknown actions fall through and do
        // nothing.
        final String action = intent.getAction();
        if (action.equals(ACTION_PREFIX + "START")) {
            // nothing
        } else if (action.equals(ACTION_PREFIX + "SAVE_CACHE")) {
            String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
            // An empty or missing filename falls back to currentFilename. If that is empty too,
            // startSaver rejects the empty name and nothing is saved.
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0)
                    filename = currentFilename;
            }
            // With ONLY_IF_CHANGED set, the save runs only when a status change or load happened
            // after the start of the last completed save.
            boolean ignoreIfUnchanged = intent.getBooleanExtra(EXTRA_PREFIX + "ONLY_IF_CHANGED", false);
            if (!ignoreIfUnchanged || hasChangedSinceSave()) {
                save(filename);
            }
        } else if (action.equals(ACTION_PREFIX + "LOAD_CACHE")) {
            String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0)
                    filename = currentFilename;
            }
            startLoader(filename);
        } else if (action.equals(ACTION_PREFIX + "SET_ITEM")) {
            // empty case, nothing to do
        } else if (action.equals(ACTION_PREFIX + "DOWNLOAD")) {
            // FROM_URI is the download source and also the item's key in the map.
            String url = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
            boolean force = intent.getBooleanExtra(EXTRA_PREFIX + "OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_PREFIX + "AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT");
            enqueueDownload(url, force, autoplay, autoplayIntent);
        } else if (action.equals(ACTION_PREFIX + "DELETE")) {
            String key = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
            delete(key);
        }

        // START_NOT_STICKY means that if the system kills the service, it is not restarted unless
        // new start intents arrive.
        return START_NOT_STICKY;
    }

    /**
     * Each call must be matched by one finishDownload. Repeated calls reuse the same notification
     * id, so only one notification shows.
     */
    private void startDownloadForeground(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves under the current filename only when hasChangedSinceSave is true; with an empty
     * currentFilename, startSaver ignores the request.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    final void save(String filename) {
        startSaver(filename, cacheMap);
    }

    private void startSaver(String filename, AudioCacheMap map) {
        // Rejects empty names, a null map and a filename already being saved. The saver receiver
        // clears savingFilename when the matching SAVED, CANCELLED or ERROR arrives.
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            // The intent carries only the filename, so the map is published in the static registry
            // under that name before the saver starts.
            registerMap(filename, map);
            saveIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
            savingFilename = filename;
            // Taken before the save starts, so any status change during the save is later than
            // savedTime and keeps hasChangedSinceSave true. For example, a save starts at 1000 and
            // a change comes at 1005; SAVED then sets savedTime to 1000, and since 1005 > 1000
            // another save is still needed.
            savingTime = System.currentTimeMillis();
            // ContextCompat uses startForegroundService on Android O and later and plain
            // startService before that.
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    final void startLoader(String filename) {
        // Ignores empty names and a load of the file already in flight; the loader receiver clears
        // loadingFilename when that load ends.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
            loadingFilename = filename;
            startService(loadIntent);
            // A load that starts here satisfies any queued request for the same file.
            if (filename.equals(queuedFilename))
                queuedFilename = "";
        }
    }

    /**
     * A null map removes the entry rather than storing it, since ConcurrentHashMap rejects null
     * values; null or empty filenames are ignored.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (map != null)
                    cacheMaps.put(filename, map);
                else
                    cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for an empty name, for an unknown name, or before the registry exists.
     */
    public static AudioCacheMap getMap(String filename) {
        AudioCacheMap map = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null)
            map = cacheMaps.get(filename);
        return map;
    }

    /**
     * Makes filename the current cache file. With no registered map, a fresh empty map is
     * registered and a load is started, and the LOADED reply for that file calls back here with
     * merge set. With a registered map, that map takes over the listeners and, if merge is set and
     * it differs, absorbs the items of the map it replaces.
     */
    final void selectFile(String filename, boolean merge) {
        AudioCacheMap map = getMap(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(DEFAULT_MAX_ITEM_COUNT, deleteListener);
            cacheMap.statusListener = statusRelay;
            registerMap(filename, cacheMap);
            startLoader(filename);
        } else {
            map.deleteListener = deleteListener;
            map.statusListener = statusRelay;
            if (merge && cacheMap != null && map != cacheMap)
                map.mergeFrom(cacheMap);
            cacheMap = map;
        }

        // Set in both branches, so the LOADED reply for this filename matches currentFilename.
        currentFilename = filename;
    }

    /**
     * Both times start at zero, so nothing counts as changed until a status change or a load
     * stamps changeTime.
     */
    private boolean hasChangedSinceSave() {
        return changeTime > savedTime;
    }

    private void addPending(String key) {
        if (pendingSet == null)
            pendingSet = new ArraySet<>();
        pendingSet.add(key);
    }

    /**
     * False for a null key and whenever nothing is pending.
     */
    final boolean isPending(String key) {
        return pendingSet != null && key != null && pendingSet.contains(key);
    }

    public final boolean download(String key) {
        return enqueueDownload(key, false, false, null);
    }

    /**
     * Built once and then reused, so later setContentText and setProgress calls update the same
     * builder for the download notification.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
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
     * Returns true when the key is already pending, already cached on disk, or its download was
     * started. Returns false when the key is empty, the map is null or the device is offline.
     * Every path past the pending check enters the foreground first, and unless a download was
     * started it calls finishDownload to undo that.
     */
    public final boolean enqueueDownload(String fromUri, boolean isForced, boolean forAutoplay, PendingIntent autoplayIntent) {
        boolean isStarted = false;
        // A second request for a key in flight returns at once without touching the download
        // counter.
        if (isPending(fromUri))
            return true;

        NotificationCompat.Builder builder = getNotificationBuilder();
        Notification initialNotification = builder.setContentText("").build();
        startDownloadForeground(initialNotification);

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // isForced only skips this cached check; the request sent below always carries
            // OVERWRITE false.
            if (!isForced && cacheMap.isCached(fromUri)) {
                String toFilePath = cacheMap.getPath(fromUri);
                File toFile = new File(toFilePath);
                // A cached entry whose file is gone falls through and is downloaded again.
                if (toFile.exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.ItemStatus.READY);
                    broadcastAlreadyCached(fromUri, toFilePath);
                    finishDownload();
                    return true;
                }
            }
            if (Connectivity.isOnline()) {
                // The status stays QUEUED until the downloader's DOWNLOADING broadcast moves it to
                // DOWNLOADING.
                cacheMap.setStatus(fromUri, CacheItem.ItemStatus.QUEUED);
                File cacheDir = new File(cacheMap.getDirectory());
                cacheDir.mkdirs();
                // The path is created and stored before the intent is built, so TO_PATH reads back
                // the stored path.
                String toFilePath = cacheMap.createPath(fromUri);
                cacheMap.setPath(fromUri, toFilePath);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra(EXTRA_PREFIX + "FROM_URI", fromUri);
                downloadIntent.putExtra(EXTRA_PREFIX + "TO_PATH", cacheMap.getPath(fromUri));
                downloadIntent.putExtra(EXTRA_PREFIX + "ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra(EXTRA_PREFIX + "AUTOPLAY", forAutoplay);
                // Carries the current cache filename so that FileDownloaderReceiver can tell
                // whether the result belongs to the current map or must go to the updater.
                downloadIntent.putExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra(EXTRA_PREFIX + "TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    downloadIntent.putExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT", autoplayIntent);
                downloadIntent.putExtra(EXTRA_PREFIX + "OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(downloadIntent);
                // Marked pending only after the downloader has started; the receivers remove the
                // key and call finishDownload when the download ends.
                addPending(fromUri);
                isStarted = true;
            }
        }
        if (!isStarted)
            finishDownload();
        return isStarted;
    }

    /**
     * Returns true only when the device is online and the key is cached, even if the stored path
     * is empty and nothing is done. Offline or uncached keys return false and are left untouched.
     * An existing file is deleted asynchronously and reported by broadcast, while a missing file
     * is just unpinned and reset to READY at once.
     */
    public final boolean delete(final String key) {
        boolean isStarted = false;
        if (cacheMap != null &&
                key != null && key.length() > 0) {
            if (Connectivity.isOnline()) {
                if (cacheMap.isCached(key)) {
                    final String filePath = cacheMap.getPath(key);
                    if (filePath != null && filePath.length() > 0) {
                        File file = new File(filePath);
                        if (file.exists()) {
                            FileDeleter fileDeleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                @Override
                                public final void onResult(boolean succeeded) {
                                    // On success the item is unpinned and reset to READY before
                                    // DELETED is broadcast; on failure only an ERROR naming the
                                    // path is sent.
                                    if (succeeded) {
                                        cacheMap.setPinned(key, false);
                                        cacheMap.setStatus(key, CacheItem.ItemStatus.READY);
                                        broadcastDeleted(key, filePath);
                                    } else {
                                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
                                    }
                                }
                            });
                            fileDeleter.execute(filePath);
                        } else {
                            cacheMap.setPinned(key, false);
                            cacheMap.setStatus(key, CacheItem.ItemStatus.READY);
                        }
                    }
                    isStarted = true;
                }
            }
        }
        return isStarted;
    }

    /**
     * This accessor and the ones below it pass through to the current map. While cacheMap is null,
     * as it is after onDestroy, they fall back to an empty string, false, CacheItem.empty() or
     * doing nothing.
     */
    public final String getCacheDirectory() {
        String directory = "";
        if (cacheMap != null)
            directory = cacheMap.getDirectory();
        return directory;
    }

    public final CacheItem getItem(String key) {
        CacheItem item;
        if (cacheMap != null)
            item = cacheMap.getItem(key);
        else
            item = CacheItem.empty();
        return item;
    }

    public final boolean isDownloaded(String key) {
        boolean isDownloaded = false;
        if (cacheMap != null)
            isDownloaded = cacheMap.isDownloaded(key);
        return isDownloaded;
    }

    public final boolean isCached(String key) {
        boolean isCached = false;
        if (cacheMap != null)
            isCached = cacheMap.isCached(key);
        return isCached;
    }

    public final void setPinned(String key, boolean pinned) {
        if (cacheMap != null) {
            cacheMap.setPinned(key, pinned);
        }
    }

    public final void setProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setStatus(String key, CacheItem.ItemStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    public final void setProgressAndStatus(String key, int progress, CacheItem.ItemStatus status) {
        if (cacheMap != null) {
            cacheMap.setProgressAndStatus(key, progress, status);
        }
    }

    public final String getPath(String key) {
        String path = "";
        if (cacheMap != null) {
            path = cacheMap.getPath(key);
        }
        return path;
    }

    public final String getFileName(String key) {
        String filename = "";
        if (cacheMap != null) {
            filename = cacheMap.getFileName(key);
        }
        return filename;
    }

    @Override
    public void onDestroy() {
        // Receivers go first, so no further broadcast reaches this instance while it is torn down.
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs after the saver receiver is unregistered, so the SAVED reply for this save does not
        // update this instance's savedTime.
        saveIfChanged(); // if save is in progress, flag set to avoid another
        // A registered map outlives the service in the static registry, so its listeners are
        // detached to stop callbacks into this destroyed instance.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Every broadcast below carries CATEGORY_DEFAULT, the same category the receivers in this file
     * add to their filters; FROM_URI holds the item key and TO_PATH the file path.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PREFIX + "DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "FROM_URI", key);
        intent.putExtra(EXTRA_PREFIX + "TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastAlreadyCached(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PREFIX + "ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "FROM_URI", key);
        intent.putExtra(EXTRA_PREFIX + "TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PREFIX + "LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PREFIX + "CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PREFIX + "DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "FROM_URI", key);
        intent.putExtra(EXTRA_PREFIX + "TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty FILE extra and no message, for failures not tied to one item.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PREFIX + "ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PREFIX + "ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        intent.putExtra(EXTRA_PREFIX + "FILE", key);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Records in the private preferences that the named file could not be found, under the
     * notfound_ prefix. apply writes asynchronously, and empty names are skipped.
     */
    private static void markNotFound(Context context, String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(PREF_NOTFOUND_PREFIX + key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Folds the map registered under another filename into the current one and retires that file.
     * The other map absorbs the current items, becomes cacheMap and is re-registered under
     * currentFilename. The other file is then deleted in the background, marked not found and
     * dropped from the registry. Returns false and changes nothing when the name is empty, equals
     * currentFilename or has no registered map.
     */
    private boolean mergeAndDelete(String filename) {
        boolean is_deleted = false;
        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
            AudioCacheMap map = getMap(filename);
            if (map != null) {
                if (map != null) {
                    map.deleteListener = deleteListener;
                    map.statusListener = statusRelay;
                    if (map != cacheMap && cacheMap != null)
                        map.mergeFrom(cacheMap);
                    cacheMap = map;
                    registerMap(currentFilename, cacheMap);
                }
                // getFileStreamPath resolves the name inside the app's private files directory.
                File file = getFileStreamPath(filename);
                String storedPath = file.getAbsolutePath();
                if (file.exists()) {
                    FileDeleter fileDeleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public final void onResult(boolean succeeded) {
                        }
                    });
                    fileDeleter.execute(storedPath);
                }

                // Marked not found even when the file was already gone, so the name reads as
                // absent in the preferences either way.
                AudioCacheService.markNotFound(this, filename);
                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                    cacheMaps.remove(filename);
                }

                is_deleted = true;
            }
        }
        return is_deleted;
    }

    /**
     * Dropping the set once it empties lets isPending answer false without a lookup.
     */
    private void removePending(String key) {
        if (pendingSet != null) {
            pendingSet.remove(key);
            if (pendingSet.isEmpty())
                pendingSet = null;
        }
    }

    /**
     * Each end of a download lowers the counter, and only when none remain is the map saved if
     * changed and the foreground notification removed. With two downloads running, the count goes
     * from 2 to 1 and the notification stays, then from 1 to 0. The clamp keeps extra calls from
     * leaving the count negative.
     */
    private void finishDownload() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Hands a download finished for a non-current cache file to the updater, which reports back
     * through AudioCacheUpdaterReceiver. The downloader's extras, including any autoplay flag and
     * intent, are copied first, and then the filename, key and path are set. Nothing starts if any
     * of the three is empty.
     */
    private void startUpdater(String filename, String key, String path, Intent downloadIntent) {
        if (filename != null && !filename.isEmpty() &&
                key != null && !key.isEmpty() &&
                path != null && !path.isEmpty()) {
            // The action is the action prefix with AudioCache replaced by AudioCacheUpdater, plus
            // SET_DOWNLOADED, and the intent is addressed explicitly to the updater class.
            Intent updaterIntent = new Intent(ACTION_PREFIX.replace("AudioCache", "AudioCacheUpdater") + "SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
            if (downloadIntent != null)
                updaterIntent.putExtras(downloadIntent.getExtras());
            updaterIntent.putExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME", filename);
            updaterIntent.putExtra(EXTRA_PREFIX + "KEY", key);
            updaterIntent.putExtra(EXTRA_PREFIX + "PATH", path);
            ContextCompat.startForegroundService(this, updaterIntent);
        }
    }

    /**
     * Replies naming a file other than savingFilename are stale and ignored. Each matching outcome
     * clears savingFilename so the next save can start, and it starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override

        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ((BROADCAST_PREFIX.replace("AudioCache", "AudioCacheSaver") + "SAVED").equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Uses savingTime, not the current time, so changes made while the save ran
                    // still count as unsaved.
                    savedTime = savingTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_PREFIX + "SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                    broadcaster.sendBroadcast(savedIntent);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ((BROADCAST_PREFIX.replace("AudioCache", "AudioCacheSaver") + "CANCELLED").equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ((BROADCAST_PREFIX.replace("AudioCache", "AudioCacheSaver") + "ERROR").equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader replies. With MERGE_AND_DELETE set, the loaded file is folded into the
     * current map instead of being selected.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ((BROADCAST_PREFIX.replace("AudioCache", "AudioCacheLoader") + "LOADED").equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                final boolean mergeDelete = intent.getBooleanExtra(EXTRA_PREFIX + "MERGE_AND_DELETE", false);
                if (mergeDelete) {
                    // A successful merge changed the map, so changeTime is stamped to have it
                    // saved later.
                    if (mergeAndDelete(filename)) {
                        changeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                } else {
                    if (filename != null && filename.length() > 0) {
                        // Only a load of the current file is adopted: selectFile with merge finds
                        // the registered map and absorbs the items held so far. A reply for a file
                        // that is no longer current only clears loadingFilename.
                        if (filename.equals(currentFilename)) {
                            selectFile(filename, true);
                            if (filename.equals(queuedFilename))
                                queuedFilename = "";
                            changeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        } else if (filename.equals(loadingFilename))
                            loadingFilename = "";
                    }
                }
            } else if ((BROADCAST_PREFIX.replace("AudioCache", "AudioCacheLoader") + "CANCELLED").equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ((BROADCAST_PREFIX.replace("AudioCache", "AudioCacheLoader") + "FILE_NOT_FOUND").equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                final boolean mergeDelete = intent.getBooleanExtra(EXTRA_PREFIX + "MERGE_AND_DELETE", false);
                // For merge loads a missing file is recorded in preferences. Otherwise an error is
                // broadcast, but only if this is the load in flight.
                if (mergeDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ((BROADCAST_PREFIX.replace("AudioCache", "AudioCacheLoader") + "ERROR").equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                final boolean mergeDelete = intent.getBooleanExtra(EXTRA_PREFIX + "MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped without any broadcast.
                if (!mergeDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Events for another cache file are still handled here when the current map reports
            // the key as downloaded. Otherwise only the DOWNLOADED case acts on them, through the
            // updater.
            final String filename = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
            final boolean isCurrentFilename = filename != null && filename.equals(currentFilename);

            if ((BROADCAST_PREFIX.replace("AudioCache", "FileDownloader") + "DOWNLOADING").equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFilename || cacheMap.isDownloaded(fromUri)) {
                        final String path = intent.getStringExtra(EXTRA_PREFIX + "TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.ItemStatus.DOWNLOADING);
                        // Marking the key pending here means its later end event calls
                        // finishDownload even when isCurrentFilename is false.
                        addPending(fromUri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction(BROADCAST_PREFIX + "DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra(EXTRA_PREFIX + "FROM_URI", fromUri);
                        downloadingIntent.putExtra(EXTRA_PREFIX + "TO_PATH", path);
                        broadcaster.sendBroadcast(downloadingIntent);
                    }
                }
            } else if ((BROADCAST_PREFIX.replace("AudioCache", "FileDownloader") + "DOWNLOADED").equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
                if (fromUri != null && fromUri.length() > 0) { // ignore if manager didn't start download
                    if (isCurrentFilename || cacheMap.isDownloaded(fromUri)) {
                        final String path = intent.getStringExtra(EXTRA_PREFIX + "TO_PATH");
                        // A completed download is pinned before its status becomes DOWNLOADED.
                        cacheMap.setPinned(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.ItemStatus.DOWNLOADED);
                        boolean forPlayback = intent.getBooleanExtra(EXTRA_PREFIX + "AUTOPLAY", false);
                        if (forPlayback) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                // A cancelled PendingIntent is caught and autoplay is simply
                                // skipped.
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Read before removePending, so a key that was pending still leads to
                        // finishDownload after it is removed.
                        boolean trackPending = isCurrentFilename || isPending(fromUri);
                        removePending(fromUri);
                        broadcastDownloaded(fromUri, path);
                        if (trackPending) {
                            finishDownload();
                        }
                    }
                    // Results for another cache file are passed to the updater even when the
                    // current map handled them too.
                    if (!isCurrentFilename) {
                        String toPath = intent.getStringExtra(EXTRA_PREFIX + "TO_PATH");
                        startUpdater(filename, fromUri, toPath, intent);
                    }
                }
            } else if ((BROADCAST_PREFIX.replace("AudioCache", "FileDownloader") + "PROGRESS").equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFilename || cacheMap.isDownloaded(fromUri)) {
                        // Both byte counts default to 0 and are narrowed to int for the progress
                        // bar.
                        long bytesRead = intent.getLongExtra(EXTRA_PREFIX + "PROGRESS_BYTES", 0);
                        long contentLength = intent.getLongExtra(EXTRA_PREFIX + "TOTAL_BYTES", 0);

                        String toFile = "";
                        final String toPath = intent.getStringExtra(EXTRA_PREFIX + "TO_PATH");
                        if (toPath != null) {
                            // Only the last path component is shown as the notification text.
                            toFile = AudioCacheService.fileNameOf(toPath);
                        }

                        NotificationCompat.Builder builder = getNotificationBuilder();
                        Notification notification = builder.setContentText(toFile)
                                .setProgress((int)contentLength, (int)bytesRead, false)
                                .build();
                        // Posting with the foreground notification's id replaces that
                        // notification's content in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ((BROADCAST_PREFIX.replace("AudioCache", "FileDownloader") + "CANCELLED").equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFilename || cacheMap.isDownloaded(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.ItemStatus.CANCELLED);
                        // Events for the current file always end a tracked download; events for
                        // other files do so only if the key was pending.
                        boolean trackPending = isCurrentFilename || isPending(fromUri);
                        if (trackPending) {
                            removePending(fromUri);
                            finishDownload();
                        }
                    }
                }
            } else if ((BROADCAST_PREFIX.replace("AudioCache", "FileDownloader") + "ERROR").equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFilename || cacheMap.isDownloaded(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.ItemStatus.ERROR);
                        // A message from the downloader goes out with the key; without one, a
                        // generic ERROR is sent.
                        String error = intent.getStringExtra(EXTRA_PREFIX + "ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            broadcastErrorMessage(fromUri, error);
                        } else {
                            broadcastError();
                        }
                        boolean trackPending = isCurrentFilename || isPending(fromUri);
                        if (trackPending) {
                            removePending(fromUri);
                            finishDownload();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles updater replies for downloads saved into another cache file; the extras copied by
     * startUpdater bring back the key, path and autoplay settings.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override

        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ((BROADCAST_PREFIX.replace("AudioCache", "AudioCacheUpdater") + "SAVED").equals(action)) {
                String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra(EXTRA_PREFIX + "PATH");

                    boolean forAutoplay = intent.getBooleanExtra(EXTRA_PREFIX + "AUTOPLAY", false);
                    if (forAutoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // The pending check makes sure a download already finished by the downloader
                    // receiver is not finished again; DOWNLOADED is broadcast either way.
                    if (isPending(key)) {
                        removePending(key);
                        broadcastDownloaded(key, path);
                        finishDownload();
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ((BROADCAST_PREFIX.replace("AudioCache", "AudioCacheUpdater") + "CANCELLED").equals(action)) {
                String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        removePending(key);
                        finishDownload();
                    }
                }
            } else if ((BROADCAST_PREFIX.replace("AudioCache", "AudioCacheUpdater") + "ERROR").equals(action)) {
                String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        removePending(key);
                        finishDownload();
                    }
                }
            }
        }
    }

    /**
     * Returns the text after the last '/', or after the last backslash when there is no '/', or
     * the whole path when there is neither. For example, /cache/a.mp3 gives a.mp3.
     */
    private static String fileNameOf(String filePath) {
        if (filePath == null)
            return "";

        int index = filePath.lastIndexOf('/');
        if (index < 0)
            index = filePath.lastIndexOf('\\');
        return index >= 0 ? filePath.substring(index + 1) : filePath;
    }

    /**
     * Returns the same constant that is passed to each map this service creates.
     */
    static int defaultCacheSize() {
        return DEFAULT_MAX_ITEM_COUNT;
    }

}
