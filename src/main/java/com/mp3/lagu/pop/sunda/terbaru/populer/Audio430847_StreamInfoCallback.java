/*
 * Links a StreamInfoTask download to one AudioItem of Audio430847. Metadata goes to showTrackInfo
 * with that item, and error HTML goes to lastBadHtml.
 */
package com.mp3.lagu.pop.sunda.terbaru.populer;

final class Audio430847_StreamInfoCallback implements StreamInfoTask.DownloadCallback {
    final Audio430847 activity;
    final AudioItem item;

    Audio430847_StreamInfoCallback(Audio430847 activity, AudioItem item) {
       this.activity = activity;
       this.item = item;
    }
    
    @Override
    public final void onMetadata(StreamMetadata metadata) {
       // The item from construction goes along, so the activity knows which item the metadata
       // belongs to.
       activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String html, int errorCode) {
       // Only error codes -3 and -1 keep the returned HTML on the activity. Other codes are
       // ignored.
       if (errorCode == -3 || errorCode == -1) {
          activity.lastBadHtml = html;
       }
    }
}
