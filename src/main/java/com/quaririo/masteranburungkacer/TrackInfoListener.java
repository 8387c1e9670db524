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
    public final void onInfoFailed(String url, int errorCode) {
        // Only a bad page or no page stores the url as lastBadHtml; other errors are ignored here.
        if (errorCode == OnlineInfoTask.ERROR_BAD_PAGE || errorCode == OnlineInfoTask.ERROR_NO_PAGE) {
            this.activity.lastBadHtml = url;
        }
    }
}
