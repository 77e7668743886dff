/*
 * A Runnable for Audio430845 that ends a pending track-info lookup without tag data. It clears the
 * task and item fields, fills the track-info fields from the item alone and swaps
 * DIALOG_GETTING_TRACK_INFO for DIALOG_TRACK_INFO.
 */
package com.mp3.lagu.pop.sunda.terbaru.populer;

/**
 * Shows the info dialog with only the item's title and description. Artist, album, year and
 * shoutcast are blank.
 */
final class Audio430845_ShowBasicTrackInfo implements Runnable {
    
    Audio430845_ShowBasicTrackInfo(Audio430845 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(Audio430845.DIALOG_GETTING_TRACK_INFO);
        // Clearing trackInfoTask and pendingAudioItem marks the lookup as finished.
        outer.trackInfoTask = null;
        outer.pendingAudioItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The new text starts scrolled to its top.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        // Every field is written before showDialog, so the dialog never mixes the values of two
        // items.
        outer.showDialog(Audio430845.DIALOG_TRACK_INFO);
    }

    final AudioItem item;
    final Audio430845 outer;
}
