package com.quaririo.masteranburungkacer;

/**
 * Passes the result of an online track info lookup back to the activity for one audio item.
 */
final class TrackInfoListener implements OnlineInfoTask.Listener {
    final Audio284588 activity;
    final AudioItem item;

    TrackInfoListener(Audio284588 audio284588, AudioItem audioItem) {
        this.activity = audio284588;
        this.item = audioItem;
    }

    @Override
    public final void onInfoLoaded(TrackInfo trackInfo) {
        this.activity.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onInfoFailed(String str, int i) {
        // Only codes -3 and -1 store the text as lastBadHtml; other errors are ignored here.
        if (i == -3 || i == -1) {
            this.activity.lastBadHtml = str;
        }
    }
}
