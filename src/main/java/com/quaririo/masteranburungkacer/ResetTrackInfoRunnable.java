/*
 * Runnable that closes the progress dialog, sets the track info to the item's title and
 * description with artist, album, year and shoutcast cleared, fills the dialog views and shows the
 * track info dialog.
 */
package com.quaririo.masteranburungkacer;

final class ResetTrackInfoRunnable implements Runnable {
    final Audio284588 activity;
    final AudioItem item;

    ResetTrackInfoRunnable(Audio284588 audio284588, AudioItem audioItem) {
        this.activity = audio284588;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio284588.DIALOG_GETTING_TRACK_INFO);
        // Here the dialog's scroll position is reset before the fields are set.
        this.activity.resetTrackInfo();
        this.activity.prepareTrackInfoDialog();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.fillTrackInfoViews();
        // The flag is set only after the views are filled, and just before the dialog is shown.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio284588.DIALOG_TRACK_INFO);
    }
}
