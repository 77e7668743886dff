package com.mp3.lagu.pop.sunda.terbaru.populer;

/**
 * How AudioService plays a track. Its ordinal travels as the PLAYER_TYPE extra.
 */
public enum PlayerType
{
    /** The service's own MediaPlayer, reading from the app, the cache or the network. */
    STREAM
}
