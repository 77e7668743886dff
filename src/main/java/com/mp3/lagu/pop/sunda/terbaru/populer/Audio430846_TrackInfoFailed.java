/*
 * Runs on Audio430846 when a track-info lookup fails. It removes dialog 3 and shows
 * unable_to_get_track_info as a long toast, with the activity as the Context.
 */
package com.mp3.lagu.pop.sunda.terbaru.populer;

import android.widget.Toast;

final class Audio430846_TrackInfoFailed
    implements Runnable {
    final Audio430846 activity;
    
    Audio430846_TrackInfoFailed(Audio430846 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
