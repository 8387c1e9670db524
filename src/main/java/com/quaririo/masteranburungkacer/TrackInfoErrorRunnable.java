package com.quaririo.masteranburungkacer;

/**
 * Only closes progress dialog 3 and shows a long toast. The track info fields and showingTrackInfo
 * are left untouched. Serves every screen that creates it.
 */
final class TrackInfoErrorRunnable implements Runnable {

	final android.app.Activity owner;

	TrackInfoErrorRunnable(android.app.Activity parentobj)
	{
		owner = parentobj;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// Toast needs a thread with a Looper, so this should run on the UI thread.
		android.widget.Toast.makeText(owner, com.quaririo.masteranburungkacer.R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG).show();
	}
}
