package com.mp3.lagu.pop.sunda.terbaru.populer;

/**
 * Shows the info dialog with only the item's title and description. Artist, album, year and
 * shoutcast are blank.
 */
final class Audio430845_ShowBasicTrackInfo implements Runnable {
    
    Audio430845_ShowBasicTrackInfo(Audio430845 audio, AudioItem audioitem)
    {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.pendingAudioItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final AudioItem item;
    final Audio430845 outer;
}
