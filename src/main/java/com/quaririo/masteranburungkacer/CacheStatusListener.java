/*
 * One callback per state change, with the record's key and its new state.
 */
package com.quaririo.masteranburungkacer;

/**
 * Told of every state set on a record of an AudioCacheMap.
 */
public interface CacheStatusListener
{
	void onStatusChanged(String key, CacheItem.CacheState newState);
}
