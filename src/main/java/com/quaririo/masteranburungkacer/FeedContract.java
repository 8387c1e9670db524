package com.quaririo.masteranburungkacer;

import android.net.Uri;

/**
 * Content URIs of the feed tables that FeedProvider serves: channels (_id, title, link, last_update) and
 * videos (_id, title, video_id, description, pubdate, thumb, channel_id, last_update).
 */
public final class FeedContract {

	public static final String AUTHORITY = "com.quaririo.masteranburungkacer.feeds";
	/**
	 * The base URI; the provider builds its notification URIs from it too, so a query and a change
	 * refer to the same table URI.
	 */
	public static final Uri contentUri = Uri.parse("content://" + AUTHORITY);

	private FeedContract() {
	}

	public static final class ChannelsTable {
		public static final String TABLE = "channels";
		public static final Uri contentUri = Uri.withAppendedPath(FeedContract.contentUri, TABLE);
	}

	public static final class VideosTable {
		public static final String TABLE = "videos";
		public static final Uri contentUri = Uri.withAppendedPath(FeedContract.contentUri, TABLE);
	}
}
