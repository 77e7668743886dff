package com.mp3.lagu.pop.sunda.terbaru.populer;

import android.widget.Toast;

final class Audio430922_TrackInfoFailed
	implements Runnable
{

	final Audio430922 activity;

	Audio430922_TrackInfoFailed(Audio430922 onlineactivity)
	{
		super();
		activity = onlineactivity;
	}

	@Override
	public final void run()
	{
		// Closes dialog 3 and shows a long toast, since 1 is Toast.LENGTH_LONG.
		activity.removeDialog(3);
		Toast.makeText(activity, com.mp3.lagu.pop.sunda.terbaru.populer.R.string.unable_to_get_track_info, 1).show();
	}
}
