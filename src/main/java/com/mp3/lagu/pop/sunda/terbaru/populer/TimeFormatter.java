/*
 * Pure formatting with Locale.US, so the digits do not follow the device locale.
 */
package com.mp3.lagu.pop.sunda.terbaru.populer;

import java.util.Locale;

/**
 * Formats a playback time: "m:ss", or "h:mm:ss" from an hour on.
 */
final class TimeFormatter
{
    private TimeFormatter()
    {
    }

    /**
     * A negative time, which means unknown, gives "0:00".
     */
    static String format(long millis)
    {
        // Seconds are truncated. 3725000 ms gives 3725 s, which is past an hour, so the result is
        // "1:02:05". 59999 ms gives "0:59".
        long seconds = Math.max(0, millis) / 1000;
        if (seconds >= 3600)
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
