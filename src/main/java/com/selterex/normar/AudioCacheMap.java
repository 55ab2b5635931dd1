package com.selterex.normar;

import android.content.Context;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The items of an audio cache by source URI, least recently used first. It holds at most its
 * capacity of items: the one dropped to make room has its file deleted, and the outcome goes to
 * the MapListener. Every status change goes to the StatusListener.
 */
public class AudioCacheMap {
    public interface MapListener {
        void onItemDeleted(String fromUri, String path, boolean result);
    }

    /**
     * The map that stands for none; AudioCacheService replaces it with a map of its own.
     */
    public static final AudioCacheMap defaultMap = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);

    /**
     * The application context, which AudioCacheService hands over when it is created.
     */
    static Context context;

    MapListener listener;
    StatusListener statusListener;
    private final int capacity;
    final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, MapListener listener) {
        this.capacity = capacity;
        this.listener = listener;
    }

    public synchronized boolean isItemLoaded(String key) {
        return items.containsKey(key);
    }

    /**
     * An item has a cached file while it is kept: from its download until its file is deleted.
     */
    public synchronized boolean hasCachedFile(String key) {
        CacheItem item = items.get(key);
        return item != null && item.keep && item.fileName.length() > 0;
    }

    public synchronized String getItemFileName(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.fileName : "";
    }

    /**
     * Empty when the item has no file name.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? getFilePathOf(item) : "";
    }

    private String getFilePathOf(CacheItem item) {
        return item.fileName.isEmpty() ? "" : new File(getCachePath(), item.fileName).getPath();
    }

    public synchronized CacheItem getCacheItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized void setItemKeep(String key, boolean keep) {
        item(key).keep = keep;
    }

    public synchronized void setItemSize(String key, int size) {
        item(key).size = size;
    }

    public synchronized void setItemSizeAndStatus(String key, int size, CacheItem.Status status) {
        setItemSize(key, size);
        setItemStatus(key, status);
    }

    public synchronized void setItemStatus(String key, CacheItem.Status status) {
        CacheItem item = item(key);
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    public synchronized void setItemFileName(String key, String fileName) {
        item(key).fileName = fileName;
    }

    /**
     * A new, unique file name, with the extension of the URI's file when it has one.
     */
    public String createFileName(String uri) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        return UUID.randomUUID() + (extension.isEmpty() ? "" : "." + extension);
    }

    /**
     * The folder in the app's own storage that holds the cached files.
     */
    public String getCachePath() {
        return new File(context.getFilesDir(), "audio_cache").getPath();
    }

    /**
     * Takes in the other map's items that this one lacks, and those that have a cached file in the
     * other and none in this one.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> otherItems;
        synchronized (other) {
            otherItems = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                CacheItem theirs = entry.getValue();
                if (mine == null || (!mine.keep && theirs.keep)) {
                    CacheItem item = put(entry.getKey());
                    item.fileName = theirs.fileName;
                    item.size = theirs.size;
                    item.keep = theirs.keep;
                    item.status = theirs.status;
                }
            }
        }
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item : put(key);
    }

    /**
     * Adds a new item for the key, dropping the least recently used ones past the capacity.
     */
    private CacheItem put(String key) {
        CacheItem item = new CacheItem();
        items.put(key, item);
        Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
        while (items.size() > capacity) {
            Map.Entry<String, CacheItem> dropped = eldest.next();
            eldest.remove();
            final String fromUri = dropped.getKey();
            final String path = getFilePathOf(dropped.getValue());
            if (!path.isEmpty() && new File(path).exists()) {
                new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                    public void onDeleteResult(boolean isDeleted) {
                        if (listener != null) {
                            listener.onItemDeleted(fromUri, path, isDeleted);
                        }
                    }
                }).execute(path);
            }
        }
        return item;
    }
}
