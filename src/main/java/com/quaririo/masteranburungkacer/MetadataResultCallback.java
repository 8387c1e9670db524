/*
 * When metadata arrives, closes the progress dialog, resets the owner's track info, fills it from
 * the track and the metadata, and shows the track info dialog.
 */
package com.quaririo.masteranburungkacer;

final class MetadataResultCallback implements MetadataCallback {
	
	final AudioItem track;
	final Audio284597 owner;

	MetadataResultCallback(Audio284597 owner, AudioItem track)
	{
		this.owner = owner;
		this.track = track;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata){
		owner.removeDialog(Audio284597.GETTING_TRACK_INFO);
		owner.resetTrackInfo();
		owner.trackInfoTitle = track.title;
		// Null metadata leaves artist, album and year blank, so the dialog still opens with the
		// title and description.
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
		owner.showDialog(Audio284597.GET_TRACK_INFO);
	}
}
