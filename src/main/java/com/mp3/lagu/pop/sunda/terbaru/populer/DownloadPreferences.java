/*
 * Fixed switches that download and cache code consult; each one always returns true. The class has
 * only static methods and cannot be instantiated.
 */
package com.mp3.lagu.pop.sunda.terbaru.populer;

/**
 * The download and cache settings. The app has no screen to change them, so these values hold.
 */
final class DownloadPreferences
{
    /**
     * The private constructor keeps the class from being instantiated; it is used only through its
     * static methods.
     */
    private DownloadPreferences()
    {
    }

    /** Downloads and deletes of downloaded files are allowed. */
    static boolean isDownloadEnabled()
    {
        return true;
    }

    /** Downloaded files count as cached while they exist. */
    static boolean isCachingEnabled()
    {
        return true;
    }

    /** Queued downloads are started again when a screen checks its cache. */
    static boolean isDownloadQueueEnabled()
    {
        return true;
    }
}
