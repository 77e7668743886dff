/*
 * A Runnable that Audio430845 runs when a track-info lookup fails: it closes
 * DIALOG_GETTING_TRACK_INFO and shows unable_to_get_track_info.
 */
package com.mp3.lagu.pop.sunda.terbaru.populer;

import android.widget.Toast;

/**
 * Removes the same dialog the other track-info callbacks remove, then reports the failure in a
 * toast.
 */
final class Audio430845_TrackInfoFailed implements Runnable {
   
    Audio430845_TrackInfoFailed(Audio430845 outer)
    {
        this.outer = outer;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(Audio430845.DIALOG_GETTING_TRACK_INFO);
        // outer serves as the toast's Context.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio430845 outer;
}
