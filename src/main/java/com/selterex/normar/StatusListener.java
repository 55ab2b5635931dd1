/*
 * AudioCacheMap.setItemStatus calls this, with the map locked, only when a status changes.
 */
package com.selterex.normar;

public interface StatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
