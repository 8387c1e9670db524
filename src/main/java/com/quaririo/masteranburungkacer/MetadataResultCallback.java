package com.quaririo.masteranburungkacer;

final class MetadataResultCallback implements MetadataCallback {
	
	final com.quaririo.masteranburungkacer.AudioItem track;
	final com.quaririo.masteranburungkacer.Audio284597 owner;

	MetadataResultCallback(com.quaririo.masteranburungkacer.Audio284597 parentobj, com.quaririo.masteranburungkacer.AudioItem audioitem)
	{
		owner = parentobj;
		track = audioitem;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata){
		// Dialog 3 is removed before dialog 2 is shown. The fields are filled before
		// prepareTrackInfoDialog runs.
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackInfoTitle = track.title;
		// A null result still opens the dialog. Artist, album and year are set to empty strings,
		// while title and description come from the track.
		if(metadata != null){
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = track.description;
		owner.fillTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
