/*
 * Both switches always return true, so the cache code's checks for disabled caching or
 * auto-download never take their off branch.
 */
package com.quaririo.masteranburungkacer;

/**
 * The audio cache's switches. No settings screen changes them, so downloads are allowed and records
 * left QUEUED are downloaded again when a screen syncs its cache.
 */
public final class CacheSettings
{
	private CacheSettings()
	{
	}

	public static boolean isCachingEnabled()
	{
		return true;
	}

	public static boolean isAutoDownloadEnabled()
	{
		return true;
	}
}
