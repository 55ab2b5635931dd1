package com.selterex.normar;

/**
 * A service that holds the audio cache; bound clients reach it through {@link ServiceBinder}.
 */
public interface CacheService {
}
