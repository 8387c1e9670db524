/*
 * Each start request is handled to completion inside onStartCommand: the service enters the
 * foreground, looks up the map, writes it, broadcasts the result, leaves the foreground and stops
 * that request. The notification builder is static, so the updater service shows the same
 * notification without needing an instance of this one.
 */
package com.quaririo.masteranburungkacer;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file of the app's files
 * folder and answers SAVED or ERROR with FILENAME. Started with startForegroundService.
 */
public class AudioCacheSaver
		extends Service
{
	/**
	 * The notification that this service and AudioCacheUpdater show while they run, on the channel
	 * that AudioCacheService creates.
	 */
	static Notification createNotification(Context context)
	{
		return new NotificationCompat.Builder(context, AudioCacheService.AUDIOCACHE_NOTIFICATION_CHANNEL)
				.setContentTitle(context.getString(R.string.status_saving_cache))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setShowWhen(false)
				.build();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// startForeground comes first because a service started with startForegroundService must
		// call it promptly, or the system ends the app.
		startForeground(R.id.audio_cache_notification, createNotification(this));
		String filename = intent.getStringExtra("com.quaririo.masteranburungkacer.extra.FILENAME");
		// A filename with no registered map keeps ERROR, the same answer as a failed write, and no
		// file is touched.
		String result = "ERROR";
		AudioCacheMap map = AudioCacheService.getCache(filename);
		if (map != null) {
			try {
				map.writeFile(this, filename);
				result = "SAVED";
			} catch (IOException | JSONException e) {
				result = "ERROR";
			}
		}
		Intent response = new Intent("com.quaririo.masteranburungkacer.AudioCacheSaver.broadcast." + result);
		response.addCategory(Intent.CATEGORY_DEFAULT);
		response.putExtra("com.quaririo.masteranburungkacer.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(response);
		stopForeground(true);
		// Only this start request is stopped, so a later save that is already queued still runs.
		stopSelf(startId);
		return START_NOT_STICKY;
	}
}
