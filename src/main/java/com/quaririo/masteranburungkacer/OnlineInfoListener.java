package com.quaririo.masteranburungkacer;

/**
 * Binds one track to its owner, so the asynchronous info results are shown for that track.
 * Serves both screens that look up live streams, Audio284597 and Audio284603.
 */
final class OnlineInfoListener implements OnlineInfoTask.Listener {

	final AudioItem track;
	final Audio284597 owner;
	final Audio284603 owner603;

	OnlineInfoListener(Audio284597 owner, AudioItem track)
	{
		this.owner = owner;
		this.owner603 = null;
		this.track = track;
	}

	OnlineInfoListener(Audio284603 owner603, AudioItem track)
	{
		this.owner = null;
		this.owner603 = owner603;
		this.track = track;
	}

	@Override
	public final void onInfoLoaded(TrackInfo info)
	{
		if(owner != null)
			owner.showTrackInfo(track, info);
		else
			owner603.showTrackInfo(track, info);
	}

	@Override
	public final void onInfoFailed(String url, int errorCode)
	{
		// Only a bad page or no page records the url in lastBadHtml. Any other code changes nothing.
		if(errorCode == OnlineInfoTask.ERROR_BAD_PAGE || errorCode == OnlineInfoTask.ERROR_NO_PAGE)
		{
			if(owner != null)
				owner.lastBadHtml = url;
			else
				owner603.lastBadHtml = url;
		}
	}
}
