/*
 * Keeps a map of audio items keyed by source URI, tied to a named cache file, and carries out
 * downloads, saves, loads and deletes by starting helper services and listening for their local
 * broadcasts. Requests arrive as onStartCommand actions or as direct calls on a bound instance.
 * download starts FileDownloader and puts the service in the foreground, and the four inner
 * receivers turn each helper's answer into a status change on the map and a matching AudioCache
 * broadcast. Each status change stamps lastChangeTime and each confirmed save moves lastSaveTime,
 * so flushIfChanged saves only newer changes; it runs when the last active download ends and in
 * onDestroy. Maps are also held in a static registry by file name, which startSaving fills before
 * each save and which the loader's answers are read from.
 */
package com.quaririo.masteranburungkacer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService
	extends Service
		implements PlaybackController
{
/**
 * Name of the cache file whose map is in use; empty until setCurrent or switchCache picks one. It
 * tags each download and cancel request, so late answers can be matched against it.
 */
private String currentFilename = "";
/**
 * A file whose load was asked for while that same file was being saved; the saver receiver starts
 * its load once any answer for the save arrives.
 */
private String pendingFilename = "";

/**
 * URIs whose download is under way, used by isPending to drop repeated requests and to decide
 * whether a finished download ends the foreground state. It is set back to null whenever it
 * empties.
 */
private Set<String> pendingDownloads;
private CacheStatusListener statusListener;
/**
 * Reports deletions made by the map itself: a success is broadcast as DELETED and a failure as
 * ERROR with a message naming the path.
 */
private AudioCacheMap.CacheDeleteListener cacheDeleteListener
		= new AudioCacheMap.CacheDeleteListener()
{
@Override
public void onFileDeleted(String fromUri, String toPath, boolean succeeded)
{
	if (succeeded)
		broadcastDeleted(fromUri, toPath);
	else
		broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
}
};
/**
 * Replaced in onCreate when it is null or the shared EMPTY map, set to null in onDestroy, and
 * swapped by switchCache and the loader receiver.
 */
AudioCacheMap cacheMap = new AudioCacheMap(cacheDeleteListener);
/**
 * Listener attached to every map this service uses, so that each status change also stamps
 * lastChangeTime, which isChanged compares.
 */
private CacheStatusListener cacheItemListener
		= new CacheStatusListener()
{
@Override
public void onStatusChanged(String key, CacheItem.CacheState newState)
{
	// Stamped before broadcasting, so a listener that asks for a save from its handler already
	// sees the change as unsaved.
	lastChangeTime = System.currentTimeMillis();
	Intent intent = new Intent();
	intent.setAction("com.quaririo.masteranburungkacer.AudioCache.broadcast.STATUS_CHANGE");
	intent.addCategory(Intent.CATEGORY_DEFAULT);
	intent.putExtra("com.quaririo.masteranburungkacer.extra.STATUS", newState.name());
	intent.putExtra("com.quaririo.masteranburungkacer.extra.FILE", key);
	broadcastManager.sendBroadcast(intent);
	if (statusListener != null)
		statusListener.onStatusChanged(key, newState);
}
};

/**
 * Set in onCreate; every broadcast sent or received here stays within the app process.
 */
LocalBroadcastManager broadcastManager;

private AudioCacheSaverReceiver saverReceiver;
private AudioCacheLoaderReceiver loaderReceiver;
/**
 * File the saver is working on, or empty when none. startSaving skips a second save of this file,
 * and the saver receiver ignores answers for any other file.
 */
private String savingFilename;
/**
 * File the loader is working on, or empty when none; a second loadFile for it is ignored.
 */
private String loadingFilename;
/**
 * Times below are in milliseconds from System.currentTimeMillis.
 */
private long lastChangeTime;
private long lastSaveTime;
/**
 * Start time of the save in progress, copied to lastSaveTime only when the saver confirms it.
 */
private long savingTime;

private FileDownloaderReceiver downloaderReceiver;
private NotificationManager notificationManager;
private NotificationCompat.Builder notificationBuilder;

/**
 * Static, so registered maps outlive any single service instance; created on the first
 * registration.
 */
private static Map<String, AudioCacheMap> caches;
/**
 * Downloads that hold the service in the foreground. download adds one per started download; each
 * finishing path subtracts one and clamps the count at zero.
 */
private int activeDownloads;
private AudioCacheUpdaterReceiver updaterReceiver;

/**
 * Registers a map under a file name, or removes the entry when the map is null, since
 * ConcurrentHashMap accepts neither null keys nor null values. Null or empty names are ignored.
 */
public static void registerCache(String filename, AudioCacheMap cache)
{
	if (filename == null || filename.length() <= 0)
		return;
	if (caches == null)
		caches = new ConcurrentHashMap<>();
	if (caches != null) {
		if (cache != null)
			caches.put(filename, cache);
		else
			caches.remove(filename);
	}
}

/**
 * Returns null for a null or empty name, before anything has been registered, or when the name is
 * unknown.
 */
public static AudioCacheMap getCache(String filename)
{
	if (filename == null || filename.length() <= 0 || caches == null)
		return null;
	return caches.get(filename);
}

/**
 * Forwards to the map in use; does nothing once onDestroy has cleared it.
 */
@Override
public final void setProgress(String key, int progress)
{
	if (cacheMap != null)
		cacheMap.setProgress(key, progress);
}

/**
 * Saves the current file only when a status changed after the last confirmed save began.
 * startSaving itself ignores an empty current name and a save of that file already running.
 */
private void flushIfChanged()
{
	if (isChanged()) {
		startSaving(currentFilename, cacheMap);
	}
}

@Override
public final void setStatus(String key, CacheItem.CacheState newState)
{
	if (cacheMap != null)
		cacheMap.setStatus(key, newState);
}

/**
 * Hands each client a new binder wrapping this service, through which the public methods are
 * called directly.
 */
@Override
public IBinder onBind(Intent intent)
{
	return new ServiceBinder<>(this);
}

/**
 * Each receiver is registered only when its field is null, so a second onCreate on the same
 * instance does not register it twice.
 */
@Override
public void onCreate()
{
	super.onCreate();

	broadcastManager = LocalBroadcastManager.getInstance(this);

	notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	// Android O and later need the channel before any notification uses it. Low importance, hidden
	// on the lock screen, with no badge, lights or vibration, keeps download progress quiet.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
		NotificationChannel channel = new NotificationChannel(AUDIOCACHE_NOTIFICATION_CHANNEL,
		                                                      getString(R.string.audio_manager_notification_channel),
		                                                      NotificationManager.IMPORTANCE_LOW);
		channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
		channel.setShowBadge(false);
		channel.enableLights(false);
		channel.enableVibration(false);
		notificationManager.createNotificationChannel(channel);
	}

	// A fresh map replaces a missing one or the shared EMPTY instance before this service's status
	// listener is attached to it.
	if (cacheMap == null || AudioCacheMap.EMPTY == cacheMap)
		cacheMap = new AudioCacheMap(cacheDeleteListener);
	cacheMap.statusListener = cacheItemListener;

	if (downloaderReceiver == null) {
		// Each filter below also lists CATEGORY_DEFAULT, because an intent matches a filter only
		// when every category the intent carries appears in the filter.
		IntentFilter filter = new IntentFilter(
				"com.quaririo.masteranburungkacer.FileDownloader.broadcast.DOWNLOADED");
		filter.addAction("com.quaririo.masteranburungkacer.FileDownloader.broadcast.DOWNLOADING");
		filter.addAction("com.quaririo.masteranburungkacer.FileDownloader.broadcast.PROGRESS");
		filter.addAction("com.quaririo.masteranburungkacer.FileDownloader.broadcast.CANCELLED");
		filter.addAction("com.quaririo.masteranburungkacer.FileDownloader.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		downloaderReceiver = new FileDownloaderReceiver();
		if (downloaderReceiver != null)
			broadcastManager.registerReceiver(downloaderReceiver, filter);
	}
	if (saverReceiver == null) {
		IntentFilter filter = new IntentFilter(
				"com.quaririo.masteranburungkacer.AudioCacheSaver.broadcast.SAVED");
		filter.addAction("com.quaririo.masteranburungkacer.AudioCacheSaver.broadcast.CANCELLED");
		filter.addAction("com.quaririo.masteranburungkacer.AudioCacheSaver.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		saverReceiver = new AudioCacheSaverReceiver();
		if (saverReceiver != null) {
			broadcastManager.registerReceiver(saverReceiver, filter);
			// No save is under way yet, so startSaving may run for any file.
			savingFilename = "";
		}
	}
	if (loaderReceiver == null) {
		IntentFilter filter = new IntentFilter(
				"com.quaririo.masteranburungkacer.AudioCacheLoader.broadcast.LOADED");
		filter.addAction("com.quaririo.masteranburungkacer.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
		filter.addAction("com.quaririo.masteranburungkacer.AudioCacheLoader.broadcast.CANCELLED");
		filter.addAction("com.quaririo.masteranburungkacer.AudioCacheLoader.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		loaderReceiver = new AudioCacheLoaderReceiver();
		if (loaderReceiver != null) {
			broadcastManager.registerReceiver(loaderReceiver, filter);
			loadingFilename = "";
		}
	}
	if (updaterReceiver == null) {
		IntentFilter filter = new IntentFilter(
				"com.quaririo.masteranburungkacer.AudioCacheUpdater.broadcast.SAVED");
		filter.addAction("com.quaririo.masteranburungkacer.AudioCacheUpdater.broadcast.CANCELLED");
		filter.addAction("com.quaririo.masteranburungkacer.AudioCacheUpdater.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		updaterReceiver = new AudioCacheUpdaterReceiver();
		if (updaterReceiver != null)
			broadcastManager.registerReceiver(updaterReceiver, filter);
	}
}

@Override
public void onDestroy()
{
	// Receivers are unregistered first, so answers that arrive after this point are no longer
	// handled by this instance.
	if (downloaderReceiver != null) {
		broadcastManager.unregisterReceiver(downloaderReceiver);
		downloaderReceiver = null;
	}
	if (saverReceiver != null) {
		broadcastManager.unregisterReceiver(saverReceiver);
		saverReceiver = null;
		// Clearing savingFilename before the flush below means a save already running for the
		// current file does not block this final save.
		savingFilename = "";
	}
	if (loaderReceiver != null) {
		broadcastManager.unregisterReceiver(loaderReceiver);
		loaderReceiver = null;
		loadingFilename = "";
	}
	if (updaterReceiver != null) {
		broadcastManager.unregisterReceiver(updaterReceiver);
		updaterReceiver = null;
	}

	// Must run before cacheMap is cleared, because the save reads the map through the registry.
	// The saver's answer is not received here, since its receiver is already gone.
	flushIfChanged();

	// detach our listeners from the maps, which may outlive this service
	if (cacheMap != null) {
		cacheMap.statusListener = null;
		cacheMap.deleteListener = null;
	}
	// Every registered map is detached as well, since any of them may carry this instance's
	// listeners from switchCache or the loader receiver.
	if (caches != null)
		for (AudioCacheMap map : caches.values()) {
			map.statusListener = null;
			map.deleteListener = null;
		}
	cacheMap = null;

	super.onDestroy();
}

@Override
public void onLowMemory()
{
	super.onLowMemory();
}

/**
 * Dispatches on the intent action. START_NOT_STICKY lets the system leave the service stopped
 * after killing it, unless start intents are still pending.
 */
@Override
public int onStartCommand(Intent intent, int flags, int startId)
{
	String action = intent.getAction();
	if (action.equals("com.quaririo.masteranburungkacer.AudioCache.action.START")) {
		// nothing to do, the service is started
	} else if (action.equals("com.quaririo.masteranburungkacer.AudioCache.action.SAVE_CACHE")) {
		String filename = intent.getStringExtra("com.quaririo.masteranburungkacer.extra.FILENAME");
		// With no filename extra the current file is used. If that is empty too, saveCache and
		// loadFile ignore the request.
		if (filename == null || filename.length() == 0)
			if (currentFilename != null && currentFilename.length() > 0)
				filename = currentFilename;
		// ONLY_IF_CHANGED turns the save into a flush: it runs only when isChanged is true.
		boolean onlyIfChanged = intent.getBooleanExtra("com.quaririo.masteranburungkacer.extra.ONLY_IF_CHANGED", false);
		if (!onlyIfChanged || isChanged())
			saveCache(filename);
	} else if (action.equals("com.quaririo.masteranburungkacer.AudioCache.action.LOAD_CACHE")) {
		String filename = intent.getStringExtra("com.quaririo.masteranburungkacer.extra.FILENAME");
		if (filename == null || filename.length() == 0)
			if (currentFilename != null && currentFilename.length() > 0)
				filename = currentFilename;
		loadFile(filename);
	} else if (action.equals("com.quaririo.masteranburungkacer.AudioCache.action.SET_ITEM")) {
		// not handled
	} else if (action.equals("com.quaririo.masteranburungkacer.AudioCache.action.DOWNLOAD")) {
		String fromUri = intent.getStringExtra("com.quaririo.masteranburungkacer.extra.FROM_URI");
		boolean overwrite = intent.getBooleanExtra("com.quaririo.masteranburungkacer.extra.OVERWRITE", false);
		boolean autoplay = intent.getBooleanExtra("com.quaririo.masteranburungkacer.extra.AUTOPLAY", false);
		// Passed along with the download so it can be sent once the file is in place.
		PendingIntent autoplayIntent = intent.getParcelableExtra("com.quaririo.masteranburungkacer.extra.AUTOPLAY_INTENT");
		download(fromUri, overwrite, autoplay, autoplayIntent);
	} else if (action.equals("com.quaririo.masteranburungkacer.AudioCache.action.DELETE")) {
		String fromUri = intent.getStringExtra("com.quaririo.masteranburungkacer.extra.FROM_URI");
		deleteCached(fromUri);
	}

	return START_NOT_STICKY;
}

@Override
public void onTaskRemoved(Intent rootIntent)
{
	super.onTaskRemoved(rootIntent);
}

/**
 * Returning true asks Android to call onRebind instead of onBind when clients bind again after all
 * have unbound.
 */
@Override
public boolean onUnbind(Intent intent)
{
	return true;
}

/**
 * Asks the loader to read another cache file and merge it into the current map, which
 * MERGE_AND_DELETE tells it to do. Files flagged by markNotFound and the current file are skipped,
 * so a file that was merged or found missing is requested only once.
 */
public final void requestLoad(String filename)
{
	if (filename.length() <= 0)
		return;
	boolean notFound = false;
	if (filename.length() > 0) {
		SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
		if (prefs != null)
			notFound = prefs.getBoolean("notfound_" + filename, false);
	}
	if (!notFound && !filename.equals(currentFilename)) {
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.quaririo.masteranburungkacer.extra.FILENAME", filename);
		intent.putExtra("com.quaririo.masteranburungkacer.extra.MERGE_AND_DELETE", true);
		startService(intent);
	}
}

/**
 * This and the next three getters fall back to false, an empty item or an empty path while no map
 * exists.
 */
public final boolean isCacheable(String key)
{
	if (cacheMap != null)
		return cacheMap.isCacheable(key);
	return false;
}

public final boolean isCached(String key)
{
	if (cacheMap != null)
		return cacheMap.isCached(key);
	return false;
}

public final CacheItem getItem(String key)
{
	if (cacheMap != null)
		return cacheMap.getItem(key);
	return CacheItem.empty();
}

@Override
public final String getCachedPath(String key)
{
	if (cacheMap != null)
		return cacheMap.getCachedPath(key);
	return "";
}

/**
 * Returns false when there is no map, the key is empty, caching is off or the key is not cached;
 * otherwise true, even though the deletion itself finishes later. A cached item with no recorded
 * path returns true and changes nothing.
 */
public final boolean deleteCached(String key)
{
	if (cacheMap == null)
		return false;
	if (key == null || key.length() <= 0 || !CacheSettings.isCachingEnabled() || !cacheMap.isCached(key))
		return false;
	final String path = cacheMap.getCachedPath(key);
	if (path == null || path.length() <= 0)
		return true;
	boolean exists = new File(path).exists();
	// A file that is already gone needs no deleter, so the item is unpinned and set back to READY
	// at once.
	if (!exists) {
		cacheMap.setPinned(key, false);
		cacheMap.setStatus(key, CacheItem.CacheState.READY); // raise status change
		return true;
	}
	// The callback unpins the item, sets it to READY and broadcasts DELETED only when the deletion
	// succeeded; a failure only broadcasts an error naming the path.
	AsyncFileDeleter deleter = new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback()
	{
		@Override
		public void onComplete(boolean succeeded)
		{
			if (succeeded) {
				cacheMap.setPinned(key, false);
				cacheMap.setStatus(key, CacheItem.CacheState.READY);
				broadcastDeleted(key, path);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	});
	deleter.execute(path);
	return true;
}

/**
 * Plain download with no overwrite and no autoplay.
 */
public final boolean downloadUri(String fromUri)
{
	return download(fromUri, false, false, null);
}

/**
 * Returns true when the URI is already pending, when a cached copy exists on disk (answered with
 * ALREADY_IN_CACHE), or when a download was started. It returns false with no map, an empty URI,
 * or caching turned off. An item listed as cached whose file has vanished falls through and is
 * downloaded again.
 */
public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
{
	if (isPending(fromUri))
		return true;

	if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
		// overwrite only skips the cached check here; the downloader itself is always sent
		// OVERWRITE false.
		if (!overwrite && cacheMap.isCached(fromUri)) {
			String path = cacheMap.getCachedPath(fromUri);
			boolean exists = new File(path).exists();
			if (exists) {
				cacheMap.setStatus(fromUri, CacheItem.CacheState.READY); // raise status change
				Intent response = new Intent();
				response.setAction("com.quaririo.masteranburungkacer.AudioCache.broadcast.ALREADY_IN_CACHE");
				response.addCategory(Intent.CATEGORY_DEFAULT);
				response.putExtra("com.quaririo.masteranburungkacer.extra.FROM_URI", fromUri);
				response.putExtra("com.quaririo.masteranburungkacer.extra.TO_PATH", path);
				broadcastManager.sendBroadcast(response);
				return true;
			}
		}

		if (CacheSettings.isCachingEnabled()) {
			// QUEUED is set before the downloader starts, because cancelDownload only acts on
			// QUEUED or DOWNLOADING items.
			cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);
			// Makes sure the cache directory exists; the result is not checked.
			new File(cacheMap.getDirectory()).mkdirs();
			String newPath = cacheMap.newCachePath(fromUri);
			// The path is recorded first, so getCachedPath below returns the path the downloader
			// should write to.
			cacheMap.setPath(fromUri, newPath);
			Intent downloadIntent = new Intent(this, FileDownloader.class);
			downloadIntent.putExtra("com.quaririo.masteranburungkacer.extra.FROM_URI", fromUri);
			downloadIntent.putExtra("com.quaririo.masteranburungkacer.extra.TO_PATH", cacheMap.getCachedPath(fromUri));
			downloadIntent.putExtra("com.quaririo.masteranburungkacer.extra.ACCEPT_HEADER", "audio/*");
			downloadIntent.putExtra("com.quaririo.masteranburungkacer.extra.AUTOPLAY", autoplay);
			// Tags the download with the file in use now, so that FileDownloaderReceiver can tell
			// whether the answer still belongs to the current map after a switch.
			downloadIntent.putExtra("com.quaririo.masteranburungkacer.extra.AUDIO_CACHE_FILENAME", currentFilename);
			downloadIntent.putExtra("com.quaririo.masteranburungkacer.extra.TIMESTAMP", System.currentTimeMillis());
			if (autoplayIntent != null)
				downloadIntent.putExtra("com.quaririo.masteranburungkacer.extra.AUTOPLAY_INTENT", autoplayIntent);
			downloadIntent.putExtra("com.quaririo.masteranburungkacer.extra.OVERWRITE", false);
			// The downloader asks for audio and is told to reject a text/html response.
			ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
			unacceptableMimeTypes.add("text/html");
			downloadIntent.putStringArrayListExtra("com.quaririo.masteranburungkacer.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
			// Each download started counts one active download and puts the service in the
			// foreground.
			Notification notification = getNotificationBuilder()
					.setContentText("").build();
			activeDownloads++;
			// Every download uses the same notification id, so repeated calls update one
			// notification instead of adding more.
			startForeground(R.id.audio_download_notification, notification);
			startService(downloadIntent);
			// Added after starting, so a repeated request for this URI returns early at isPending
			// until an answer removes it.
			addPending(fromUri);
			return true;
		}
	}
	return false;
}

/**
 * @param key uri
 */
public final void cancelDownload(String key)
{
	// Only QUEUED or DOWNLOADING items are cancelled. The outcome comes back as a CANCELLED
	// broadcast, which updates the status and the active download count.
	if (cacheMap == null || key == null || key.length() <= 0)
		return;
	CacheItem.CacheState state = cacheMap.getStatus(key);
	if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
		Intent intent = new Intent("com.quaririo.masteranburungkacer.FileDownloader.action.CANCEL",
		                                     null, getApplicationContext(),
		                                     FileDownloader.class);
		intent.putExtra("com.quaririo.masteranburungkacer.extra.FROM_URI", key);
		intent.putExtra("com.quaririo.masteranburungkacer.extra.TIMESTAMP", System.currentTimeMillis());
		intent.putExtra("com.quaririo.masteranburungkacer.extra.AUDIO_CACHE_FILENAME", currentFilename);
		startService(intent);
	}
}

private void saveCache(String filename)
{
	startSaving(filename, cacheMap);
}

/**
 * Switches to another cache file. When one is already in use, its map is registered and saved
 * under its old name, then the new file gets a map of its own without the old items. When none is
 * in use yet, switchCache moves the existing items into the new file's map. Example: current "a",
 * setCurrent("b") saves "a" and loads "b"; current empty, setCurrent("b") carries the existing
 * items into "b".
 */
public final void setCurrent(String audioCacheFilename)
{
	if (audioCacheFilename.length() <= 0)
		return;

	if (cacheMap != null) {
		if (audioCacheFilename.equals(currentFilename))
			return;
		if (currentFilename != null && currentFilename.length() > 0) {
			registerCache(currentFilename, cacheMap);
			saveCache(currentFilename);
		} else {
			switchCache(audioCacheFilename, true);
			return;
		}
	}
	switchCache(audioCacheFilename, false);
}

/**
 * With no map registered for the file, a fresh one is created, given the items of the map in use
 * when they are to be transferred, registered and filled by a background load. Otherwise the
 * registered map is adopted and our listeners are reattached, since it may still carry listeners
 * from an earlier service instance.
 */
private void switchCache(String filename, boolean transferItems)
{
	AudioCacheMap registeredMap = getCache(filename);
	// With nothing registered, the new map is filled by the loader. The loader's LOADED answer for
	// the current file later calls switchCache again with transfer, so whatever map is then
	// registered under the file takes in this one's items.
	if (registeredMap == null) {
		AudioCacheMap oldMap = cacheMap;
		cacheMap = new AudioCacheMap(cacheDeleteListener);
		if (transferItems)
			cacheMap.merge(oldMap);
		cacheMap.statusListener = cacheItemListener;
		registerCache(filename, cacheMap);
		loadFile(filename);
	} else {
		// Both listeners are reattached, so status changes and deletions on the adopted map reach
		// this instance.
		registeredMap.deleteListener = cacheDeleteListener;
		registeredMap.statusListener = cacheItemListener;

		// We already have an old cache in memory.
		// Merge it so that we don't lose any cached downloads!
		if (transferItems && cacheMap != null && registeredMap != cacheMap)
			registeredMap.merge(cacheMap);
		cacheMap = registeredMap;
	}
	// Set last, so while the switch runs the loader receiver still sees the previous file as
	// current.
	currentFilename = filename;
}

private boolean isChanged()
{
	// Changed means an item status changed after the start of the last confirmed save. Example: a
	// change at 1000 ms and a confirmed save started at 1200 ms give false; another change at
	// 1300 ms gives true again.
	return lastChangeTime > lastSaveTime;
}

/**
 * Built once and reused, so setContentText and setProgress from each caller change this shared
 * builder and last until the next change.
 */
private NotificationCompat.Builder getNotificationBuilder()
{
	// This is the built-in download progress icon:
	// android.R.drawable.stat_sys_download
	if (notificationBuilder == null)
		notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
		                                                     AUDIOCACHE_NOTIFICATION_CHANNEL)
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
	return notificationBuilder;
}

public final void setPinned(String fromUri, boolean pinned)
{
	if (cacheMap != null)
		cacheMap.setPinned(fromUri, pinned);
}

/**
 * Ignores an empty name, a null map, and a file that is already being saved. The saver is started
 * with only the file name, so the map is registered under that name first. ContextCompat starts it
 * as a foreground service on Android O and later and as a plain service before.
 */
private void startSaving(String filename, AudioCacheMap cache)
{
	if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename)) {
		Intent intent = new Intent(this, AudioCacheSaver.class);
		registerCache(filename, cache);
		intent.putExtra("com.quaririo.masteranburungkacer.extra.FILENAME", filename);
		savingFilename = filename;
		// Stamped when the save starts; a change made while the save runs is later than this and
		// stays unsaved.
		savingTime = System.currentTimeMillis();
		ContextCompat.startForegroundService(this, intent);
	}
}

/**
 * The set is created on first use, and adding a URI that is already pending has no effect.
 */
private void addPending(String fromUri)
{
	if (pendingDownloads == null)
		pendingDownloads = new ArraySet<>();
	pendingDownloads.add(fromUri);
}

/**
 * Ignores an empty name and the file that is already loading. A file that is being saved is
 * deferred into pendingFilename, so the loader never reads a file the saver is still writing.
 */
final void loadFile(String filename)
{
	if (filename == null || filename.length() <= 0 || filename.equals(loadingFilename))
		return;
	// A file still being saved is loaded once the saver answers.
	if (filename.equals(savingFilename)) {
		pendingFilename = filename;
		return;
	}
	Intent intent = new Intent(this, AudioCacheLoader.class);
	intent.putExtra("com.quaririo.masteranburungkacer.extra.FILENAME", filename);
	loadingFilename = filename;
	startService(intent);
	// A deferred load that now runs is no longer pending.
	if (filename.equals(pendingFilename))
		pendingFilename = "";
}

/**
 * Generic error with an empty FILE extra and no message, for failures that carry no text.
 */
final void broadcastError()
{
	Intent intent = new Intent();
	intent.setAction("com.quaririo.masteranburungkacer.AudioCache.broadcast.ERROR");
	intent.addCategory(Intent.CATEGORY_DEFAULT);
	intent.putExtra("com.quaririo.masteranburungkacer.extra.FILE", "");
	broadcastManager.sendBroadcast(intent);
}

final void broadcastLoaded(String filename)
{
	Intent responseIntent = new Intent();
	responseIntent.setAction("com.quaririo.masteranburungkacer.AudioCache.broadcast.LOADED");
	responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
	responseIntent.putExtra("com.quaririo.masteranburungkacer.extra.FILENAME", filename);
	broadcastManager.sendBroadcast(responseIntent);
}

/**
 * Used for both cancelled saves and cancelled loads, so receivers tell them apart only by the file
 * name.
 */
final void broadcastCancelled(String filename)
{
	Intent responseIntent = new Intent();
	responseIntent.setAction("com.quaririo.masteranburungkacer.AudioCache.broadcast.CANCELLED");
	responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
	responseIntent.putExtra("com.quaririo.masteranburungkacer.extra.FILENAME", filename);
	broadcastManager.sendBroadcast(responseIntent);
}

/**
 * Error for one item, carrying the item's key in FILE and a readable message.
 */
final void broadcastErrorMessage(String fromUri, String message)
{
	Intent responseIntent = new Intent();
	responseIntent.setAction("com.quaririo.masteranburungkacer.AudioCache.broadcast.ERROR");
	responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
	responseIntent.putExtra("com.quaririo.masteranburungkacer.extra.ERROR_MESSAGE", message);
	responseIntent.putExtra("com.quaririo.masteranburungkacer.extra.FILE", fromUri);
	broadcastManager.sendBroadcast(responseIntent);
}

/**
 * Sent by both the downloader and the updater receivers once a file is in place.
 */
final void broadcastDownloaded(String fromUri, String toPath)
{
	Intent responseIntent = new Intent();
	responseIntent.setAction("com.quaririo.masteranburungkacer.AudioCache.broadcast.DOWNLOADED");
	responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
	responseIntent.putExtra("com.quaririo.masteranburungkacer.extra.FROM_URI", fromUri);
	responseIntent.putExtra("com.quaririo.masteranburungkacer.extra.TO_PATH", toPath);
	broadcastManager.sendBroadcast(responseIntent);
}

final void broadcastDeleted(String fromUri, String toPath)
{
	Intent responseIntent = new Intent();
	responseIntent.setAction("com.quaririo.masteranburungkacer.AudioCache.broadcast.DELETED");
	responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
	responseIntent.putExtra("com.quaririo.masteranburungkacer.extra.FROM_URI", fromUri);
	responseIntent.putExtra("com.quaririo.masteranburungkacer.extra.TO_PATH", toPath);
	broadcastManager.sendBroadcast(responseIntent);
}

/**
 * Null-safe: false when nothing is pending or the URI is null.
 */
final boolean isPending(String fromUri)
{
	return (pendingDownloads != null) && (fromUri != null) && pendingDownloads.contains(fromUri);
}

/**
 * Turns FileDownloader broadcasts into map updates. An answer applies to the map in use when its
 * download was tagged with the current file or the map accepts the key as cacheable. Each intent
 * has one action, so only one of the blocks below runs for it.
 */
public class FileDownloaderReceiver
		extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		String audioCacheFilename = intent.getStringExtra("com.quaririo.masteranburungkacer.extra.AUDIO_CACHE_FILENAME");
		boolean isCurrent = audioCacheFilename != null && audioCacheFilename.equals(currentFilename);

		if ("com.quaririo.masteranburungkacer.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
			String fromUri = intent.getStringExtra("com.quaririo.masteranburungkacer.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.isCacheable(fromUri))) {
				String toPath = intent.getStringExtra("com.quaririo.masteranburungkacer.extra.TO_PATH");
				cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
				// Recorded as pending here as well, so a download reported by the downloader
				// counts toward isPending even if this instance did not start it.
				addPending(fromUri);
				Intent response = new Intent();
				response.setAction("com.quaririo.masteranburungkacer.AudioCache.broadcast.DOWNLOADING");
				response.addCategory(Intent.CATEGORY_DEFAULT);
				response.putExtra("com.quaririo.masteranburungkacer.extra.FROM_URI", fromUri);
				response.putExtra("com.quaririo.masteranburungkacer.extra.TO_PATH", toPath);
				broadcastManager.sendBroadcast(response);
			}
		}
		if ("com.quaririo.masteranburungkacer.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
			String fromUri = intent.getStringExtra("com.quaririo.masteranburungkacer.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0) {
				if (isCurrent || cacheMap.isCacheable(fromUri)) {
					String path = intent.getStringExtra("com.quaririo.masteranburungkacer.extra.TO_PATH");
					// Pinned before the status change, so listeners reacting to DOWNLOADED already
					// see the item pinned.
					cacheMap.setPinned(fromUri, true);
					cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
					boolean autoplay = intent.getBooleanExtra("com.quaririo.masteranburungkacer.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra(
								"com.quaririo.masteranburungkacer.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								// A cancelled autoplay intent is ignored; the download still
								// completes.
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException ignore) {
							}
						}
					}
					// Worked out before removing the URI from the pending set, because isPending
					// would be false afterwards.
					boolean endForeground = isCurrent || isPending(fromUri);
					if (pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					broadcastDownloaded(fromUri, path);

					if (endForeground) {
						activeDownloads--;
						// Example: two downloads raise the count to 2; the first answer brings it
						// to 1 and the service stays in the foreground; the second brings it to 0,
						// flushes unsaved changes and removes the notification.
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							flushIfChanged();
							stopForeground(true);
						}
					}
				}

				// the download belongs to another cache file: let the updater record it there
				if (!isCurrent) {
					// This runs even when the block above already updated the map in use, as for a
					// cacheable key tagged with another file.
					String path = intent.getStringExtra("com.quaririo.masteranburungkacer.extra.TO_PATH");
					if (audioCacheFilename != null && audioCacheFilename.length() > 0
							    && fromUri != null && fromUri.length() > 0
							      && path != null && path.length() > 0) {
						Intent updateIntent = new Intent("com.quaririo.masteranburungkacer.AudioCacheUpdater.action.SET_DOWNLOADED",
						                                     null, getApplicationContext(),
						                                     AudioCacheUpdater.class);
						if (intent != null)
							updateIntent.putExtras(intent.getExtras());
						updateIntent.putExtra("com.quaririo.masteranburungkacer.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
						updateIntent.putExtra("com.quaririo.masteranburungkacer.extra.KEY", fromUri);
						updateIntent.putExtra("com.quaririo.masteranburungkacer.extra.PATH", path);
						ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
					}
				}
			}
		}
		// The notification shows the file name after the last '/' or, with none, the last '\', for
		// example "sounds/bird.mp3" becomes "bird.mp3"; with no path the text is empty.
		if ("com.quaririo.masteranburungkacer.FileDownloader.broadcast.PROGRESS".equals(action)) {
			String fromUri = intent.getStringExtra("com.quaririo.masteranburungkacer.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.isCacheable(fromUri))) {
				long progressBytes = intent.getLongExtra("com.quaririo.masteranburungkacer.extra.PROGRESS_BYTES", 0);
				long totalBytes = intent.getLongExtra("com.quaririo.masteranburungkacer.extra.TOTAL_BYTES", 0);

				String toPath = intent.getStringExtra("com.quaririo.masteranburungkacer.extra.TO_PATH");
				String filename;
				if (toPath != null) {
					filename = toPath;
					int index = filename.lastIndexOf('/');
					if (index < 0)
						index = filename.lastIndexOf('\\');
					if (index >= 0)
						filename = filename.substring(index + 1);
				}
				else {
					filename = "";
				}

				Notification notification = getNotificationBuilder()
						.setContentText(filename)
						.setProgress((int) totalBytes, (int) progressBytes, false)
						.build();
				// The same id as the foreground notification, so this replaces its content rather
				// than posting a second one.
				notificationManager.notify(R.id.audio_download_notification, notification);
			}
		}
		// A cancelled download ends the foreground state only when it was current or pending,
		// which keeps the count from dropping for downloads it never counted.
		if ("com.quaririo.masteranburungkacer.FileDownloader.broadcast.CANCELLED".equals(action)) {
			String fromUri = intent.getStringExtra("com.quaririo.masteranburungkacer.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.isCacheable(fromUri))) {
				cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
				boolean endForeground = isCurrent || isPending(fromUri);
				if (endForeground) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						flushIfChanged();
						stopForeground(true);
					}
				}
			}
		}
		if ("com.quaririo.masteranburungkacer.FileDownloader.broadcast.ERROR".equals(action)) {
			String fromUri = intent.getStringExtra("com.quaririo.masteranburungkacer.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.isCacheable(fromUri))) {
				cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
				String errorMessage = intent.getStringExtra("com.quaririo.masteranburungkacer.extra.ERROR_MESSAGE");
				// The downloader's own message is used when it sent one; otherwise a generic error
				// is broadcast.
				if (errorMessage != null && errorMessage.length() > 0) {
					broadcastErrorMessage(fromUri, errorMessage);
				} else {
					broadcastError();
				}
				boolean endForeground = isCurrent || isPending(fromUri);
				if (endForeground) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						flushIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}
}

/**
 * Handles answers from AudioCacheSaver for the file in savingFilename only. Every outcome clears
 * savingFilename and then starts any load that was deferred behind this save.
 */
public class AudioCacheSaverReceiver
		extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();

		if ("com.quaririo.masteranburungkacer.AudioCacheSaver.broadcast.SAVED".equals(action)) {
			String filename = intent.getStringExtra("com.quaririo.masteranburungkacer.extra.FILENAME");
			if (filename != null && filename.equals(savingFilename)) {
				// Only a confirmed save moves lastSaveTime, to the time the save started, so a
				// change made while it ran stays unsaved. A cancelled or failed save leaves
				// isChanged true, so the next flush tries again.
				lastSaveTime = savingTime;
				// The confirmation is passed on to listeners as this service's own SAVED
				// broadcast.
				Intent response = new Intent();
				response.setAction("com.quaririo.masteranburungkacer.AudioCache.broadcast.SAVED");
				response.addCategory(Intent.CATEGORY_DEFAULT);
				response.putExtra("com.quaririo.masteranburungkacer.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(response);
				savingFilename = "";

				// Runs after savingFilename is cleared; otherwise loadFile would find the file
				// still saving and defer it again.
				if (pendingFilename != null && pendingFilename.length() > 0) {
					loadFile(pendingFilename);
					pendingFilename = "";
				}
			}
		}
		if ("com.quaririo.masteranburungkacer.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
			String filename = intent.getStringExtra("com.quaririo.masteranburungkacer.extra.FILENAME");
			if (filename != null && filename.equals(savingFilename)) {
				broadcastCancelled(filename);
				savingFilename = "";

				if (pendingFilename != null && pendingFilename.length() > 0) {
					loadFile(pendingFilename);
					pendingFilename = "";
				}
			}
		}
		if ("com.quaririo.masteranburungkacer.AudioCacheSaver.broadcast.ERROR".equals(action)) {
			String filename = intent.getStringExtra("com.quaririo.masteranburungkacer.extra.FILENAME");
			if (filename != null && filename.equals(savingFilename)) {
				broadcastError();
				savingFilename = "";

				if (pendingFilename != null && pendingFilename.length() > 0) {
					loadFile(pendingFilename);
					pendingFilename = "";
				}
			}
		}
	}
}

/**
 * Handles answers from AudioCacheUpdater, which records downloads that belonged to another cache
 * file. A key still pending here is one the downloader receiver did not end, for example one
 * tagged with another file whose key the map in use does not accept, so its foreground count is
 * released here.
 */
public class AudioCacheUpdaterReceiver
		extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();

		if ("com.quaririo.masteranburungkacer.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
			String key = intent.getStringExtra("com.quaririo.masteranburungkacer.extra.KEY");
			if (key != null && key.length() > 0) {
				String path = intent.getStringExtra("com.quaririo.masteranburungkacer.extra.PATH");
				boolean autoplay = intent.getBooleanExtra("com.quaririo.masteranburungkacer.extra.AUTOPLAY", false);
				if (autoplay) {
					PendingIntent autoplayIntent = intent.getParcelableExtra(
							"com.quaririo.masteranburungkacer.extra.AUTOPLAY_INTENT");
					if (autoplayIntent != null) {
						try {
							autoplayIntent.send();
						} catch (PendingIntent.CanceledException ignore) {
						}
					}
				}
				if (isPending(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					broadcastDownloaded(key, path);
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						flushIfChanged();
						stopForeground(true);
					}
				} else {
					// Not pending: the download is still announced, but the active count is left
					// alone.
					broadcastDownloaded(key, path);
				}
			}
		}
		// A cancelled or failed update broadcasts nothing and only releases a pending key's share
		// of the foreground state.
		if ("com.quaririo.masteranburungkacer.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
			String key = intent.getStringExtra("com.quaririo.masteranburungkacer.extra.KEY");
			if (key != null && key.length() > 0) {
				if (isPending(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						flushIfChanged();
						stopForeground(true);
					}
				}
			}
		}
		if ("com.quaririo.masteranburungkacer.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
			String key = intent.getStringExtra("com.quaririo.masteranburungkacer.extra.KEY");
			if (key != null && key.length() > 0) {
				if (isPending(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						flushIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}


}

/**
 * Handles answers from AudioCacheLoader for two kinds of request: merge loads from requestLoad,
 * flagged MERGE_AND_DELETE, and plain loads from loadFile.
 */
public class AudioCacheLoaderReceiver
		extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();

		if ("com.quaririo.masteranburungkacer.AudioCacheLoader.broadcast.LOADED".equals(action)) {
			String filename = intent.getStringExtra("com.quaririo.masteranburungkacer.extra.FILENAME");
			if (filename != null && filename.length() > 0) {
				if (intent.getBooleanExtra("com.quaririo.masteranburungkacer.extra.MERGE_AND_DELETE", false)) {
					if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
						// The merged file's map is taken from the registry. Without a registered
						// map the answer is dropped and nothing is broadcast.
						AudioCacheMap loadedMap = getCache(filename);
						if (loadedMap != null) {
							loadedMap.deleteListener = cacheDeleteListener;
							loadedMap.statusListener = cacheItemListener;

							// We already have an old cache in memory.
							// Merge it so that we don't lose any cached downloads!
							if (loadedMap != cacheMap && cacheMap != null)
								loadedMap.merge(cacheMap);
							// Example: current "a", requestLoad("b"): the map loaded from "b"
							// takes in the items of "a" and becomes the map registered under "a".
							cacheMap = loadedMap;
							registerCache(currentFilename, cacheMap);
							// the merged file is no longer needed
							File file = getFileStreamPath(filename);
							final String path = file.getAbsolutePath();
							if (file.exists()) {
								AsyncFileDeleter deleter = new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback()
								{
									// The outcome of this deletion is not acted on.
									@Override
									public void onComplete(boolean succeeded)
									{
									}
								});
								deleter.execute(path);
							}
							// Marked so requestLoad never asks for this file again, and removed
							// from the registry, since its items now belong to the current file.
							markNotFound(AudioCacheService.this, filename);
							if (filename != null && filename.length() > 0)
								if (caches != null)
									caches.remove(filename);
							// Counts as a change, so the next flush saves the merged items under
							// the current file.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
				} else {
					// A plain load is applied only while its file is still current; switchCache
					// with transfer then adopts the registered map and merges the items gathered
					// meanwhile.
					if (filename.equals(currentFilename)) {
						switchCache(filename, true);
						if (filename.equals(pendingFilename))
							pendingFilename = "";
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFilename = "";
					}
				}
			}
		}
		// Only a cancelled load of the file being loaded is announced.
		if ("com.quaririo.masteranburungkacer.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
			String filename = intent.getStringExtra("com.quaririo.masteranburungkacer.extra.FILENAME");
			if (filename != null && filename.equals(loadingFilename)) {
				broadcastCancelled(filename);
				loadingFilename = "";
			}
		}
		if ("com.quaririo.masteranburungkacer.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
			String filename = intent.getStringExtra("com.quaririo.masteranburungkacer.extra.FILENAME");
			// A merge request for a missing file is marked so it is not asked for again, with no
			// broadcast; a plain load reports an error instead.
			if (intent.getBooleanExtra("com.quaririo.masteranburungkacer.extra.MERGE_AND_DELETE", false)) {
				markNotFound(AudioCacheService.this, filename);
			} else {
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
			}
		}
		if ("com.quaririo.masteranburungkacer.AudioCacheLoader.broadcast.ERROR".equals(action)) {
			String filename = intent.getStringExtra("com.quaririo.masteranburungkacer.extra.FILENAME");
			// A failed merge request is dropped silently; only a failed plain load of the file
			// being loaded is reported.
			if (!intent.getBooleanExtra("com.quaririo.masteranburungkacer.extra.MERGE_AND_DELETE", false))
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
		}
	}
}

// remembers that a cache file does not exist so it is not requested again
private static void markNotFound(Context context, String filename)
{
	// Writes the same "notfound_" key that requestLoad reads. apply updates the in-memory
	// preferences at once and writes them to disk in the background.
	if (filename == null || filename.length() <= 0)
		return;
	SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
	if (prefs != null) {
		SharedPreferences.Editor editor = prefs.edit();
		if (editor != null) {
			editor.putBoolean("notfound_" + filename, true);
			editor.apply();
		}
	}
}

/**
 * Shared by the channel created in onCreate and the notification builder, so the two must match.
 */
static final String AUDIOCACHE_NOTIFICATION_CHANNEL = "audio_cache";

}
