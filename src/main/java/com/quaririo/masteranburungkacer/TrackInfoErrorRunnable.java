package com.quaririo.masteranburungkacer;

import android.app.Activity;
import android.widget.Toast;

/**
 * Only closes progress dialog 3 and shows a long toast. The track info fields and showingTrackInfo
 * are left untouched. Serves every screen that creates it.
 */
final class TrackInfoErrorRunnable implements Runnable {

	final Activity owner;

	TrackInfoErrorRunnable(Activity owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// Toast needs a thread with a Looper, so this should run on the UI thread.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
