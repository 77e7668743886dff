/*
 * Runs on Audio430846 to show the info dialog built from the item alone. It removes dialog 3,
 * clears metadataTask and gettingTrackInfoItem, writes title and description, blanks the other
 * fields and shows dialog 2.
 */
package com.mp3.lagu.pop.sunda.terbaru.populer;

final class Audio430846_ShowBasicTrackInfo
    implements Runnable {
    final AudioItem item;
    
    final Audio430846 activity;
    
    Audio430846_ShowBasicTrackInfo(Audio430846 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.metadataTask = null;
        activity.gettingTrackInfoItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The scroll resets so the new text opens at its top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
