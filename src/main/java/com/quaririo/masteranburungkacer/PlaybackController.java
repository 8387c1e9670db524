/*
 * Three calls keyed by the track's uri: two store state and playback position, one returns the
 * download's file path.
 */
package com.quaririo.masteranburungkacer;

/**
 * What a player asks of the audio cache: where a track's download is, and where to keep its state
 * and playback position. AudioCacheService implements it.
 */
public interface PlaybackController
{
	void setProgress(String key, int progress);

	void setStatus(String key, CacheItem.CacheState newState);

	String getCachedPath(String key);
}
