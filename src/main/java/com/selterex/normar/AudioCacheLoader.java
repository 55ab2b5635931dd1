/*
 * Runs each queued request on a worker thread: load reads the named cache file into a fresh
 * AudioCacheMap, the map is registered under that file name, and the outcome goes out as a local
 * broadcast whose action ends in the result word. AudioCacheUpdater also calls load directly to
 * read a map without registering it.
 */
package com.selterex.normar;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AtomicFile;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's file named FILENAME back into an AudioCacheMap, registers it under that name
 * (AudioCacheService.registerCache) and broadcasts LOADED, FILE_NOT_FOUND, ERROR, or CANCELLED
 * when stopped before it began, each with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Set by onDestroy on the main thread and read on the worker thread, so it is volatile; it is
     * checked only before a request starts, so a load already under way runs to its end.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.selterex.normar.extra.FILENAME");
        String result = "CANCELLED";
        if (!cancelled) {
            try {
                AudioCacheService.registerCache(filename, load(this, filename));
                result = "LOADED";
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent resultIntent = new Intent("com.selterex.normar.AudioCacheLoader.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.selterex.normar.extra.FILENAME", filename);
        // Passed back as given, or false when absent, so the receiver of the broadcast decides
        // whether to merge and delete.
        resultIntent.putExtra("com.selterex.normar.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.selterex.normar.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    /**
     * Reads a map that AudioCacheSaver.save wrote; a missing file throws FileNotFoundException.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new AtomicFile(context.getFileStreamPath(filename)).openRead()))) {
            for (int count = in.readInt(); count > 0; count--) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                item.size = in.readInt();
                item.keep = in.readBoolean();
                item.status = CacheItem.Status.valueOf(in.readUTF());
                // Goes into items directly, not through the map's trimming put, so loading drops
                // no item and deletes no file even when the file holds more entries than the
                // capacity.
                map.items.put(key, item);
            }
        }
        return map;
    }
}
