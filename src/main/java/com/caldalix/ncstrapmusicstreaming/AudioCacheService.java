/*
 * Keeps the in-memory map of cached audio items for the current file, turns its status changes
 * into local broadcasts, and drives separate services that download, save, load and update cache
 * files. Started intents in onStartCommand and bound callers reach the same methods: save,
 * startLoading, downloadFile, cancelDownload and deleteCachedFile. The helper services report back
 * through local broadcasts, which four inner receivers registered in onCreate pick up to update
 * the map, the pending set and the download counter before rebroadcasting under this service's own
 * actions. A static registry maps file names to maps, and other code can read it through findMap.
 * Whether a save is needed comes from comparing the last change time with the start of the last
 * completed save.
 */
package com.caldalix.ncstrapmusicstreaming;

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
 * Implements AudioCacheStatus itself. Its own statusListener is the one attached to every map that
 * becomes current, so all status traffic passes through this class.
 */
public class AudioCacheService extends Service implements AudioCacheStatus {

    /**
     * Obtained in onCreate. Every broadcast sent or received here goes through it, so none leaves
     * the app's process.
     */
    LocalBroadcastManager localBroadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Static, so entries outlive a single instance of the service. It stays null until the first
     * registerMap call, and findMap returns null before then. A null map passed to registerMap
     * removes the entry, because the concurrent map cannot store null values.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * An empty name means no file is current yet. switchFile treats that case as the first file
     * and merges the in-memory items into it instead of saving them elsewhere.
     */
    private String currentFileName = "";
    /**
     * Name of the save in flight. startSaving drops a second request for the same name while it is
     * set. The saver receiver clears it on SAVED, CANCELLED or ERROR for that name, and onCreate
     * and onDestroy also reset it.
     */
    private String savingFileName;
    /**
     * Name of the load in flight, guarding startLoading in the same way. It is cleared by LOADED
     * for the current file and by CANCELLED, FILE_NOT_FOUND or ERROR for that name.
     */
    private String loadingFileName;
    /**
     * When non-empty, the saver receiver loads this name once the running save ends. startLoading
     * or a LOADED for the same name clears it.
     */
    private String pendingFileName = "";
    /**
     * Both times are milliseconds from System.currentTimeMillis. A change at 5000 and a completed
     * save that started at 4000 make needsSave true; a save started at 6000 makes it false again
     * once it completes.
     */
    private long lastChangeTime;
    /**
     * Set to the save's start time only when the saver reports SAVED for the file being saved, so
     * a cancelled or failed save leaves needsSave true.
     */
    private long lastSaveTime;
    /**
     * When the running save started; a change after it is not in the saved file.
     */
    private long savingStartTime;
    /**
     * Fetched in onCreate. It creates the channel and posts progress updates under the download
     * notification id.
     */
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and then reused, so the start of each download and each
     * progress update edit the same notification instead of creating new ones.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Counts the downloads that downloadFile started. The foreground notification stays up until
     * this drops to zero; every decrement clamps it at 0.
     */
    private int activeDownloads;
    /**
     * URIs whose download started or was reported as downloading. Each removal sets the field back
     * to null once the set empties, so every reader must allow for null, as isPending does.
     */
    private Set<String> pendingDownloads;

    /**
     * Turns delete results reported by the map into DELETED or ERROR broadcasts. setCurrentFile
     * and mergeLoadedCache attach it to whichever map becomes current.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public void onDeleteResult(String key, String deletedPath, boolean deleteSuccess) {
            if (deleteSuccess) {
                broadcastDeleted(key, deletedPath);
            }
            else {
                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, deletedPath));
            }
        }
    };
    /**
     * Created with the instance, before onCreate runs. onCreate replaces it only when it is null
     * or the EMPTY map, and onDestroy sets it to null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Attached as the map's status listener. It stamps the change time, broadcasts STATUS_CHANGE
     * with the state name and the key, and then forwards the change to the optional listener.
     */
    private AudioCacheStatus.Listener statusListener = new AudioCacheStatus.Listener() {
        @Override
        public void onStatusChanged(String key, CacheItem.State status) {
            // Because of this stamp, any status change counts toward needsSave, including QUEUED,
            // READY or DOWNLOADED set by this class itself.
            lastChangeTime = System.currentTimeMillis();
            Intent localIntent = new Intent();
            localIntent.setAction("com.caldalix.ncstrapmusicstreaming.AudioCache.broadcast.STATUS_CHANGE");
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localIntent.putExtra("com.caldalix.ncstrapmusicstreaming.extra.STATUS", status.name());
            localIntent.putExtra("com.caldalix.ncstrapmusicstreaming.extra.FILE", key);
            localBroadcastManager.sendBroadcast(localIntent);
            // The listener field may be null, so the forward is skipped in that case. It always
            // runs after the local broadcast.
            if (listener != null)
                listener.onStatusChanged(key, status);
        }
    };

    private AudioCacheStatus.Listener listener;

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. The id "audio_cache" has to match the one
        // getNotificationBuilder passes to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);
            // Low importance, hidden on the lock screen, and no badge, light or vibration, so the
            // download notification stays quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Guards against a missing or EMPTY map before attaching the listener below.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }

        // From here on, each status change in the map stamps lastChangeTime and is broadcast.
        cacheMap.statusListener = statusListener;

        // Each receiver is registered only while its field is null. onDestroy unregisters it and
        // nulls the field, so a later onCreate registers it again instead of twice.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.caldalix.ncstrapmusicstreaming.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.caldalix.ncstrapmusicstreaming.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.caldalix.ncstrapmusicstreaming.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.caldalix.ncstrapmusicstreaming.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.caldalix.ncstrapmusicstreaming.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.caldalix.ncstrapmusicstreaming.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.caldalix.ncstrapmusicstreaming.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.caldalix.ncstrapmusicstreaming.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Reset at registration so the first save is not mistaken for a duplicate of a
                // stale name.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.caldalix.ncstrapmusicstreaming.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.caldalix.ncstrapmusicstreaming.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.caldalix.ncstrapmusicstreaming.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.caldalix.ncstrapmusicstreaming.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Reset at registration, for the same reason as savingFileName above.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.caldalix.ncstrapmusicstreaming.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.caldalix.ncstrapmusicstreaming.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.caldalix.ncstrapmusicstreaming.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action are dereferenced directly, so a start without an action cannot
        // be handled here. The START and SET_ITEM branches do nothing beyond keeping the service
        // started.
        String action = intent.getAction();
        if (action.equals("com.caldalix.ncstrapmusicstreaming.AudioCache.action.START")) {
        } else if (action.equals("com.caldalix.ncstrapmusicstreaming.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.caldalix.ncstrapmusicstreaming.extra.FILENAME");
            // An empty or missing FILENAME falls back to the current file. If both are empty,
            // startSaving returns without doing anything.
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                filename = currentFileName;
            boolean onlyIfChanged = intent.getBooleanExtra("com.caldalix.ncstrapmusicstreaming.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save runs only when a change is newer than the last
            // completed save. For example, a last change at 5000 with a last save at 5000 skips
            // it.
            if (onlyIfChanged == false || needsSave()) {
                save(filename);
            }
        } else if (action.equals("com.caldalix.ncstrapmusicstreaming.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.caldalix.ncstrapmusicstreaming.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                filename = currentFileName;
            startLoading(filename);
        } else if (action.equals("com.caldalix.ncstrapmusicstreaming.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.caldalix.ncstrapmusicstreaming.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.caldalix.ncstrapmusicstreaming.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.caldalix.ncstrapmusicstreaming.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.caldalix.ncstrapmusicstreaming.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.caldalix.ncstrapmusicstreaming.extra.AUTOPLAY_INTENT");
            // The boolean result of downloadFile is dropped on this path. Outcomes reach callers
            // only through broadcasts.
            downloadFile(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.caldalix.ncstrapmusicstreaming.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.caldalix.ncstrapmusicstreaming.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service with
        // a null intent.
        return Service.START_NOT_STICKY;
    }

    /**
     * Runs when the download counter reaches zero and in onDestroy. It saves the current map under
     * the current file name.
     */
    private void saveIfChanged() {
        if (needsSave()) {
            startSaving(currentFileName, cacheMap);
        }
    }

    private void save(String fileName) {
        startSaving(fileName, cacheMap);
    }

    private void startSaving(String fileName, AudioCacheMap map) {
        // A null map or an empty name means there is nothing to save.
        if (fileName == null || fileName.length() <= 0 || map == null)
            return;
        if (fileName.equals(savingFileName))
            return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // Registering before the saver starts makes findMap return this map for that name while
        // the save runs.
        registerMap(fileName, map);
        intent.putExtra("com.caldalix.ncstrapmusicstreaming.extra.FILENAME", fileName);
        savingFileName = fileName;
        // Taken before the saver starts. A status change at 6000 during a save that started at
        // 5000 stays newer than lastSaveTime once SAVED sets it to 5000, so needsSave remains
        // true.
        savingStartTime = System.currentTimeMillis();
        // On API 26 and above, Android expects the started service to call startForeground soon
        // after a foreground start.
        ContextCompat.startForegroundService(this, intent);
    }

    void startLoading(String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        // A load already running for the same name is not started twice.
        if (fileName.equals(loadingFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.caldalix.ncstrapmusicstreaming.extra.FILENAME", fileName);
        loadingFileName = fileName;
        startService(intent);
        // A load started by any path settles a pending request for the same name.
        if (fileName.equals(pendingFileName)) {
            pendingFileName = "";
        }
    }

    /**
     * An empty name is ignored. A null map unregisters the name, and otherwise the map replaces
     * any earlier one under that name.
     */
    public static void registerMap(String fileName, AudioCacheMap map) {
        if (fileName == null || fileName.length() <= 0)
            return;
        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();
        if (cacheMaps != null) {
            if (map != null)
                cacheMaps.put(fileName, map);
            else
                cacheMaps.remove(fileName);
        }
    }

    public static AudioCacheMap findMap(String fileName) {
        // Returns null for a null or empty name, before the registry exists, or when nothing is
        // registered under the name.
        return (fileName == null || fileName.length() <= 0 || cacheMaps == null) ? null : cacheMaps.get(fileName);
    }

    /**
     * Asks the loader for another cache file with MERGE_AND_DELETE set, and the loader receiver
     * then hands a LOADED result to mergeLoadedCache. The name must not be null, since its length
     * is read first.
     */
    public void mergeAndDelete(String fileName) {
        if (fileName.length() > 0) {
            boolean isNotFound = false;
            // The notfound_ flag is written by markNotFound. Once set, later calls for that name
            // skip the loader entirely, as they do for the current file.
            SharedPreferences sharedPreferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null)
                isNotFound = sharedPreferences.getBoolean("notfound_" + fileName, false);
            if (isNotFound == false && fileName.equals(currentFileName) == false) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.caldalix.ncstrapmusicstreaming.extra.FILENAME", fileName);
                intent.putExtra("com.caldalix.ncstrapmusicstreaming.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * With no registered map, starts a fresh map under the name and begins loading; the contents
     * arrive later through LOADED. With a registered map, takes it over with this service's
     * listeners. Either way, when isNew, the items now in memory are merged into it before it
     * becomes current.
     */
    private void setCurrentFile(String fileName, boolean isNew) {
        AudioCacheMap map = findMap(fileName);
        if (map == null) {
            AudioCacheMap held = cacheMap;
            cacheMap = new AudioCacheMap(mapListener);
            if (isNew && held != null)
                cacheMap.mergeFrom(held);
            cacheMap.statusListener = statusListener;
            AudioCacheService.registerMap(fileName, cacheMap);
            // If this name is already loading, startLoading returns early and the running load
            // delivers the contents.
            startLoading(fileName);
        } else {
            map.mapListener = mapListener;
            map.statusListener = statusListener;
            if (isNew && cacheMap != null && map != cacheMap) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        // Set last, so the lookups above still see the previous current name.
        currentFileName = fileName;
    }

    /**
     * The first switch, with no current file, merges the in-memory items into the target. A later
     * switch from a to b registers and saves a, then makes b current without merging. An unchanged
     * name returns at once, and a null name cannot be passed because its length is read.
     */
    public void switchFile(String fileName) {
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                if (fileName.equals(currentFileName)) {
                    return;
                }
                if (currentFileName == null || currentFileName.length() <= 0) {
                    setCurrentFile(fileName, true);
                    return;
                }
                // Keeps the outgoing map reachable in the registry under its own name after
                // cacheMap moves to the new file.
                registerMap(currentFileName, cacheMap);
                save(currentFileName);
            }
            setCurrentFile(fileName, false);
        }
    }

    private boolean needsSave() {
        // A strict comparison, so equal times mean nothing to save. Both start at 0, so no save is
        // needed until the first status change.
        return lastChangeTime > lastSaveTime;
    }

    private void addPending(String fromUri) {
        // Created lazily because every removal path nulls the set once it empties. Adding a URI
        // that is already present has no effect.
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    boolean isPending(String fromUri) {
        // Safe to call with a null URI or when no downloads are pending; both give false.
        return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
    }

    /**
     * A plain download with no overwrite and no autoplay. It returns the downloadFile result.
     */
    public boolean queueDownload(String fromUri) {
        return downloadFile(fromUri, false, false, null);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Settings that stay the same for every download are set once here. Per-download text
            // and progress are set by the callers before build.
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
     * Returns true when the URI is already pending, already cached with its file present, or the
     * download was started; false for a null or empty URI, a null map, or no network. Only a
     * started download touches the counter and the notification.
     */
    public boolean downloadFile(final String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

        // Checked before validating the URI, so a URI that is already downloading returns true
        // with no second request, counter change or notification.
        if (isPending(fromUri)) {
            return true;
        }

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (!overwrite) {
                // A cache entry whose file is gone on disk falls through and is downloaded again.
                if (cacheMap.isCached(fromUri)) {
                    String path = cacheMap.getPath(fromUri);
                    File localFile = new File(path);
                    if (localFile.exists()) {
                        // Marked READY and announced as ALREADY_IN_CACHE instead of being
                        // downloaded.
                        cacheMap.setStatus(fromUri, CacheItem.State.READY);
                        Intent localIntent = new Intent();
                        localIntent.setAction("com.caldalix.ncstrapmusicstreaming.AudioCache.broadcast.ALREADY_IN_CACHE");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra("com.caldalix.ncstrapmusicstreaming.extra.FROM_URI", fromUri);
                        localIntent.putExtra("com.caldalix.ncstrapmusicstreaming.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(localIntent);
                        return true;
                    }
                }
            }
            // Without a network, it returns false and leaves the map unchanged.
            if (NetworkUtils.isNetworkAvailable()) {
                NotificationCompat.Builder builder = getNotificationBuilder();
                Notification notification = builder
                        .setContentText("")
                        .build();
                // Incremented before startForeground. A DOWNLOADED, CANCELLED or ERROR result for
                // a current or pending download decrements it, and at zero the service leaves the
                // foreground.
                ++activeDownloads;
                // Each download reuses the same notification id, so there is one foreground
                // notification however many downloads run.
                startForeground(R.id.audio_download_notification, notification);
                cacheMap.setStatus(fromUri, CacheItem.State.QUEUED);
                // The result of mkdirs is not checked. An existing directory is fine here.
                new File(cacheMap.getDirectory()).mkdirs();
                // The target path is stored in the map before the downloader starts, and TO_PATH
                // is read back from the map.
                String fileName = cacheMap.createPath(fromUri);
                cacheMap.setPath(fromUri, fileName);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.caldalix.ncstrapmusicstreaming.extra.FROM_URI", fromUri);
                intent.putExtra("com.caldalix.ncstrapmusicstreaming.extra.TO_PATH", cacheMap.getPath(fromUri));
                intent.putExtra("com.caldalix.ncstrapmusicstreaming.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.caldalix.ncstrapmusicstreaming.extra.AUTOPLAY", autoplay);
                // Tags the download with the file that is current now. The downloader receiver
                // compares this tag with currentFileName to decide whether the result belongs to
                // the current map.
                intent.putExtra("com.caldalix.ncstrapmusicstreaming.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.caldalix.ncstrapmusicstreaming.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.caldalix.ncstrapmusicstreaming.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.caldalix.ncstrapmusicstreaming.extra.OVERWRITE", false);

                ArrayList<String> invalidMimeTypes = new ArrayList<>();
                invalidMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.caldalix.ncstrapmusicstreaming.extra.UNACCEPTABLE_MIME_TYPES", invalidMimeTypes);

                startService(intent);
                // Marked pending after the start request, which makes a repeated call return true
                // early at the top.
                addPending(fromUri);
                return true;
            }
        }
        return false;
    }

    public void cancelDownload(String fromUri) {
        // A cancel is sent only for items in the QUEUED or DOWNLOADING state. The map and the
        // counter change only when a CANCELLED broadcast comes back.
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.State state = cacheMap.getState(fromUri);
            if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {
                Intent intent = new Intent("com.caldalix.ncstrapmusicstreaming.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.caldalix.ncstrapmusicstreaming.extra.FROM_URI", fromUri);
                intent.putExtra("com.caldalix.ncstrapmusicstreaming.extra.TIMESTAMP", System.currentTimeMillis());
                // Carries the current file name, the same tag a download request carries.
                intent.putExtra("com.caldalix.ncstrapmusicstreaming.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever the network is available and the key is cached, even with an empty
     * path and before the deletion finishes. Returns false otherwise. The outcome arrives later as
     * DELETED or ERROR.
     */
    public boolean deleteCachedFile(final String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (NetworkUtils.isNetworkAvailable()) {
                if (cacheMap.isCached(fromUri)) {
                    final String path = cacheMap.getPath(fromUri);
                    if (path != null && path.length() > 0) {
                        if ((new File(path)).exists()) {
                            // The callback captures fromUri and path, so the broadcast names the
                            // item even if the map changes meanwhile.
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback() {

                                @Override
                                public void onDeleteFinished(boolean success) {
                                    if (success) {
                                        // After a successful delete the item stays tracked but is
                                        // no longer flagged as saved, and returns to READY.
                                        cacheMap.setSavedFlag(fromUri, false);
                                        cacheMap.setStatus(fromUri, CacheItem.State.READY);
                                        broadcastDeleted(fromUri, path);
                                    }
                                    else
                                        broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, path));
                                }

                            });
                            task.execute(path);
                        }
                        else {
                            // The file is already gone, so only the map is updated and no DELETED
                            // broadcast is sent.
                            cacheMap.setSavedFlag(fromUri, false);
                            cacheMap.setStatus(fromUri, CacheItem.State.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    public CacheItem getItem(String key) {
        // Falls back to CacheItem.empty() when no map is attached, for example after onDestroy.
        return cacheMap != null ? cacheMap.get(key) : CacheItem.empty();
    }

    public boolean isTracked(String key) {
        // The accessors below delegate to the current map and return false or do nothing while
        // cacheMap is null.
        return cacheMap != null ? cacheMap.isTracked(key) : false;
    }

    public boolean isCached(String key) {
        return cacheMap != null ? cacheMap.isCached(key) : false;
    }

    public void setSavedFlag(String key, boolean saved) {
        if (cacheMap != null)
            cacheMap.setSavedFlag(key, saved);
    }

    public void setSize(String key, int size) {
        if (cacheMap != null)
            cacheMap.setSize(key, size);
    }

    public void setStatus(String key, CacheItem.State state) {
        if (cacheMap != null)
            cacheMap.setStatus(key, state);
    }

    public String getPath(String key) {
        // Returns "" when no map is attached, matching getItem's fallback.
        return cacheMap != null ? cacheMap.getPath(key) : "";
    }

    @Override
    public void onDestroy() {
        // Receivers go first, so results of the save started below reach no receiver of this
        // instance.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run before cacheMap is nulled, since it saves cacheMap under currentFileName.
        saveIfChanged();
        if (cacheMap != null) {
            // The map may stay reachable through the static registry, so its listeners are cleared
            // to stop it calling back into this service.
            cacheMap.statusListener = null;
            cacheMap.mapListener = null;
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

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that wraps this service, through which clients call its
        // public methods.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true tells Android to call onRebind when a client binds again.
        return true;
    }

    // Merges a loaded cache into the current one, then deletes its file and forgets it
    private boolean mergeLoadedCache(String fileName) {
        // The current file is never merged into itself. Without a registered map for the name, it
        // returns false.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
            AudioCacheMap map = findMap(fileName);
            if (map != null) {
                map.mapListener = mapListener;
                map.statusListener = statusListener;
                if (map != cacheMap && cacheMap != null) {
                    // Items from the current map are merged into the loaded one. The loaded map
                    // then becomes current and is registered under the current name.
                    map.mergeFrom(cacheMap);
                }
                cacheMap = map;
                registerMap(currentFileName, cacheMap);
                // The cache file sits in the app's private files directory under the same name.
                File file = getFileStreamPath(fileName);
                String absolutePath = file.getAbsolutePath();
                if (file.exists()) {
                    new FileDeleteTask(new FileDeleteTask.Callback() {
                        @Override
                        public void onDeleteFinished(boolean success) {
                            // The result is ignored.
                        }
                    }).execute(absolutePath);
                }
                // Marked so that mergeAndDelete does not ask for this file again, and it is
                // dropped from the registry.
                markNotFound(this, fileName);
                if (cacheMaps != null)
                    cacheMaps.remove(fileName);
                return true;
            }
        }
        return false;
    }


    /**
     * Handles FileDownloader results. The AUDIO_CACHE_FILENAME tag and the tracked state in the
     * current map decide whether this map is updated.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheKey = intent.getStringExtra("com.caldalix.ncstrapmusicstreaming.extra.AUDIO_CACHE_FILENAME");
            // True only when the download was requested while the same file was current.
            boolean current = cacheKey != null && cacheKey.equals(AudioCacheService.this.currentFileName);
            if ("com.caldalix.ncstrapmusicstreaming.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.caldalix.ncstrapmusicstreaming.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // A result is applied when it belongs to the current file or when the current
                    // map already tracks the URI.
                    if (current || AudioCacheService.this.cacheMap.isTracked(fromUri)) {
                        String toPath = intent.getStringExtra("com.caldalix.ncstrapmusicstreaming.extra.TO_PATH");
                        AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.State.DOWNLOADING);
                        // Also marks downloads started elsewhere as pending, so their completion
                        // clears the set and may adjust the counter.
                        AudioCacheService.this.addPending(fromUri);
                        AudioCacheService.this.broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            if ("com.caldalix.ncstrapmusicstreaming.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.caldalix.ncstrapmusicstreaming.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || AudioCacheService.this.cacheMap.isTracked(fromUri)) {
                        String toPath = intent.getStringExtra("com.caldalix.ncstrapmusicstreaming.extra.TO_PATH");
                        // The saved flag is set before the status, so observers of the DOWNLOADED
                        // status see the flag already set.
                        AudioCacheService.this.cacheMap.setSavedFlag(fromUri, true);
                        AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.State.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.caldalix.ncstrapmusicstreaming.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pending = intent.getParcelableExtra("com.caldalix.ncstrapmusicstreaming.extra.AUTOPLAY_INTENT");
                            if (pending != null) {
                                try {
                                    // A cancelled PendingIntent is ignored and the download still
                                    // completes normally.
                                    pending.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }
                        // Decided before the removal below, because isPending reads the set that
                        // is about to shrink.
                        boolean decrementDownloads = (current || AudioCacheService.this.isPending(fromUri));
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty())
                                AudioCacheService.this.pendingDownloads = null;
                        }
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                        if (decrementDownloads) {
                            --AudioCacheService.this.activeDownloads;
                            // With two downloads the counter goes from 2 to 1 and the notification
                            // stays, then 1 to 0 triggers a save if needed and removes the
                            // notification.
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    if (!current) {
                        String toPath = intent.getStringExtra("com.caldalix.ncstrapmusicstreaming.extra.TO_PATH");
                        // Downloads for another cache file are recorded by the updater service
                        if (cacheKey != null && !cacheKey.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            // Copies all the downloader's extras, including any autoplay settings,
                            // then sets the cache file, key and path explicitly.
                            Intent intentUpdateItem = new Intent("com.caldalix.ncstrapmusicstreaming.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                intentUpdateItem.putExtras(intent.getExtras());
                            intentUpdateItem.putExtra("com.caldalix.ncstrapmusicstreaming.extra.AUDIO_CACHE_FILENAME", cacheKey);
                            intentUpdateItem.putExtra("com.caldalix.ncstrapmusicstreaming.extra.KEY", fromUri);
                            intentUpdateItem.putExtra("com.caldalix.ncstrapmusicstreaming.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, intentUpdateItem);
                        }
                    }
                }
            } else if ("com.caldalix.ncstrapmusicstreaming.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.caldalix.ncstrapmusicstreaming.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || AudioCacheService.this.cacheMap.isTracked(fromUri)) {
                        // Both sizes default to 0 when the extras are missing.
                        long bytes = intent.getLongExtra("com.caldalix.ncstrapmusicstreaming.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.caldalix.ncstrapmusicstreaming.extra.TOTAL_BYTES", 0);
                        String outputFile = intent.getStringExtra("com.caldalix.ncstrapmusicstreaming.extra.TO_PATH");
                        String filename = "";
                        if(outputFile != null) {
                            // Takes the last path segment for display, so "/music/a/song.mp3"
                            // shows "song.mp3". A backslash is tried when no slash exists.
                            int slash = outputFile.lastIndexOf('/');
                            if (slash < 0)
                                slash = outputFile.lastIndexOf('\\');
                            filename = (slash >= 0) ? outputFile.substring(slash + 1) : outputFile;
                        }
                        NotificationCompat.Builder builder = getNotificationBuilder();
                        Notification notification = builder
                                .setContentText(filename)
                                .setProgress((int)total, (int)bytes, false)
                                .build();
                        // Posting under the foreground notification id replaces the notification
                        // in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.caldalix.ncstrapmusicstreaming.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.caldalix.ncstrapmusicstreaming.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || AudioCacheService.this.cacheMap.isTracked(fromUri)) {
                        // The item becomes CANCELLED, and the bookkeeping below runs only for
                        // current or pending downloads.
                        AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.State.CANCELLED);
                        if (current || AudioCacheService.this.isPending(fromUri)) {
                            if (AudioCacheService.this.pendingDownloads != null) {
                                AudioCacheService.this.pendingDownloads.remove(fromUri);
                                if (AudioCacheService.this.pendingDownloads.isEmpty())
                                    AudioCacheService.this.pendingDownloads = null;
                            }
                            --AudioCacheService.this.activeDownloads;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.caldalix.ncstrapmusicstreaming.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.caldalix.ncstrapmusicstreaming.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || AudioCacheService.this.cacheMap.isTracked(fromUri)) {
                        AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.State.ERROR);
                        // A message from the downloader travels in the FILE extra of ERROR.
                        // Without one, broadcastError sends ERROR with no message.
                        String errorMessage = intent.getStringExtra("com.caldalix.ncstrapmusicstreaming.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent localIntent = new Intent();
                            localIntent.setAction("com.caldalix.ncstrapmusicstreaming.AudioCache.broadcast.ERROR");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            localIntent.putExtra("com.caldalix.ncstrapmusicstreaming.extra.FILE", errorMessage);
                            AudioCacheService.this.localBroadcastManager.sendBroadcast(localIntent);
                        }
                        else
                            AudioCacheService.this.broadcastError();
                        if (current || AudioCacheService.this.isPending(fromUri)) {
                            if (AudioCacheService.this.pendingDownloads != null) {
                                AudioCacheService.this.pendingDownloads.remove(fromUri);
                                if (AudioCacheService.this.pendingDownloads.isEmpty())
                                    AudioCacheService.this.pendingDownloads = null;
                            }
                            --AudioCacheService.this.activeDownloads;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Only a result for savingFileName counts, and results for any other name are ignored. Each
     * accepted result frees the slot and starts any pending load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.caldalix.ncstrapmusicstreaming.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.caldalix.ncstrapmusicstreaming.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Uses the start time rather than the current time, so changes made while the
                    // save ran still count as unsaved.
                    lastSaveTime = savingStartTime;

                    Intent saveIntent = new Intent();
                    saveIntent.setAction("com.caldalix.ncstrapmusicstreaming.AudioCache.broadcast.SAVED");
                    saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    saveIntent.putExtra("com.caldalix.ncstrapmusicstreaming.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(saveIntent);

                    savingFileName = "";
                    // A load queued during the save starts only after the save ends.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.caldalix.ncstrapmusicstreaming.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.caldalix.ncstrapmusicstreaming.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.caldalix.ncstrapmusicstreaming.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.caldalix.ncstrapmusicstreaming.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * LOADED either merges another cache file into the current one or adopts the current file's
     * map. Other results only clear the load slot and report.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.caldalix.ncstrapmusicstreaming.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.caldalix.ncstrapmusicstreaming.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.caldalix.ncstrapmusicstreaming.extra.MERGE_AND_DELETE", false);
                    // Merge loads do not clear loadingFileName, because mergeAndDelete never sets
                    // it.
                    if (mergeAndDelete) {
                        boolean merged = mergeLoadedCache(fileName);
                        if (merged) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName != null && fileName.equals(currentFileName)) {
                        // loadingFileName is still set here, so if no map is registered under the
                        // name, the startLoading inside setCurrentFile returns early instead of
                        // loading again.
                        setCurrentFile(fileName, true);
                        if (fileName.equals(pendingFileName)) {
                            pendingFileName = "";
                        }
                        // Stamped so the merged contents count as unsaved and the next conditional
                        // save writes them.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            } else if ("com.caldalix.ncstrapmusicstreaming.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.caldalix.ncstrapmusicstreaming.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.caldalix.ncstrapmusicstreaming.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.caldalix.ncstrapmusicstreaming.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.caldalix.ncstrapmusicstreaming.extra.MERGE_AND_DELETE", false);
                // A missing merge source is marked so that mergeAndDelete does not ask for it
                // again.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.caldalix.ncstrapmusicstreaming.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.caldalix.ncstrapmusicstreaming.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.caldalix.ncstrapmusicstreaming.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped without a broadcast.
                if (!mergeAndDelete) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results of the SET_DOWNLOADED requests sent for downloads that did not belong to the
     * current file. Only pending keys change the pending set and the counter.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.caldalix.ncstrapmusicstreaming.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.caldalix.ncstrapmusicstreaming.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.caldalix.ncstrapmusicstreaming.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.caldalix.ncstrapmusicstreaming.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pending = intent.getParcelableExtra("com.caldalix.ncstrapmusicstreaming.extra.AUTOPLAY_INTENT");
                        if (pending != null) {
                            try {
                                pending.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }
                    // A pending key finishes its bookkeeping here. Either way, DOWNLOADED is
                    // broadcast for the key.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                        broadcastDownloaded(key, path);
                }
            }
            else if ("com.caldalix.ncstrapmusicstreaming.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update sends no broadcast and leaves the current map unchanged; only
                // the pending set and the counter change.
                String key = intent.getStringExtra("com.caldalix.ncstrapmusicstreaming.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.caldalix.ncstrapmusicstreaming.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // A failed update gets the same quiet bookkeeping as a cancelled one.
                String key = intent.getStringExtra("com.caldalix.ncstrapmusicstreaming.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Like every broadcast helper below, this is local only and carries CATEGORY_DEFAULT to match
     * the receivers' filters.
     */
    void broadcastDownloading(String fromUri, String toPath) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.caldalix.ncstrapmusicstreaming.AudioCache.broadcast.DOWNLOADING");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.caldalix.ncstrapmusicstreaming.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.caldalix.ncstrapmusicstreaming.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    void broadcastDownloaded(String fromUri, String toPath) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.caldalix.ncstrapmusicstreaming.AudioCache.broadcast.DOWNLOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.caldalix.ncstrapmusicstreaming.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.caldalix.ncstrapmusicstreaming.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    void broadcastLoaded(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.caldalix.ncstrapmusicstreaming.AudioCache.broadcast.LOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.caldalix.ncstrapmusicstreaming.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    void broadcastCancelled(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.caldalix.ncstrapmusicstreaming.AudioCache.broadcast.CANCELLED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.caldalix.ncstrapmusicstreaming.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    void broadcastDeleted(String fromUri, String deletedPath) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.caldalix.ncstrapmusicstreaming.AudioCache.broadcast.DELETED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.caldalix.ncstrapmusicstreaming.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.caldalix.ncstrapmusicstreaming.extra.TO_PATH", deletedPath);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Sends ERROR without an ERROR_MESSAGE extra, unlike broadcastErrorFor.
     */
    void broadcastError() {
        Intent localIntent = new Intent();
        localIntent.setAction("com.caldalix.ncstrapmusicstreaming.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.caldalix.ncstrapmusicstreaming.extra.FILE", "");
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Puts the message in ERROR_MESSAGE and the key in FILE. The downloader error path instead
     * places its message in FILE.
     */
    void broadcastErrorFor(String fromUri, String errorMessage) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.caldalix.ncstrapmusicstreaming.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.caldalix.ncstrapmusicstreaming.extra.ERROR_MESSAGE", errorMessage);
        localIntent.putExtra("com.caldalix.ncstrapmusicstreaming.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Writes asynchronously with apply. mergeAndDelete reads the notfound_ flag before starting a
     * merge load, and an empty name is ignored.
     */
    static private void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0)
            return;
        SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor ed = sharedPreferences.edit();
            if (ed != null) {
                ed.putBoolean("notfound_" + fileName, true);
                ed.apply();
            }
        }
    }
}
