package com.quaririo.masteranburungkacer;

/**
 * This has the same effect as TrackMetadataCallback with null metadata. The difference is that
 * access$5500 runs before the fields are set, not after access$5100.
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
        owner.removeDialog(3);

        Audio284603.access$5300(owner);

        Audio284603.access$5500(owner);

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        Audio284603.access$5100(owner);

        owner.showingTrackInfo = true;

        // track info dialog
        owner.showDialog(2);
    }
}
