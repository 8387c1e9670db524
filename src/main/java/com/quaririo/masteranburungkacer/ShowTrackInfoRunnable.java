package com.quaririo.masteranburungkacer;

final class ShowTrackInfoRunnable implements Runnable {
	
	final com.quaririo.masteranburungkacer.AudioItem track;
	final com.quaririo.masteranburungkacer.Audio284597 owner;
	
	ShowTrackInfoRunnable(com.quaririo.masteranburungkacer.Audio284597 parentobj, com.quaririo.masteranburungkacer.AudioItem audioitem)
	{
		owner = parentobj;
		track = audioitem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.resetTrackInfo();
		// Here, unlike in MetadataResultCallback, prepareTrackInfoDialog runs before the fields
		// are set. Only the title and description are shown.
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = track.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = track.description;
		owner.fillTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
