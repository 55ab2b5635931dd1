package com.selterex.normar;

/**
 * Where the last playlist load, expansion or save stands (Audioplayer_..._PlaylistManager).
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, EXPANDING, EXPANDED, ERROR_EXPANDING,
    CANCELLED_LOADING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
