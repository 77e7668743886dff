package com.mp3.lagu.pop.sunda.terbaru.populer;

import android.widget.Toast;

/**
 * Removes the same dialog the other track-info callbacks remove, then reports the failure in a
 * toast.
 */
final class Audio430845_TrackInfoFailed implements Runnable {
   
    Audio430845_TrackInfoFailed(Audio430845 audio)
    {
        outer = audio;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio430845 outer;
}
