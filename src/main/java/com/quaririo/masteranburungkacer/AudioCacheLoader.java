/*
 * A one-shot started service that loads a saved cache map from disk, hands it to AudioCacheService
 * and reports the outcome by local broadcast. The broadcast action ends in the result word, so
 * receivers filter on that suffix. MERGE_AND_DELETE has no effect here; it is only echoed back so
 * the receiver can act on it.
 */
package com.quaririo.masteranburungkacer;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Reads a cache file of the app's files folder, registers its map with AudioCacheService under the
 * file's name and answers LOADED, FILE_NOT_FOUND or ERROR, each carrying FILENAME and
 * MERGE_AND_DELETE back.
 */
public class AudioCacheLoader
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
		String filename = intent.getStringExtra("com.quaririo.masteranburungkacer.extra.FILENAME");
		String result;
		// IllegalArgumentException covers a stored state name that CacheItem.CacheState.valueOf
		// does not know. A malformed file gives ERROR, while a missing one gives FILE_NOT_FOUND.
		try {
			AudioCacheMap map = AudioCacheMap.readFile(this, filename);
			if (map == null) {
				result = "FILE_NOT_FOUND";
			} else {
				AudioCacheService.registerCache(filename, map);
				result = "LOADED";
			}
		} catch (IOException | JSONException | IllegalArgumentException e) {
			result = "ERROR";
		}
		Intent response = new Intent("com.quaririo.masteranburungkacer.AudioCacheLoader.broadcast." + result);
		response.addCategory(Intent.CATEGORY_DEFAULT);
		response.putExtra("com.quaririo.masteranburungkacer.extra.FILENAME", filename);
		response.putExtra("com.quaririo.masteranburungkacer.extra.MERGE_AND_DELETE",
		                  intent.getBooleanExtra("com.quaririo.masteranburungkacer.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(response);
		// stopSelf(startId) stops the service only if no later start request has arrived, so
		// overlapping loads each finish.
		stopSelf(startId);
		return START_NOT_STICKY;
	}
}
