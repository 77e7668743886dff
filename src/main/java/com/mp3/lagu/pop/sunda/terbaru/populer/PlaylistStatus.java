/*
 * Each of loading, expanding and saving has an in-progress value and an error value, and loading
 * and expanding also have a cancelled value.
 */
package com.mp3.lagu.pop.sunda.terbaru.populer;

/**
 * What a playlist manager last did with its playlist. The managers store it by name and read it
 * back with valueOf, so a constant must never be renamed.
 */
public enum PlaylistStatus
{
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
