/*
 * Has a single method, so callers may pass a lambda or an anonymous class.
 */
package com.mp3.lagu.pop.sunda.terbaru.populer;

/**
 * Told the tags of a track.
 */
public interface TrackInfoCallback
{
    void onTrackInfo(TrackInfo trackInfo);
}
