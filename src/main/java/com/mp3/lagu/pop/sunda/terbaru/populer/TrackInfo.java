/*
 * Reads four tags once from a retriever that the caller has already given a data source, keeping
 * the raw strings.
 */
package com.mp3.lagu.pop.sunda.terbaru.populer;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file; a tag that is missing is null.
 */
public class TrackInfo
{
    public final String title;
    public final String artist;
    public final String album;
    public final String year;

    TrackInfo(MediaMetadataRetriever retriever)
    {
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String taggedYear = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // The year falls back to the date tag when there is no year tag. With neither tag, year is
        // null.
        year = taggedYear != null ? taggedYear : retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
    }
}
