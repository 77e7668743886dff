/*
 * Takes the result of a tag lookup for one AudioItem and ends the pending lookup on Audio430845.
 * It copies artist, album and year from the TrackInfo and title and description from the item,
 * then replaces DIALOG_GETTING_TRACK_INFO with DIALOG_TRACK_INFO.
 */
package com.mp3.lagu.pop.sunda.terbaru.populer;

/**
 * Fills the track-info fields and then shows the info dialog.
 */
final class Audio430845_TrackInfoCallback implements TrackInfoCallback 
{
    Audio430845_TrackInfoCallback(Audio430845 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        outer.removeDialog(Audio430845.DIALOG_GETTING_TRACK_INFO);
        // Nulling trackInfoTask and pendingAudioItem records that no lookup is in flight any more.
        outer.trackInfoTask = null;
        outer.pendingAudioItem = null;
        outer.trackInfoTitle = item.title;
        // A null result blanks artist, album and year instead of keeping values from an earlier
        // track.
        if(trackInfo != null)
        {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The fields are set before showDialog, which shows them.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The scroll position resets, so the new text opens at its top.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(Audio430845.DIALOG_TRACK_INFO);
    }
    
    final AudioItem item;
    final Audio430845 outer;
}
