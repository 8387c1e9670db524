/*
 * Shows the track info dialog with only the track's title and description, blanking the other
 * fields; unlike MetadataResultCallback, the dialog is prepared before the fields are filled.
 */
package com.quaririo.masteranburungkacer;

final class ShowTrackInfoRunnable implements Runnable {
	
	final AudioItem track;
	final Audio284597 owner;
	
	ShowTrackInfoRunnable(Audio284597 owner, AudioItem track)
	{
		this.owner = owner;
		this.track = track;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(Audio284597.GETTING_TRACK_INFO);
		owner.resetTrackInfo();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = track.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = track.description;
		owner.fillTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(Audio284597.GET_TRACK_INFO);
	}
}
