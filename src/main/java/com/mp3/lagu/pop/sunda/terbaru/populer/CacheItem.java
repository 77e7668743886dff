/*
 * A mutable record with public fields that cache code reads and writes directly; copy gives a
 * separate snapshot. State, downloaded flag, file name and progress are set independently, so the
 * code that changes one keeps the others consistent.
 */
package com.mp3.lagu.pop.sunda.terbaru.populer;

/**
 * The cache record of one audio URL: its download and playback state, the downloaded file's name
 * in the cache folder and the saved playback position.
 */
public class CacheItem
{
    public enum CacheItemState
    {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED,
        CANCELLED,
        ERROR
    }

    public CacheItemState state = CacheItemState.NONE;
    public String fileName = "";
    /** True while the file is downloaded and recorded as such. */
    public boolean downloaded;
    /** Saved playback position in milliseconds. */
    public int progress;

    static CacheItem emptyItem()
    {
        return new CacheItem();
    }

    /**
     * Every field is a primitive, an enum or an immutable String, so the copy shares nothing
     * mutable with the original.
     */
    CacheItem copy()
    {
        CacheItem copy = new CacheItem();
        copy.state = state;
        copy.fileName = fileName;
        copy.downloaded = downloaded;
        copy.progress = progress;
        return copy;
    }
}
