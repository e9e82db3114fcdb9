/*
 * Names what a playlist manager last did while loading, expanding or saving its playlist.
 */
package com.mivorio.dev524178.app497720;

/**
 * What a playlist manager last did with its playlist; stored by name in its preferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
