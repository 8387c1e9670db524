/*
 * Holds one cache record as plain public fields that the cache code reads and sets directly.
 */
package com.quaririo.masteranburungkacer;

/**
 * One record of the audio cache, kept under the track's uri: where its download is stored, whether
 * that file is there to play (pinned), its state and the stored playback position.
 */
public class CacheItem
{
	public enum CacheState
	{
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public String filePath = "";
	public CacheState state = CacheState.READY;
	public boolean pinned;
	public int progress;

	/**
	 * A fresh record for a uri that the cache does not hold.
	 */
	public static CacheItem empty()
	{
		// Each call makes a new object, so a caller may change it without touching any other
		// record.
		return new CacheItem();
	}
}
