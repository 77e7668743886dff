/*
 * Runs on Audio430922 when a track-info lookup fails. It removes DIALOG_GETTING_TRACK_INFO and
 * reports unable_to_get_track_info.
 */
package com.mp3.lagu.pop.sunda.terbaru.populer;

import android.widget.Toast;

final class Audio430922_TrackInfoFailed
	implements Runnable
{

	final Audio430922 activity;

	Audio430922_TrackInfoFailed(Audio430922 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		// Closes the progress dialog and shows a long toast.
		activity.removeDialog(Audio430922.DIALOG_GETTING_TRACK_INFO);
		// The activity is the toast's Context.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
