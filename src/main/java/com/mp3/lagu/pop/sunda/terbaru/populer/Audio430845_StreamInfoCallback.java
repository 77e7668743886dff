/*
 * Binds one AudioItem to a StreamInfoTask download. Metadata goes to outer.showTrackInfo together
 * with that item, and error content is stored in outer.lastBadHtml.
 */
package com.mp3.lagu.pop.sunda.terbaru.populer;

/**
 * Receives the result of a metadata fetch for one item on behalf of the outer activity.
 */
final class Audio430845_StreamInfoCallback implements StreamInfoTask.DownloadCallback 
{

    Audio430845_StreamInfoCallback(Audio430845 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onError(String errorContent, int errorCode)
    {
        // Only codes -3 and -1 keep the error content. Other codes are dropped.
        if(errorCode == -3 || errorCode == -1)
        {
            outer.lastBadHtml = errorContent;
        }
    }

    @Override
    public final void onMetadata(StreamMetadata metadata)
    {
        // The item captured at construction goes along, so the result is matched to the item the
        // fetch was started for.
        outer.showTrackInfo(item, metadata);
    }

    final AudioItem item;

    final Audio430845 outer;
}
