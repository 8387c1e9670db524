/*
 * Runnable that closes the progress dialog and shows a long toast saying the track info could not
 * be loaded, leaving the track info fields unchanged.
 */
package com.quaririo.masteranburungkacer;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
    final Audio284588 activity;

    TrackInfoFailureRunnable(Audio284588 audio284588) {
        this.activity = audio284588;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio284588.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
