/*
 * Runs on Audio430922 to end a pending lookup and show DIALOG_TRACK_INFO with only the item's
 * title and description.
 */
package com.mp3.lagu.pop.sunda.terbaru.populer;

final class Audio430922_ShowBasicTrackInfo
	implements Runnable
{

	final Audio430922 activity;
	final AudioItem item;

	Audio430922_ShowBasicTrackInfo(Audio430922 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Shows the info dialog with only the item's title and description. Every other field is blanked
		// so nothing from an earlier item remains.
		activity.removeDialog(Audio430922.DIALOG_GETTING_TRACK_INFO);
		// pendingTask and pendingItem are cleared, so the activity no longer sees a lookup in
		// flight.
		activity.pendingTask = null;
		activity.pendingItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// The scroll resets, so the new text starts at its top.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(Audio430922.DIALOG_TRACK_INFO);
	}
}
