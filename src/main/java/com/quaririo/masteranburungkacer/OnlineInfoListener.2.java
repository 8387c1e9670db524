package com.quaririo.masteranburungkacer;

/**
 * Passes OnlineInfoTask results back to owner for the item captured when this listener was
 * created.
 */
final class OnlineInfoListener implements OnlineInfoTask.Listener {
    final Audio284603 owner;

    final AudioItem item;

    OnlineInfoListener(Audio284603 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(TrackInfo info) {
        Audio284603.access$3300(owner, item, info);
    }

    @Override
    public final void onInfoFailed(String url, int errorCode) {
        // Only codes -3 and -1 record the url in lastBadHtml. Any other code changes nothing.
        switch (errorCode) {
            case -3:
                owner.lastBadHtml = url;
                break;

            case -1:
                owner.lastBadHtml = url;
                break;
        }
    }
}
