/*
 * Runs on Audio430847 when a track-info lookup fails. The message comes from
 * unable_to_get_track_info, and the activity serves as the toast's Context.
 */
package com.mp3.lagu.pop.sunda.terbaru.populer;

import android.widget.Toast;

final class Audio430847_TrackInfoFailed implements Runnable {
    final Audio430847 activity;

    Audio430847_TrackInfoFailed(Audio430847 activity) {
       this.activity = activity;
    }
    
    @Override
    public final void run() {
       // Closes dialog 3 and reports the failure with a toast.
       activity.removeDialog(3);
       Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
