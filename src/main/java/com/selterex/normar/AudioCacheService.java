/*
 * Keeps one audio cache map current and runs downloads, loads and saves for it through other
 * services, turning their local broadcast replies into AudioCache broadcasts for the app. Clients
 * call the public methods or send action intents to onStartCommand. Work goes to FileDownloader,
 * AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater, and four inner receivers registered in
 * onCreate handle what those services send back. The receivers and the public methods share state:
 * the set of pending download URIs, a count of active downloads that holds the foreground
 * notification, and the names of the file being loaded or saved. When that count falls to zero,
 * unsaved changes are saved and the foreground notification is removed, while a static registry
 * maps cache file names to maps so any component can reach a map by name.
 */
package com.selterex.normar;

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
 * Implements CacheService by delegating each item query and update to currentMap. When currentMap
 * is null, as it is after onDestroy, these methods return neutral values instead: false, an empty
 * string or CacheItem.empty().
 */
public class AudioCacheService extends Service implements CacheService
{
    /**
     * Handles FileDownloader events. Each event carries AUDIO_CACHE_FILENAME, the currentKey that
     * was in effect when downloadFile queued the request. An event is also applied here when
     * currentMap has the URI loaded, so an item queued for another file but present in this map
     * still gets its status updated.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String audioCacheFileName = intent.getStringExtra("com.selterex.normar.extra.AUDIO_CACHE_FILENAME");
            // mainCache is true only when the event names the file that is current now. A missing
            // name makes it false.
            boolean mainCache = (audioCacheFileName != null) && audioCacheFileName.equals(currentKey);

            if ("com.selterex.normar.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.selterex.normar.extra.FROM_URI");
                // Events without a source URI are ignored, because every map update and every
                // pending-set lookup is keyed by it.
                if ((fromUri == null) || fromUri.isEmpty()) {
                    return;
                }
                // Example: currentKey is "b" and a download queued while "a" was current finishes
                // with AUDIO_CACHE_FILENAME "a". If currentMap does not have the URI loaded,
                // nothing in this branch changes, and only the forwarding to AudioCacheUpdater
                // below runs.
                if (!mainCache && !currentMap.isItemLoaded(fromUri)) {
                    // Item of another cache file, handed to AudioCacheUpdater below
                }
                else {
                    // Downloaded item belongs to this map or can be loaded
                    String path = intent.getStringExtra("com.selterex.normar.extra.TO_PATH");
                    // The item is marked to keep and set to DOWNLOADED in currentMap, whether or
                    // not this service queued it.
                    currentMap.setItemKeep(fromUri, true);
                    currentMap.setItemStatus(fromUri, CacheItem.Status.DOWNLOADED);
                    // AUTOPLAY and AUTOPLAY_INTENT come back from the extras that downloadFile put
                    // on the request. A cancelled PendingIntent is swallowed, so the bookkeeping
                    // below still runs.
                    if (intent.getBooleanExtra("com.selterex.normar.extra.AUTOPLAY", false)) {
                        // Fire the autoplay intent
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.selterex.normar.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }
                    // Decides whether this event ends one of the downloads counted in
                    // activeDownloads. A download for the current file always does; one for
                    // another file does only if its URI is still in pendingDownloads. Example:
                    // with mainCache false and the URI loaded but not pending, dequeue stays false
                    // and the count is left alone.
                    boolean dequeue = true;
                    if (!mainCache && !isPendingDownload(fromUri)) {
                        dequeue = false;
                    }
                    // pendingDownloads is kept either null or non-empty, so isPendingDownload and
                    // addPendingDownload need only the null check.
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    // The path comes from TO_PATH on the downloader event and may be null if the
                    // event carried none.
                    broadcastDownloaded(fromUri, path);
                    // Clamping at zero keeps extra finish events from pushing the count negative.
                    // Example: two queued downloads give activeDownloads 2. The first DOWNLOADED
                    // leaves 1; the second reaches 0, which saves changed state and removes the
                    // foreground notification.
                    if (dequeue) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // Runs for every download of another cache file, including one already applied to
                // currentMap above, so that other file also records the item.
                if (!mainCache) {
                    String path = intent.getStringExtra("com.selterex.normar.extra.TO_PATH");
                    // The file name, URI and path must all be non-empty, because AudioCacheUpdater
                    // receives them as the file name, KEY and PATH extras.
                    if ((audioCacheFileName != null) && !audioCacheFileName.isEmpty() &&
                        (fromUri != null) && !fromUri.isEmpty() &&
                        (path != null) && !path.isEmpty()) {
                        // Item belongs to another audio cache file, AudioCacheUpdater records it there
                        Intent updateIntent = new Intent("com.selterex.normar.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            // Copies every original extra first, AUTOPLAY and AUTOPLAY_INTENT
                            // among them. AudioCacheUpdaterReceiver looks for both on the SAVED
                            // reply.
                            updateIntent.putExtras(intent.getExtras());
                        }
                        updateIntent.putExtra("com.selterex.normar.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                        updateIntent.putExtra("com.selterex.normar.extra.KEY", fromUri);
                        updateIntent.putExtra("com.selterex.normar.extra.PATH", path);
                        // On Android O and later, ContextCompat.startForegroundService uses
                        // startForegroundService, and the started service must then call
                        // startForeground itself.
                        ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                    }
                }
            }
            else if ("com.selterex.normar.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.selterex.normar.extra.FROM_URI");
                if ((fromUri == null) || fromUri.isEmpty()) {
                    return;
                }
                // Unlike DOWNLOADED, nothing is forwarded for another file's item that is not
                // loaded here; the event is dropped. The URI is added to pendingDownloads without
                // changing activeDownloads. For a download queued by downloadFile, the set already
                // holds the URI, so nothing changes.
                if (mainCache || currentMap.isItemLoaded(fromUri)) {
                    // Downloading item belongs to this map or can be loaded
                    String path = intent.getStringExtra("com.selterex.normar.extra.TO_PATH");
                    currentMap.setItemStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    addPendingDownload(fromUri);
                    // Re-sent under the AudioCache action with the same URI and path, so app
                    // components need only listen to this service.
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.selterex.normar.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.selterex.normar.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.selterex.normar.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            else if ("com.selterex.normar.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.selterex.normar.extra.FROM_URI");
                if ((fromUri == null) || fromUri.isEmpty()) {
                    return;
                }
                if (mainCache || currentMap.isItemLoaded(fromUri)) {
                    // Missing byte counts default to 0, which gives setProgress a maximum of 0.
                    long progressBytes = intent.getLongExtra("com.selterex.normar.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.selterex.normar.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.selterex.normar.extra.TO_PATH");
                    // Shows only the last path segment. Example: "/data/cache/a1.mp3" gives
                    // "a1.mp3". A path with only backslashes is split at the last one, a path with
                    // neither separator is shown whole, and a null path shows an empty string.
                    String filePath = "";
                    if (path != null) {
                        int index = path.lastIndexOf('/');
                        if (index < 0) {
                            index = path.lastIndexOf('\\');
                        }
                        if (index >= 0) {
                            filePath = path.substring(index + 1);
                        }
                        else {
                            filePath = path;
                        }
                    }
                    // Update notification
                    Notification notification = getNotificationBuilder()
                            .setContentText(filePath)
                            .setProgress((int)(totalBytes), (int)(progressBytes), false)
                            .build();
                    // Uses the same id that startForegroundNotification passes to startForeground,
                    // so this replaces the foreground notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.selterex.normar.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.selterex.normar.extra.FROM_URI");
                if ((fromUri == null) || fromUri.isEmpty()) {
                    return;
                }
                if (!mainCache && !currentMap.isItemLoaded(fromUri)) {
                    // Not an item of this map
                }
                else {
                    // Downloading item belongs to this map or can be loaded
                    currentMap.setItemStatus(fromUri, CacheItem.Status.CANCELLED);
                    // Follows the same rule as dequeue in DOWNLOADED: an event for the current
                    // file always ends a counted download, and one for another file does only if
                    // its URI is pending. Unlike DOWNLOADED, nothing is forwarded to
                    // AudioCacheUpdater.
                    if (mainCache || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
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
            }
            else if ("com.selterex.normar.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.selterex.normar.extra.FROM_URI");
                if ((fromUri == null) || fromUri.isEmpty()) {
                    return;
                }
                if (!mainCache && !currentMap.isItemLoaded(fromUri)) {
                    // Not an item of this map
                }
                else {
                    // Error downloading item belongs to this map or can be loaded
                    currentMap.setItemStatus(fromUri, CacheItem.Status.ERROR);
                    // A non-empty message from the downloader goes in the FILE extra of the
                    // AudioCache ERROR broadcast. Without one, broadcastError sends an empty FILE.
                    String errorMessage = intent.getStringExtra("com.selterex.normar.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.selterex.normar.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.selterex.normar.extra.FILE", errorMessage);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    }
                    else {
                        broadcastError();
                    }
                    // Counted the same way as a cancellation, so a failed download also releases
                    // its place in activeDownloads and may end the foreground state.
                    if (mainCache || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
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
            }
        }
    }

    /**
     * Handles AudioCacheSaver results, matched through savingFileName to the save that startSaving
     * began; replies for any other file name are ignored. Each outcome clears savingFileName,
     * which lets startSaving start that file again, and then runs any load waiting in
     * pendingLoadKey.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.selterex.normar.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.selterex.normar.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.equals(savingFileName)) {
                    // Stamping the save time makes hasUnsavedChanges false until a later change
                    // moves lastChangeTime past it. Example: a change stamped at 1000 and a save
                    // confirmed at 1200 give 1000 > 1200, which is false.
                    lastSavedTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.selterex.normar.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.selterex.normar.extra.FILENAME", cacheFileName);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";
                    // A deferred load runs only after the save has ended. loadCache clears
                    // pendingLoadKey itself when the names match, and it is cleared here again
                    // either way.
                    if ((pendingLoadKey != null) && (pendingLoadKey.length() > 0)) {
                        loadCache(pendingLoadKey);
                        pendingLoadKey = "";
                    }
                }
            }
            else if ("com.selterex.normar.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.selterex.normar.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.equals(savingFileName)) {
                    // A cancelled save leaves lastSavedTime unchanged, so the changes still count
                    // as unsaved.
                    broadcastCancelled(cacheFileName);
                    savingFileName = "";
                    if ((pendingLoadKey != null) && (pendingLoadKey.length() > 0)) {
                        loadCache(pendingLoadKey);
                        pendingLoadKey = "";
                    }
                }
            }
            else if ("com.selterex.normar.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.selterex.normar.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.equals(savingFileName)) {
                    // An error also leaves lastSavedTime unchanged, so the next saveIfChanged
                    // tries the save again.
                    broadcastError();
                    savingFileName = "";
                    if ((pendingLoadKey != null) && (pendingLoadKey.length() > 0)) {
                        loadCache(pendingLoadKey);
                        pendingLoadKey = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. A plain load is accepted only when it matches
     * loadingFileName (set by loadCache) or currentKey. A merge-and-delete load folds a separate
     * file into the current map and retires that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.selterex.normar.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.selterex.normar.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.length() > 0) {
                    if (intent.getBooleanExtra("com.selterex.normar.extra.MERGE_AND_DELETE", false)) {
                        // Load cache from one file, merge into current map and delete file
                        boolean markNotFound = false;
                        // Skipped when the file is the current one, and also when no map is
                        // registered under its name. In both cases markNotFound stays false and
                        // nothing below runs.
                        if (!cacheFileName.equals(currentKey)) {
                            AudioCacheMap cache = getCache(cacheFileName);
                            if (cache != null) {
                                cache.listener = mapListener;
                                cache.statusListener = mapStatusListener;
                                // The old current map's entries are merged into the loaded map,
                                // which then replaces it. That map is registered under currentKey,
                                // not under its own file name.
                                if ((cache != currentMap) && (currentMap != null)) {
                                    cache.mergeFrom(currentMap);
                                }
                                currentMap = cache;
                                registerCache(currentKey, currentMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The deletion runs in a FileDeleteTask whose
                                // result is ignored.
                                final File file = getFileStreamPath(cacheFileName);
                                final String filePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                                        public void onDeleteResult(boolean isDeleted) {
                                        }
                                    });
                                    fileDeleteTask.execute(filePath);
                                }
                                markNotFound = true;
                            }
                        }
                        if (markNotFound) {
                            // Records notfound_<name> in preferences, drops the file's registry
                            // entry and stamps lastChangeTime. The merged map then counts as
                            // unsaved, and the next saveIfChanged writes it under currentKey.
                            markNotFound(AudioCacheService.this, cacheFileName);
                            if (audioCaches != null) {
                                audioCaches.remove(cacheFileName);
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(cacheFileName);
                        }
                    }
                    else {
                        // The tracked load, e.g. from LOAD_CACHE, becomes current. A LOADED for
                        // another file, e.g. a load a newer one replaced, is dropped here.
                        if (cacheFileName.equals(currentKey) || cacheFileName.equals(loadingFileName)) {
                            // Merges the previous current map into the loaded one. If no map is
                            // registered under the name, switchToCache installs an empty map and
                            // calls loadCache, which does nothing when the name still equals
                            // loadingFileName.
                            switchToCache(cacheFileName, true);
                            if (cacheFileName.equals(pendingLoadKey)) {
                                pendingLoadKey = "";
                            }
                            // Stamping lastChangeTime makes the merged result count as unsaved.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(cacheFileName);
                            loadingFileName = "";
                        }
                    }
                }
            }
            else if ("com.selterex.normar.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.selterex.normar.extra.FILENAME");
                // Only the tracked load is reported. Clearing loadingFileName lets loadCache
                // request the same file again.
                if (cacheFileName != null && cacheFileName.equals(loadingFileName)) {
                    broadcastCancelled(cacheFileName);
                    loadingFileName = "";
                }
            }
            else if ("com.selterex.normar.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.selterex.normar.extra.FILENAME");
                // A missing merge source is only recorded in preferences. A missing file for the
                // tracked load is reported as an error.
                if (intent.getBooleanExtra("com.selterex.normar.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, cacheFileName);
                }
                else if (cacheFileName != null && cacheFileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            else if ("com.selterex.normar.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.selterex.normar.extra.FILENAME");
                // Errors from merge-and-delete loads are not reported, and no not-found flag is
                // written for them.
                if (!intent.getBooleanExtra("com.selterex.normar.extra.MERGE_AND_DELETE", false) && cacheFileName != null && cacheFileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater, which FileDownloaderReceiver starts for items of
     * another cache file; replies are keyed by KEY, the source URI. Only a URI still in
     * pendingDownloads releases a place in activeDownloads. For an item already applied to
     * currentMap, the DOWNLOADED handler has already removed the URI, so the count drops only
     * once.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.selterex.normar.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.selterex.normar.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                String path = intent.getStringExtra("com.selterex.normar.extra.PATH");
                // AUTOPLAY and AUTOPLAY_INTENT are read from the updater's reply, and a cancelled
                // PendingIntent is swallowed.
                if (intent.getBooleanExtra("com.selterex.normar.extra.AUTOPLAY", false)) {
                    // Fire the autoplay intent
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.selterex.normar.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException ex) {
                        }
                    }
                }
                // Example: a download queued while "a" was current finishes after a switch to "b",
                // with the URI not loaded in "b". The DOWNLOADED handler only forwarded it, so the
                // URI is still pending, and this reply removes it and lowers activeDownloads.
                if (isPendingDownload(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(fromUri, path);
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                else {
                    // When the URI is not pending, the app is still told about the download, but
                    // the count is left alone.
                    broadcastDownloaded(fromUri, path);
                }
            }
            else if ("com.selterex.normar.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.selterex.normar.extra.KEY");
                // Cancellation and error replies change only the pending set and the count; no
                // AudioCache broadcast is sent for them.
                if (fromUri != null && fromUri.length() > 0 && isPendingDownload(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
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
            else if ("com.selterex.normar.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.selterex.normar.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPendingDownload(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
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
        }
    }

    /**
     * Set in onCreate. Every broadcast helper and receiver registration uses it, so none of them
     * may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Name of the cache file that currentMap belongs to; "" means no file is named yet. It is
     * stamped into each download request, compared with incoming events, and used by saveIfChanged
     * as the save target.
     */
    String currentKey = "";
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * URIs with a download in progress. It is null when there are none and is never left empty.
     */
    private Set<String> pendingDownloads;
    /**
     * Downloads counted while the service holds its foreground notification. It is raised once per
     * queued download in startForegroundNotification, lowered by finish events, and clamped at
     * zero.
     */
    private int activeDownloads;
    /**
     * When set, mapStatusListener forwards each status change to this listener as well.
     */
    private StatusListener statusListener;
    /**
     * Time of the last map change, compared with lastSavedTime. Both start at 0, so nothing counts
     * as unsaved until a change is stamped.
     */
    private long lastChangeTime;
    private long lastSavedTime;
    /**
     * File name of the save in progress, or "" when idle. onCreate sets it to "", so it is null
     * only before then.
     */
    private String savingFileName;
    /**
     * File name of the load in progress, or "" when idle; the loader receiver accepts plain
     * results only for this name or for currentKey.
     */
    private String loadingFileName;
    /**
     * A cache file to load once the running save ends. The saver receiver loads it after SAVED,
     * CANCELLED or ERROR.
     */
    private String pendingLoadKey = "";

    /**
     * Registry of cache maps by file name, shared by all instances and created on the first
     * registerCache. ConcurrentHashMap rejects null keys and values, which is why registerCache
     * checks both before calling put.
     */
    private static Map<String, AudioCacheMap> audioCaches;

    /**
     * Capacity passed to every AudioCacheMap this service creates.
     */
    static int getCacheCapacity() {
        return 1024;
    }

    /**
     * A non-null map is stored under the name, replacing any earlier entry. A null map removes the
     * entry, and a null or empty name is ignored.
     */
    public static void registerCache(String filename, AudioCacheMap audioCacheMap) {
        if ((filename != null) && (filename.length() > 0)) {
            if (audioCaches == null) {
                audioCaches = new ConcurrentHashMap<>();
            }
            if (audioCacheMap != null && audioCaches != null) {
                audioCaches.put(filename, audioCacheMap);
            }
            else if (audioCaches != null) {
                audioCaches.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or for a name that is not
     * registered.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap audioCacheMap = null;
        if ((filename != null) && (filename.length() > 0)) {
            if (audioCaches != null) {
                audioCacheMap = audioCaches.get(filename);
            }
        }
        return audioCacheMap;
    }

    /**
     * Writes notfound_<name> = true to the private "AudioCacheService" preferences. apply()
     * updates the in-memory values at once and writes to disk in the background. Null and empty
     * names are skipped.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences sharedPrefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor prefEditor = sharedPrefs.edit();
                if (prefEditor != null) {
                    String optionName = "notfound_" + filename;
                    prefEditor.putBoolean(optionName, true);
                    prefEditor.apply();
                }
            }
        }
    }

    /**
     * Built once and reused for the foreground notification and for every progress update. Callers
     * set content text and progress on this builder before build(), and those values stay on it
     * for the next build.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null) {
            // The "audio_cache" channel is created in onCreate on Android O and later;
            // NotificationCompat ignores the channel id on older versions.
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
     * Counts the download before promoting the service. Calling startForeground again with an id
     * already shown just updates that notification.
     */
    private void startForegroundNotification(Notification notification)
    {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Starts AudioCacheSaver for the named file unless that same file is already being saved. The
     * map is registered under the name first so getCache can find it, and savingFileName is set
     * before the start so the saver receiver accepts the reply. Example: two calls for "a" before
     * SAVED start one save. A call for "b" in between replaces savingFileName, so the later SAVED
     * for "a" is ignored.
     */
    private void startSaving(String cacheFileName, AudioCacheMap currentMap)
    {
        if ((cacheFileName != null) && (cacheFileName.length() > 0) && (currentMap != null)) {
            if (!cacheFileName.equals(savingFileName)) {
                Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                registerCache(cacheFileName, currentMap);
                saverIntent.putExtra("com.selterex.normar.extra.FILENAME", cacheFileName);
                savingFileName = cacheFileName;
                ContextCompat.startForegroundService(this, saverIntent);
            }
        }
    }

    /**
     * Saves currentMap under whatever name is given, and that name becomes a registry key for the
     * map as well.
     */
    void saveCache(String filename) {
        startSaving(filename, currentMap);
    }

    /**
     * Item updates go to currentMap only, and are dropped once onDestroy has set it to null.
     */
    public void setItemKeep(String key, boolean keep) {
        if (currentMap != null) {
            currentMap.setItemKeep(key, keep);
        }
    }

    public void setItemSize(String key, int value) {
        if (currentMap != null) {
            currentMap.setItemSize(key, value);
        }
    }

    public void setItemSizeAndStatus(String key, int value, CacheItem.Status status) {
        if (currentMap != null) {
            currentMap.setItemSizeAndStatus(key, value, status);
        }
    }

    public void setItemStatus(String key, CacheItem.Status status) {
        if (currentMap != null) {
            currentMap.setItemStatus(key, status);
        }
    }

    /**
     * Broadcasts go through LocalBroadcastManager, so only receivers in this process get them.
     * Each one adds CATEGORY_DEFAULT, so a receiving IntentFilter must list that category too.
     */
    void broadcastDownloaded(String fromUri, String path) {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.selterex.normar.AudioCache.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra("com.selterex.normar.extra.FROM_URI", fromUri);
        downloadedIntent.putExtra("com.selterex.normar.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(downloadedIntent);
    }

    /**
     * Sent instead of DOWNLOADED when downloadFile finds the file already on disk and starts no
     * download.
     */
    private void broadcastAlreadyInCache(String fromUri, String path) {
        Intent alreadyIntent = new Intent();
        alreadyIntent.setAction("com.selterex.normar.AudioCache.broadcast.ALREADY_IN_CACHE");
        alreadyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        alreadyIntent.putExtra("com.selterex.normar.extra.FROM_URI", fromUri);
        alreadyIntent.putExtra("com.selterex.normar.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(alreadyIntent);
    }

    void broadcastDeleted(String fromUri, String path) {
        Intent deletedIntent = new Intent();
        deletedIntent.setAction("com.selterex.normar.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra("com.selterex.normar.extra.FROM_URI", fromUri);
        deletedIntent.putExtra("com.selterex.normar.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(deletedIntent);
    }

    /**
     * Sent after a plain load becomes current and after a merge-and-delete load has been folded
     * in.
     */
    void broadcastLoaded(String filename) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.selterex.normar.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("com.selterex.normar.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(loadedIntent);
    }

    void broadcastCancelled(String filename) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.selterex.normar.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra("com.selterex.normar.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(cancelledIntent);
    }

    /**
     * Sends an empty FILE extra. broadcastErrorMessage instead puts the source URI in FILE and the
     * text in ERROR_MESSAGE.
     */
    void broadcastError() {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.selterex.normar.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.selterex.normar.extra.FILE", "");
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    void broadcastErrorMessage(String fromUri, String errorMessage) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.selterex.normar.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.selterex.normar.extra.ERROR_MESSAGE", errorMessage);
        errorIntent.putExtra("com.selterex.normar.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Field initializers run in declaration order, so this listener exists before currentMap below
     * is built with it. It reports deletions that the map performs: DELETED on success, otherwise
     * an ERROR whose message names the path.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {

        @Override
        public void onItemDeleted(String fromUri, String path, boolean result) {
            if (result) {
                broadcastDeleted(fromUri, path);
            }
            else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Starts as an empty map with no status listener. onCreate attaches mapStatusListener, which
     * is declared after this line.
     */
    AudioCacheMap currentMap = new AudioCacheMap(getCacheCapacity(), mapListener);

    /**
     * Each call stamps lastChangeTime, so the map counts as unsaved, and sends a STATUS_CHANGE
     * broadcast with the status name in STATUS and the key in FILE.
     */
    private StatusListener mapStatusListener = new StatusListener() {

        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent statusIntent = new Intent();
            statusIntent.setAction("com.selterex.normar.AudioCache.broadcast.STATUS_CHANGE");
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            statusIntent.putExtra("com.selterex.normar.extra.STATUS", status.name());
            statusIntent.putExtra("com.selterex.normar.extra.FILE", key);
            localBroadcastManager.sendBroadcast(statusIntent);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Makes the map for filename current and sets currentKey to filename. A registered map gets
     * this service's listeners and, when merge is true, the entries of the previous map. If no map
     * is registered, a new empty one is registered, made current, and a load is requested.
     */
    void switchToCache(String filename, boolean merge) {
        AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            currentMap = new AudioCacheMap(getCacheCapacity(), mapListener);
            currentMap.statusListener = mapStatusListener;
            registerCache(filename, currentMap);
            loadCache(filename);
        }
        else {
            cache.listener = mapListener;
            cache.statusListener = mapStatusListener;
            if (merge) {
                if ((currentMap != null) && (cache != currentMap)) {
                    cache.mergeFrom(currentMap);
                }
            }
            currentMap = cache;
        }
        currentKey = filename;
    }

    /**
     * Starts AudioCacheLoader unless the same file is already loading. loadingFileName is set
     * before the start so the loader receiver accepts the reply. Example: two LOAD_CACHE intents
     * for "a" start one load. A later one for "b" replaces loadingFileName, and the LOADED for "a"
     * is then dropped unless "a" is currentKey.
     */
    void loadCache(String filename) {
        if ((filename != null) && (filename.length() > 0) && !filename.equals(loadingFileName)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);

            loaderIntent.putExtra("com.selterex.normar.extra.FILENAME", filename);
            loadingFileName = filename;
            // Started with plain startService, unlike the saver and the updater, which are started
            // as foreground services.
            startService(loaderIntent);
            if (filename.equals(pendingLoadKey)) {
                pendingLoadKey = "";
            }
        }
    }

    /**
     * Saves currentMap under currentKey only when a change is newer than the last confirmed save.
     * With an empty currentKey, startSaving does nothing.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentKey, currentMap);
        }
    }

    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSavedTime;
    }

    /**
     * Lookups answer from currentMap only and return false when there is no current map.
     */
    public boolean hasCachedFile(String key) {
        boolean result = false;
        if (currentMap != null) {
            result = currentMap.hasCachedFile(key);
        }
        return result;
    }

    public boolean isItemLoaded(String key) {
        boolean result = false;
        if (currentMap != null) {
            result = currentMap.isItemLoaded(key);
        }
        return result;
    }

    public String getFilePath(String key) {
        String result = "";
        if (currentMap != null) {
            result = currentMap.getFilePath(key);
        }
        return result;
    }

    public String getItemFileName(String key) {
        String result = "";
        if (currentMap != null) {
            result = currentMap.getItemFileName(key);
        }
        return result;
    }

    public CacheItem getCacheItem(String key) {
        CacheItem result;
        if (currentMap != null) {
            result = currentMap.getCacheItem(key);
        }
        else {
            result = CacheItem.empty();
        }
        return result;
    }

    /**
     * Returns true once the map has the item, before the file is actually gone. The deletion runs
     * in a FileDeleteTask, and its outcome reaches the app as a DELETED or ERROR broadcast.
     * Returns false for an empty or unknown key, or when NetworkChecker reports no network.
     */
    public boolean deleteFromCache(String key) {
        boolean result = false;
        if ((currentMap != null) && (key != null) && (key.length() > 0) && NetworkChecker.isAvailable()) {
            if (currentMap.hasCachedFile(key)) {
                final String path = currentMap.getFilePath(key);
                if (path != null && path.length() > 0) {
                    if (new File(path).exists()) {
                        FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                            public void onDeleteResult(boolean isDeleted) {
                                if (isDeleted) {
                                    // On success the item is released (keep false) and reset to
                                    // READY, so a later downloadFile fetches it again.
                                    currentMap.setItemKeep(key, false);
                                    currentMap.setItemStatus(key, CacheItem.Status.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        fileDeleteTask.execute(path);
                    }
                    else {
                        // A file already missing from disk is reset at once, without a DELETED
                        // broadcast.
                        currentMap.setItemKeep(key, false);
                        currentMap.setItemStatus(key, CacheItem.Status.READY);
                    }
                }
                result = true;
            }
        }
        return result;
    }

    /**
     * A null key is never pending, and neither is any key while the set is null.
     */
    boolean isPendingDownload(String key) {
        return (pendingDownloads != null) && (key != null) && pendingDownloads.contains(key);
    }

    /**
     * Adding a URI that is already present leaves the set unchanged.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Queues a download with no overwrite and no autoplay.
     */
    public boolean enqueueDownload(String fromUri) {
        return downloadFile(fromUri, false, false, null);
    }

    /**
     * Returns true when the download is already pending, when the file is already cached on disk,
     * or when a new download was queued. Returns false for an empty URI, when there is no current
     * map, or when there is no network. Only the queued case raises activeDownloads and adds the
     * URI to pendingDownloads.
     */
    public boolean downloadFile(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPendingDownload(fromUri)) {
            return true;
        }
        if (currentMap != null && fromUri != null && fromUri.length() > 0) {
            // overwrite only skips this check. A cache entry whose file is gone from disk falls
            // through to a new download.
            if (!overwrite && currentMap.hasCachedFile(fromUri)) {
                String path = currentMap.getFilePath(fromUri);
                if (new File(path).exists()) {
                    currentMap.setItemStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, path);
                    return true;
                }
            }
            if (NetworkChecker.isAvailable()) {
                // QUEUED is set before the request goes out. FileDownloaderReceiver later moves
                // the item to DOWNLOADING, DOWNLOADED, CANCELLED or ERROR.
                currentMap.setItemStatus(fromUri, CacheItem.Status.QUEUED);
                File file = new File(currentMap.getCachePath());
                // Creates the cache directory and any missing parents before the downloader writes
                // into it.
                file.mkdirs();
                // The item's new file name is stored before getFilePath is called for TO_PATH
                // below.
                String filename = currentMap.createFileName(fromUri);
                currentMap.setItemFileName(fromUri, filename);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.selterex.normar.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.selterex.normar.extra.TO_PATH", currentMap.getFilePath(fromUri));
                downloadIntent.putExtra("com.selterex.normar.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.selterex.normar.extra.AUTOPLAY", autoplay);
                // FileDownloaderReceiver compares this extra on the downloader's events with
                // currentKey to decide mainCache.
                downloadIntent.putExtra("com.selterex.normar.extra.AUDIO_CACHE_FILENAME", currentKey);
                downloadIntent.putExtra("com.selterex.normar.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.selterex.normar.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader always receives OVERWRITE false, whatever the overwrite argument
                // was.
                downloadIntent.putExtra("com.selterex.normar.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.selterex.normar.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // Counted only when a download is queued, since only then does a finish event come.
                startForegroundNotification(getNotificationBuilder()
                        .setContentText("")
                        .build());
                startService(downloadIntent);
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    public String getCachePath() {
        return (currentMap != null) ? currentMap.getCachePath() : "";
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks the system to call onRebind, not onBind, when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // All clients have unbound with unbindService()
        return true;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must come first, because the receiver registrations below and every broadcast helper use
        // it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Gives NetworkChecker and AudioCacheMap the application context through their static
        // fields; unlike this service, it lives as long as the process.
        NetworkChecker.context = AudioCacheMap.context = getApplicationContext();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on. This one has low importance, no
        // lights, vibration or badge, and is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache", getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Replaces currentMap when it is missing or is AudioCacheMap.defaultMap, then attaches
        // mapStatusListener, which the field initializer does not do.
        if (currentMap == null || currentMap == AudioCacheMap.defaultMap) {
            currentMap = new AudioCacheMap(getCacheCapacity(), mapListener);
        }
        currentMap.statusListener = mapStatusListener;
        // Each receiver is registered only once per instance. onDestroy unregisters it and sets it
        // back to null.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selterex.normar.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.selterex.normar.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.selterex.normar.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.selterex.normar.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.selterex.normar.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selterex.normar.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.selterex.normar.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.selterex.normar.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // savingFileName and loadingFileName start as "" here, which the receivers treat
                // as no save or load running.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selterex.normar.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.selterex.normar.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.selterex.normar.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.selterex.normar.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selterex.normar.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.selterex.normar.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.selterex.normar.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // With START_NOT_STICKY below, the system does not redeliver a null intent. Every intent
        // sent here must carry one of the actions, since the action is compared without a null
        // check.
        String action = intent.getAction();
        // START and SET_ITEM do nothing beyond starting the service, which runs onCreate the first
        // time.
        if (action.equals("com.selterex.normar.AudioCache.action.START")) {
        }
        else if (action.equals("com.selterex.normar.AudioCache.action.SAVE_CACHE")) {
            // intent contains key/fileName of cache to be saved
            String cacheFileName = intent.getStringExtra("com.selterex.normar.extra.FILENAME");
            // An empty file name falls back to currentKey. If both are empty, startSaving ignores
            // the request.
            if ((cacheFileName == null || cacheFileName.length() == 0) && (currentKey != null) && (currentKey.length() > 0)) {
                // Save current cache
                cacheFileName = currentKey;
            }
            // Without ONLY_IF_CHANGED the save always starts; with it, only when lastChangeTime >
            // lastSavedTime. Example: a change at 5000 after a save at 4000 triggers a save, while
            // a change at 3000 does not.
            if (!intent.getBooleanExtra("com.selterex.normar.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveCache(cacheFileName);
            }
        }
        else if (action.equals("com.selterex.normar.AudioCache.action.LOAD_CACHE")) {
            // intent contains key/fileName of cache to be used
            String cacheFileName = intent.getStringExtra("com.selterex.normar.extra.FILENAME");
            if ((cacheFileName == null || cacheFileName.length() == 0) && (currentKey != null) && (currentKey.length() > 0)) {
                // Load current cache
                cacheFileName = currentKey;
            }
            // loadCache ignores an empty name and a file that is already loading.
            loadCache(cacheFileName);
        }
        else if (action.equals("com.selterex.normar.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.selterex.normar.AudioCache.action.DOWNLOAD")) {
            // The boolean result is not used. Callers learn the outcome only through the
            // AudioCache broadcasts.
            downloadFile(intent.getStringExtra("com.selterex.normar.extra.FROM_URI"), intent.getBooleanExtra("com.selterex.normar.extra.OVERWRITE", false), intent.getBooleanExtra("com.selterex.normar.extra.AUTOPLAY", false), intent.getParcelableExtra("com.selterex.normar.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.selterex.normar.AudioCache.action.DELETE")) {
            deleteFromCache(intent.getStringExtra("com.selterex.normar.extra.FROM_URI"));
        }
        return (Service.START_NOT_STICKY);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no further results change state here. The SAVED reply to
        // the save started below is then no longer received by this instance.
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
        // Saves changed state under currentKey while currentMap is still set.
        saveIfChanged();
        // Listeners are detached so the map, which may stay in the static registry, no longer
        // reports to this destroyed service.
        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.listener = null;
        }
        currentMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Called when the client removes (exits) the task/activity
        super.onTaskRemoved(rootIntent);
    }
}
