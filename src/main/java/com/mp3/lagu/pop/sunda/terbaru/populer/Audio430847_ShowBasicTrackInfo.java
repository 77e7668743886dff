/*
 * Runs on Audio430847 to show track info built from the AudioItem alone, without any result from a
 * tag lookup.
 */
package com.mp3.lagu.pop.sunda.terbaru.populer;

final class Audio430847_ShowBasicTrackInfo implements Runnable {
    final Audio430847 activity;
    final AudioItem item;

    Audio430847_ShowBasicTrackInfo(Audio430847 activity, AudioItem item) {
       this.activity = activity;
       this.item = item;
    }
    
    @Override
    public final void run() {
       // Shows the dialog with only the item's title and description. Every other track field is
       // cleared.
       activity.removeDialog(3);
       // Clearing trackInfoTask and pendingTrackInfoItem ends the pending lookup.
       activity.trackInfoTask = null;
       activity.pendingTrackInfoItem = null;
       activity.trackInfoTitle = item.title;
       activity.trackInfoArtist = "";
       activity.trackInfoAlbum = "";
       activity.trackInfoYear = "";
       activity.trackInfoShoutcast = "";
       activity.trackInfoDescription = item.description;
       // The scroll resets, so the new text starts at its top.
       activity.trackInfoScrollY = 0;
       activity.showingTrackInfo = true;
       // All fields are set first, so dialog 2 shows only this item's values.
       activity.showDialog(2);
    }
}
