package com.quaririo.masteranburungkacer;

/**
 * This has the same effect as TrackMetadataCallback with null metadata. The difference is that
 * prepareTrackInfoDialog runs before the fields are set, not after fillTrackInfoViews.
 */
final class NoMetadataRunnable implements Runnable {
    final Audio284603 owner;

    final AudioItem item;

    NoMetadataRunnable(Audio284603 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // progress dialog
        owner.removeDialog(Audio284603.GETTING_TRACK_INFO);

        owner.resetTrackInfo();

        owner.prepareTrackInfoDialog();

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.fillTrackInfoViews();

        owner.showingTrackInfo = true;

        // track info dialog
        owner.showDialog(Audio284603.GET_TRACK_INFO);
    }
}
