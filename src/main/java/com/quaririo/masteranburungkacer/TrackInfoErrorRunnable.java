package com.quaririo.masteranburungkacer;

final class TrackInfoErrorRunnable implements Runnable {

	final com.quaririo.masteranburungkacer.Audio284597 owner;

	TrackInfoErrorRunnable(com.quaririo.masteranburungkacer.Audio284597 parentobj)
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
