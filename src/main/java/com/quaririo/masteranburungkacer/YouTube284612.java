/*
 * Gives YouTubeActivityBase its feed address from a string resource and does nothing when a
 * refresh starts or stops.
 */
package com.quaririo.masteranburungkacer;

public class YouTube284612 extends YouTubeActivityBase {

	@Override
	protected String getFeedUrl() {
		return getString(R.string.YouTube284612_feed_url);
	}

	@Override
	protected void onRefreshStarted() {
	}

	@Override
	protected void onRefreshStopped() {
	}
}
