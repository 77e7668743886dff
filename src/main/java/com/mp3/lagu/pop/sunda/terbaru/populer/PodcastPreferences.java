/*
 * Holds no state and cannot be instantiated, and its one setting ignores the context it is given.
 */
package com.mp3.lagu.pop.sunda.terbaru.populer;

import android.content.Context;

/**
 * Playback settings of the screens.
 */
final class PodcastPreferences
{
    private PodcastPreferences()
    {
    }

    /**
     * Every track plays through AudioService's own player; the app offers no other.
     */
    static PlayerType getPlayerType(Context context)
    {
        return PlayerType.STREAM;
    }
}
