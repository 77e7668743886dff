/*
 * Declares the listener through which cache changes reach clients; AudioCacheMap calls it after
 * every item change.
 */
package com.mp3.lagu.pop.sunda.terbaru.populer;

/**
 * The audio cache as its clients see it; AudioCacheService is the one implementation.
 */
public interface AudioCacheController
{
    /**
     * Told of every change of a cache item. filename is the item's key, its audio URL.
     */
    interface CacheStatusListener
    {
        /**
         * state is the item's state after the change.
         */
        void onStatusChanged(String filename, CacheItem.CacheItemState state);
    }
}
