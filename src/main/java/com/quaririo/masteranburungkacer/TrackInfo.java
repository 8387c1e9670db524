/*
 * The counts and bitrate are package-visible fields set after construction and start at 0; only
 * the title is fixed.
 */
package com.quaririo.masteranburungkacer;

/**
 * A live stream's status as its server's status page tells it: online or not, listeners connected
 * now, unique, at the peak and at most, the bitrate and the title playing now.
 */
final class TrackInfo
{
	/**
	 * Holds an empty title and zero counts; an equal-looking instance built elsewhere is not == to
	 * it.
	 */
	private static final TrackInfo EMPTY = new TrackInfo("");

	int status;
	int currentListeners;
	int uniqueListeners;
	int peakListeners;
	int maxListeners;
	int bitrate;
	private final String streamTitle;

	TrackInfo(final String streamTitle)
	{
		this.streamTitle = streamTitle;
	}

	/**
	 * The one instance that stands for "no status"; the screens compare with ==.
	 */
	static TrackInfo empty()
	{
		return EMPTY;
	}

	String getStreamTitle()
	{
		return streamTitle;
	}
}
