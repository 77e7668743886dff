package com.mp3.lagu.pop.sunda.terbaru.populer;

final class Audio430846$18
    implements Runnable {
    final AudioItem item;
    
    final Audio430846 activity;
    
    Audio430846$18(Audio430846 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio430846.access$5300(activity);
        Audio430846.access$5500(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio430846.access$5100(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
