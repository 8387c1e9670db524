package com.quaririo.masteranburungkacer;

/**
 * Binds one track to its owner, so the asynchronous info results are shown for that track.
 * Serves both screens that look up live streams, Audio284597 and Audio284603.
 */
final class OnlineInfoListener implements com.quaririo.masteranburungkacer.OnlineInfoTask.Listener {

	final com.quaririo.masteranburungkacer.AudioItem track;
	final com.quaririo.masteranburungkacer.Audio284597 owner;
	final com.quaririo.masteranburungkacer.Audio284603 owner603;

	OnlineInfoListener(com.quaririo.masteranburungkacer.Audio284597 parentobj, com.quaririo.masteranburungkacer.AudioItem audioitem)
	{
		owner = parentobj;
		owner603 = null;
		track = audioitem;
	}

	OnlineInfoListener(com.quaririo.masteranburungkacer.Audio284603 parentobj, com.quaririo.masteranburungkacer.AudioItem audioitem)
	{
		owner = null;
		owner603 = parentobj;
		track = audioitem;
	}

	@Override
	public final void onInfoLoaded(TrackInfo trackinfo)
	{
		if(owner != null)
			owner.showTrackInfo(track, trackinfo);
		else
			owner603.showTrackInfo(track, trackinfo);
	}

	@Override
	public final void onInfoFailed(String s, int i)
	{
		// Only codes -3 and -1 record the url in lastBadHtml. Any other code changes nothing.
		if(i == -3 || i == -1)
		{
			if(owner != null)
				owner.lastBadHtml = s;
			else
				owner603.lastBadHtml = s;
		}
	}
}
