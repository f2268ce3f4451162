/*
 * Values group into load, expand and save outcomes, with UNKNOWN ahead of them all.
 */
package com.alnerio.newsongs;

/**
 * Status of the playlist, as the playlist managers set and store it.
 */
public enum PlaylistStatus
{
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
