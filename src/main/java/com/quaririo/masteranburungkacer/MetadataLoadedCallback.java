package com.quaririo.masteranburungkacer;

/**
 * Fills the activity's track info fields from loaded metadata and then shows dialog 2.
 */
final class MetadataLoadedCallback implements MetadataCallback {
    final Audio284588 activity;
    final AudioItem item;

    MetadataLoadedCallback(Audio284588 audio284588, AudioItem audioItem) {
        this.activity = audio284588;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.activity.removeDialog(Audio284588.DIALOG_GETTING_TRACK_INFO);
        this.activity.resetTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        // With null metadata, artist, album and year become empty strings rather than null.
        if (trackMetadata != null) {
            this.activity.trackInfoArtist = trackMetadata.artist;
            this.activity.trackInfoAlbum = trackMetadata.album;
            this.activity.trackInfoYear = trackMetadata.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Runs after every field is set and before the flag and dialog, so the dialog's views
        // hold the new values.
        this.activity.fillTrackInfoViews();
        this.activity.showingTrackInfo = true;
        // A new result opens the dialog at the top of its text.
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(Audio284588.DIALOG_TRACK_INFO);
    }
}
