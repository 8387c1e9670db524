/*
 * Fills the owner's track-info fields from the item and from the loaded metadata, using empty
 * strings when the metadata is null. It then swaps the progress dialog for the track-info dialog.
 * Here prepareTrackInfoDialog runs after fillTrackInfoViews.
 */
package com.quaririo.masteranburungkacer;

final class TrackMetadataCallback implements MetadataCallback {
    final Audio284603 owner;

    final AudioItem item;

    TrackMetadataCallback(Audio284603 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata data) {
        // progress dialog
        owner.removeDialog(Audio284603.GETTING_TRACK_INFO);

        owner.resetTrackInfo();

        owner.trackInfoTitle = item.title;

        if (data != null) {
            owner.trackInfoArtist = data.artist;
            owner.trackInfoAlbum = data.album;
            owner.trackInfoYear = data.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        // The Shoutcast field is always cleared, whether or not metadata arrived.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.fillTrackInfoViews();

        owner.showingTrackInfo = true;

        owner.prepareTrackInfoDialog();

        // track info dialog
        owner.showDialog(Audio284603.GET_TRACK_INFO);
    }
}
