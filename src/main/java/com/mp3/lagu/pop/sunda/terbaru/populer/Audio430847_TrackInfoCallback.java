/*
 * Turns the result of a tag lookup for one AudioItem into Audio430847's track-info fields, then
 * swaps dialog 3 for dialog 2.
 */
package com.mp3.lagu.pop.sunda.terbaru.populer;

final class Audio430847_TrackInfoCallback implements TrackInfoCallback {
    final Audio430847 activity;
    final AudioItem item;

    Audio430847_TrackInfoCallback(Audio430847 activity, AudioItem item) {
       this.activity = activity;
       this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
       activity.removeDialog(3);
       // Nulling trackInfoTask and pendingTrackInfoItem records that the lookup has finished.
       activity.trackInfoTask = null;
       activity.pendingTrackInfoItem = null;
       activity.trackInfoTitle = item.title;
       // A null trackInfo still opens the dialog, with artist, album and year blank. Title and
       // description always come from the item.
       if (trackInfo != null) {
          activity.trackInfoArtist = trackInfo.artist;
          activity.trackInfoAlbum = trackInfo.album;
          activity.trackInfoYear = trackInfo.year;
       } else {
          activity.trackInfoArtist = "";
          activity.trackInfoAlbum = "";
          activity.trackInfoYear = "";
       }
       // This path never fills shoutcast.
       activity.trackInfoShoutcast = "";
       activity.trackInfoDescription = item.description;
       // The scroll resets, so the dialog opens at the top of the new text.
       activity.trackInfoScrollY = 0;
       activity.showingTrackInfo = true;
       // The dialog is prepared when shown, after the fields are filled.
       activity.showDialog(2);
    }
}
