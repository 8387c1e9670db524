/*
 * Marks one track as downloaded in a named cache file and saves that file. It uses the map
 * AudioCacheService already holds under that name, otherwise the file on disk, otherwise a new
 * empty map, so a missing file is created instead of being reported as an error.
 */
package com.quaririo.masteranburungkacer;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Records a finished download (KEY, PATH) in a cache file other than the current one
 * (AUDIO_CACHE_FILENAME) and saves that file. Answers SAVED or ERROR with the request's extras, so
 * AudioCacheService can still start the autoplay intent. Started with startForegroundService.
 */
public class AudioCacheUpdater
		extends Service
{
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		startForeground(R.id.audio_cache_notification, AudioCacheSaver.createNotification(this));
		String filename = intent.getStringExtra("com.quaririo.masteranburungkacer.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.quaririo.masteranburungkacer.extra.KEY");
		String path = intent.getStringExtra("com.quaririo.masteranburungkacer.extra.PATH");
		String result = "ERROR";
		try {
			AudioCacheMap map = AudioCacheService.getCache(filename);
			if (map == null)
				map = AudioCacheMap.readFile(this, filename);
			if (map == null)
				map = new AudioCacheMap(null);
			// setPath comes first, so a file the record held under another path is deleted. The
			// state is set last, so a status listener that checks isCached already sees a pinned
			// record with a path. Maps read from disk or newly made have no listeners, so nothing
			// is notified for them.
			map.setPath(key, path);
			map.setPinned(key, true);
			map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			map.writeFile(this, filename);
			result = "SAVED";
		} catch (IOException | JSONException | IllegalArgumentException e) {
			result = "ERROR";
		}
		Intent response = new Intent("com.quaririo.masteranburungkacer.AudioCacheUpdater.broadcast." + result);
		response.addCategory(Intent.CATEGORY_DEFAULT);
		// All of the request's extras travel back, not only KEY and PATH.
		response.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(response);
		stopForeground(true);
		stopSelf(startId);
		return START_NOT_STICKY;
	}
}
