package com.selterex.normar;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one (SET_DOWNLOADED with
 * AUDIO_CACHE_FILENAME, KEY and PATH): the item becomes DOWNLOADED in that file's map, the one
 * registered under its name or else the one in the file, and the file is saved. It broadcasts
 * SAVED, ERROR, or CANCELLED when stopped before it began, with the request's extras (KEY, PATH,
 * AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.selterex.normar.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.selterex.normar.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.selterex.normar.extra.KEY");
        String path = intent.getStringExtra("com.selterex.normar.extra.PATH");
        String result = "CANCELLED";
        if (!cancelled) {
            try {
                AudioCacheMap map = AudioCacheService.getCache(filename);
                if (map == null) {
                    try {
                        map = AudioCacheLoader.load(this, filename);
                    } catch (FileNotFoundException e) {
                        map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
                    }
                }
                map.setItemFileName(key, new File(path).getName());
                map.setItemKeep(key, true);
                map.setItemStatus(key, CacheItem.Status.DOWNLOADED);
                AudioCacheSaver.save(this, filename, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent resultIntent = new Intent("com.selterex.normar.AudioCacheUpdater.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
