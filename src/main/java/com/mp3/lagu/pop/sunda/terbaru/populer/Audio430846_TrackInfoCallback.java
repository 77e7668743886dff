/*
 * Takes the result of a tag lookup for one AudioItem and turns it into Audio430846's track-info
 * fields. Title and description always come from the item; artist, album and year come from the
 * TrackInfo.
 */
package com.mp3.lagu.pop.sunda.terbaru.populer;

final class Audio430846_TrackInfoCallback
    implements TrackInfoCallback {
    final AudioItem item;
    
    final Audio430846 activity;
    
    Audio430846_TrackInfoCallback(Audio430846 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    /**
     * Replaces dialog 3 with dialog 2. A null trackInfo blanks artist, album and year so values
     * from an earlier item are not shown. All fields are filled before showDialog(2).
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        // Clearing metadataTask and gettingTrackInfoItem ends the pending lookup before the dialog
        // opens.
        activity.metadataTask = null;
        activity.gettingTrackInfoItem = null;
        activity.trackInfoTitle = item.title;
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
        // The scroll resets to the top for the new text.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
