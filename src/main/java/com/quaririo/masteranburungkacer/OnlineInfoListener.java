package com.quaririo.masteranburungkacer;

/**
 * Binds one track to its owner, so the asynchronous info results are shown for that track.
 */
final class OnlineInfoListener implements com.quaririo.masteranburungkacer.OnlineInfoTask.Listener {

	final com.quaririo.masteranburungkacer.AudioItem track;
	final com.quaririo.masteranburungkacer.Audio284597 owner;

	OnlineInfoListener(com.quaririo.masteranburungkacer.Audio284597 parentobj, com.quaririo.masteranburungkacer.AudioItem audioitem)
	{
		owner = parentobj;
		track = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		owner.showTrackInfo(track, trackinfo);
	}

	@Override
	public final void onPageResult(String s, int i)
	{
		// The page HTML is kept only for result codes -3 and -1.
		if(i == -3 || i == -1)
			owner.lastHtml = s;
	}
}
