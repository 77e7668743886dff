/*
 * Binds a StreamInfoTask download to one AudioItem of Audio430846. Metadata goes to
 * activity.showTrackInfo, and error text goes to lastBad7Html.
 */
package com.mp3.lagu.pop.sunda.terbaru.populer;

/**
 * Callback tied to one item; forwards downloaded metadata to the activity for that item.
 */
final class Audio430846_StreamInfoCallback
    implements StreamInfoTask.DownloadCallback {
    final AudioItem item;
    
    final Audio430846 activity;
    
    Audio430846_StreamInfoCallback(Audio430846 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onMetadata(StreamMetadata metadata) {
        // The item captured at construction goes along with the metadata, so the activity can tell
        // which item the result belongs to.
        activity.showTrackInfo(item, metadata);
    }
    
    @Override
    public final void onError(String error, int requestId) {
        // Only request ids -3 and -1 keep the error text in lastBad7Html; other errors are dropped.
        if (requestId == -3 ||
            requestId == -1)
            activity.lastBad7Html = error;
    }
}
