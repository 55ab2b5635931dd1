package com.selterex.normar;

/**
 * The state of one item of an {@link AudioCacheMap}: its file in the cache folder, its size,
 * whether it is kept and where its download stands.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String fileName = "";
    int size;
    boolean keep;
    Status status = Status.READY;

    /**
     * An item that the cache does not hold.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
