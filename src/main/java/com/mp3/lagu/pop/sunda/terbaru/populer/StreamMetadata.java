/*
 * Holds the seven values parsed from a server's statistics page as fields that cannot change, with
 * one shared instance standing for no data.
 */
package com.mp3.lagu.pop.sunda.terbaru.populer;

/**
 * A live stream's statistics as its server reports them.
 */
public class StreamMetadata
{
    /**
     * The single no-data value: every number is zero and the title is empty.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** 0 while the stream is offline. */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** In kbps. */
    public final int bitrate;
    private final String songTitle;

    /**
     * Package-private, so only code in this package, such as StreamInfoTask after parsing, creates
     * instances.
     */
    StreamMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle)
    {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // A null title is stored as "", so getSongTitle never returns null.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /**
     * No metadata; callers compare with this very instance.
     */
    public static StreamMetadata empty()
    {
        return EMPTY;
    }

    /**
     * The title now streaming, "" when unknown.
     */
    public String getSongTitle()
    {
        return songTitle;
    }
}
