/*
 * Holds per-track records (file path, state, pinned flag, playback progress) in insertion order,
 * guarded by the map's own monitor, and turns them to and from a JSON file. Every setter creates a
 * record on first use through obtain, so setting any field of an unknown key makes that key
 * cacheable. Listener calls and the deletion of replaced files happen after the lock is released,
 * so a listener is never called while this map's lock is held.
 */
package com.quaririo.masteranburungkacer;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The records of the audio cache, keyed by track uri. AudioCacheLoader and AudioCacheSaver keep a
 * map in a file of the app's files folder (e.g. audio_cache.dat); the downloads themselves are kept
 * in the folder getDirectory names.
 */
public class AudioCacheMap
{
	/**
	 * Told after setPath replaced a record's file, with the record's uri, the old path and whether
	 * deleting it succeeded.
	 */
	public interface CacheDeleteListener
	{
		void onFileDeleted(String fromUri, String toPath, boolean succeeded);
	}

	/**
	 * Shared placeholder; AudioCacheService never keeps it as the map in use.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/**
	 * Copied to a local before its null check in setStatus, so a concurrent change cannot null it
	 * between the check and the call.
	 */
	CacheStatusListener statusListener;
	CacheDeleteListener deleteListener;
	private final Map<String, CacheItem> items = new LinkedHashMap<>();

	public AudioCacheMap(CacheDeleteListener deleteListener)
	{
		this.deleteListener = deleteListener;
	}

	/**
	 * Callers hold the lock. The only unlocked use is readFile, on a map no other code has seen
	 * yet.
	 */
	private CacheItem obtain(String key)
	{
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	/**
	 * A key is cacheable as soon as any record exists for it, whatever its state or path.
	 */
	public synchronized boolean isCacheable(String key)
	{
		return key != null && items.containsKey(key);
	}

	/**
	 * True when the record has a stored file that it marks as there to play.
	 */
	public synchronized boolean isCached(String key)
	{
		CacheItem item = key != null ? items.get(key) : null;
		return item != null && item.pinned && item.filePath.length() > 0;
	}

	public synchronized CacheItem getItem(String key)
	{
		CacheItem item = key != null ? items.get(key) : null;
		// Null or unknown keys get CacheItem.empty() rather than null, so getCachedPath and
		// getStatus need no null check.
		return item != null ? item : CacheItem.empty();
	}

	public synchronized String getCachedPath(String key)
	{
		return getItem(key).filePath;
	}

	public synchronized CacheItem.CacheState getStatus(String key)
	{
		return getItem(key).state;
	}

	/**
	 * Every call is reported to statusListener, also when the state stays the same.
	 */
	public void setStatus(String key, CacheItem.CacheState newState)
	{
		// Null and empty keys are ignored, so no record with an empty uri is ever created.
		if (key == null || key.length() <= 0)
			return;
		synchronized (this) {
			obtain(key).state = newState;
		}
		CacheStatusListener listener = statusListener;
		if (listener != null)
			listener.onStatusChanged(key, newState);
	}

	public synchronized void setPinned(String key, boolean pinned)
	{
		if (key != null && key.length() > 0)
			obtain(key).pinned = pinned;
	}

	public synchronized void setProgress(String key, int progress)
	{
		if (key != null && key.length() > 0)
			obtain(key).progress = progress;
	}

	/**
	 * A file that the record kept under another path is deleted, and the outcome goes to
	 * deleteListener.
	 */
	public void setPath(final String key, String path)
	{
		if (key == null || key.length() <= 0)
			return;
		final String oldPath;
		// oldPath is captured under the lock, so the comparison below sees exactly the value this
		// call replaced.
		synchronized (this) {
			CacheItem item = obtain(key);
			oldPath = item.filePath;
			item.filePath = path != null ? path : "";
		}
		// The old file is deleted only when its path was set, differs from the new one and still
		// exists; setting the same path twice deletes nothing. A null path counts as different, so
		// clearing a path deletes the old file.
		if (oldPath.length() > 0 && !oldPath.equals(path) && new File(oldPath).exists()) {
			new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback()
			{
				@Override
				public void onComplete(boolean succeeded)
				{
					// deleteListener is read when the deletion ends, not when it starts, so a
					// listener set in between still hears of it.
					CacheDeleteListener listener = deleteListener;
					if (listener != null)
						listener.onFileDeleted(key, oldPath, succeeded);
				}
			}).execute(oldPath);
		}
	}

	public String getDirectory()
	{
		return new File(AndromoApplication.getContext().getFilesDir(), "audio_cache").getAbsolutePath();
	}

	/**
	 * A path in getDirectory named after the uri's last segment, numbered when that name is taken.
	 */
	public synchronized String newCachePath(String fromUri)
	{
		// The uri's last segment becomes the name, with every character other than a letter,
		// digit, dot, underscore or hyphen turned into an underscore. Example: .../song.mp3 gives
		// song.mp3; if that file exists or a record already uses that path, the name becomes
		// song-1.mp3, then song-2.mp3, and so on.
		String name = Uri.parse(fromUri).getLastPathSegment();
		if (name == null || name.length() <= 0)
			name = "audio";
		name = name.replaceAll("[^A-Za-z0-9._-]", "_");
		// dot > 0 keeps a leading dot in the base, so .hidden is numbered .hidden-1 rather than
		// -1.hidden.
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name;
		String extension = dot > 0 ? name.substring(dot) : "";
		File file = new File(getDirectory(), name);
		// Paths of records whose file does not exist yet also count as taken, so two downloads
		// started one after the other get different names.
		for (int number = 1; file.exists() || isPathUsed(file.getAbsolutePath()); number++)
			file = new File(getDirectory(), base + "-" + number + extension);
		return file.getAbsolutePath();
	}

	/**
	 * Callers hold the lock. Every record is scanned, so the cost grows with the size of the map.
	 */
	private boolean isPathUsed(String path)
	{
		for (CacheItem item : items.values())
			if (path.equals(item.filePath))
				return true;
		return false;
	}

	/**
	 * Takes the records of other, except where it would replace a record that holds a download
	 * with one that does not.
	 */
	public void merge(AudioCacheMap other)
	{
		if (other == null || other == this)
			return;
		Map<String, CacheItem> theirs;
		// other is copied under its own lock, which is released before this map's lock is taken,
		// so two maps merging into each other never hold both locks at once.
		synchronized (other) {
			theirs = new LinkedHashMap<>(other.items);
		}
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
				CacheItem mine = items.get(entry.getKey());
				// Example: if mine is pinned and theirs is not, mine stays; if mine is absent or
				// unpinned, or theirs is pinned, theirs replaces it. The CacheItem objects are put
				// by reference, so both maps then share them.
				if (mine == null || !mine.pinned || entry.getValue().pinned)
					items.put(entry.getKey(), entry.getValue());
			}
		}
	}

	/**
	 * Writes the records to a file of the app's files folder, through a temporary file so that a
	 * failed write leaves the old file whole.
	 */
	void writeFile(Context context, String filename) throws IOException, JSONException
	{
		// The records are turned into JSON under the lock, but the disk write happens after the
		// lock is released.
		JSONArray array = new JSONArray();
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				JSONObject object = new JSONObject();
				object.put("uri", entry.getKey());
				object.put("path", item.filePath);
				object.put("state", item.state.name());
				object.put("pinned", item.pinned);
				object.put("progress", item.progress);
				array.put(object);
			}
		}
		File file = context.getFileStreamPath(filename);
		File temp = new File(file.getPath() + ".tmp");
		try (FileOutputStream out = new FileOutputStream(temp)) {
			out.write(new JSONObject().put("items", array).toString().getBytes(StandardCharsets.UTF_8));
		}
		// If renameTo fails, the .tmp file stays behind and the next write overwrites it.
		if (!temp.renameTo(file))
			throw new IOException("Cannot replace " + file);
	}

	/**
	 * Null when the file does not exist.
	 */
	static AudioCacheMap readFile(Context context, String filename) throws IOException, JSONException
	{
		File file = context.getFileStreamPath(filename);
		if (!file.exists())
			return null;
		// The whole file is read into one array sized by its length. An empty file makes the
		// JSONObject constructor throw JSONException.
		byte[] bytes = new byte[(int) file.length()];
		try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
			in.readFully(bytes);
		}
		AudioCacheMap map = new AudioCacheMap(null);
		JSONArray array = new JSONObject(new String(bytes, StandardCharsets.UTF_8)).getJSONArray("items");
		for (int i = 0; i < array.length(); i++) {
			JSONObject object = array.getJSONObject(i);
			// A repeated uri reuses one record, so the fields of its later entry win.
			CacheItem item = map.obtain(object.getString("uri"));
			item.filePath = object.optString("path", "");
			// A missing state becomes READY. An unknown one throws IllegalArgumentException, which
			// AudioCacheLoader and AudioCacheUpdater catch.
			item.state = CacheItem.CacheState.valueOf(object.optString("state", "READY"));
			item.pinned = object.optBoolean("pinned");
			item.progress = object.optInt("progress");
		}
		return map;
	}
}
