package com.quaririo.masteranburungkacer;

import android.widget.Toast;

/**
 * Only closes progress dialog 3 and shows a long toast. The track info fields and showingTrackInfo
 * are left untouched.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audio284603 owner;

    TrackInfoErrorRunnable(Audio284603 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // progress dialog
        owner.removeDialog(3);

        Toast.makeText(
                owner,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG
        ).show();
    }
}
