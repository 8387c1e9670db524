/*
 * Holds a fixed list of AudioItems with a current index and a separate play order array, and moves
 * through them with next and previous by the shuffle and repeat modes. PlaylistExpander collects
 * tracks from resource arrays and remote M3U files and copies its settings into a new Playlist in
 * build(); PlaylistLoader writes a Playlist to JSON and reads it back. Both helpers keep a
 * volatile state that another thread may set to CANCELLED, and their loops stop once it leaves
 * RUNNING.
 */
package com.quaririo.masteranburungkacer;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one audio screen, with the current track, the play order and the modes. The
 * screens build it with PlaylistExpander; the playlist managers save and load it with
 * PlaylistLoader.
 */
public class Playlist
{
	public enum RepeatMode
	{
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum ShuffleMode
	{
		SEQUENTIAL, SHUFFLE
	}

	public enum LoadMode
	{
		AUTOMATIC
	}

	/** MANUAL is the user's next or previous; TRACK_ENDED is the end of the track playing. */
	public enum AdvanceReason
	{
		MANUAL, TRACK_ENDED
	}

	/**
	 * Shared by all playlists and made on the first shuffle; ensureInitialized is synchronized so
	 * two threads cannot each make one.
	 */
	private static Random random;

	/** The owning screen's class name; two playlists with the same id are the same playlist. */
	public String id;
	public String name;
	/** The assets folder that holds the asset tracks. */
	public String folder;
	public String description;
	public String creator;
	public String version;
	public String options;
	public String info;
	public String author;
	public String notes;
	public String url;
	public int breakFrequency;
	public String breakFilename;
	public int maxTracks;
	public LoadMode loadMode = LoadMode.AUTOMATIC;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items;
	/** Item indexes in play order; shuffle() mixes it, the list order stays. */
	private final int[] order;
	/**
	 * -1 only for an empty playlist; readers go through getCurrentIndex, which also maps any
	 * out-of-range value to -1.
	 */
	private int currentIndex;

	Playlist(final List<AudioItem> items)
	{
		this.items = items;
		order = new int[items.size()];
		for (int i = 0; i < order.length; ++i) order[i] = i;
		currentIndex = items.isEmpty() ? -1 : 0;
	}

	/** Makes the random source that shuffle() draws from. */
	static synchronized void ensureInitialized()
	{
		if (random == null) random = new Random();
	}

	/**
	 * True when any track type names a remote playlist, which then has to be expanded.
	 */
	public static boolean isExpandable(final Context context, final int typesResId, final int filesResId)
	{
		final Resources resources = context.getResources();
		final String[] types = resources.getStringArray(typesResId);
		final String[] files = resources.getStringArray(filesResId);
		// Stops at the shorter array, and an entry with an empty file is not counted.
		for (int i = 0; i < types.length && i < files.length; ++i)
		{
			if (AudioSource.isPlaylistType(types[i]) && files[i].length() > 0) return true;
		}
		return false;
	}

	public int size()
	{
		return items.size();
	}

	public boolean isValidIndex(final int index)
	{
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(final int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	/** The key the cache keeps the track under. */
	public String getUri(final int index)
	{
		final AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int getCurrentIndex()
	{
		return isValidIndex(currentIndex) ? currentIndex : -1;
	}

	public void setCurrentIndex(final int index)
	{
		// Out-of-range indexes are ignored, leaving the current index as it was.
		if (isValidIndex(index)) currentIndex = index;
	}

	public boolean isCurrentIndex(final int index)
	{
		return index == getCurrentIndex();
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	public int indexOf(final AudioItem item)
	{
		for (int i = 0; i < items.size(); ++i)
		{
			// The first index whose item isSameTrack accepts wins.
			if (items.get(i).isSameTrack(item)) return i;
		}
		return -1;
	}

	public int indexOfUri(final String uri)
	{
		for (int i = 0; i < items.size(); ++i)
		{
			// Exact, case-sensitive comparison; the first matching index wins.
			if (items.get(i).uri.equals(uri)) return i;
		}
		return -1;
	}

	public boolean isSamePlaylist(final Playlist other)
	{
		// A null id matches nothing, not even this playlist itself.
		return other != null && id != null && id.equals(other.id);
	}

	/** The very same playlist object, not only the same playlist. */
	public boolean matches(final Object other)
	{
		return this == other;
	}

	public boolean hasSameOrder(final Playlist other)
	{
		// Compares positions element by element, so two playlists shuffled alike compare equal
		// even with different tracks.
		return other != null && Arrays.equals(order, other.order);
	}

	/**
	 * Mixes the play order. The current track goes first, so it keeps playing and the rest follow
	 * in the new order.
	 */
	public void shuffle()
	{
		ensureInitialized();
		// Fisher-Yates: each position swaps with a random one at or before it, giving every order
		// the same chance. It mixes order even in SEQUENTIAL mode, where next and previous do not
		// read it.
		for (int i = order.length - 1; i > 0; --i)
		{
			final int j = random.nextInt(i + 1);
			final int swap = order[i];
			order[i] = order[j];
			order[j] = swap;
		}
		final int position = orderPosition(getCurrentIndex());
		// Example: order [2, 0, 1] with current track 1 at position 2 becomes [1, 0, 2]. Position
		// -1 (no current track) or 0 needs no move.
		if (position > 0)
		{
			order[position] = order[0];
			order[0] = currentIndex;
		}
	}

	/**
	 * Moves to the next track in play order. Past the last track the user's next goes round to
	 * the first, and so does the end of a track with ALL_TRACKS. Returns false when it stops.
	 */
	public boolean next(final AdvanceReason reason)
	{
		if (items.isEmpty()) return false;
		// getCurrentIndex is -1 when there is no current track, so the first step lands on
		// position 0; in SEQUENTIAL mode the position is the item index itself.
		int position = positionOf(getCurrentIndex()) + 1;
		if (position >= order.length)
		{
			// Example with 3 tracks at the last one: TRACK_ENDED with OFF or ONE_TRACK returns
			// false and keeps the index, while MANUAL or ALL_TRACKS wraps to position 0.
			if (reason != AdvanceReason.MANUAL && repeatMode != RepeatMode.ALL_TRACKS) return false;
			position = 0;
		}
		// Shuffled example: with order [1, 0, 2] the current item 1 is at position 0, so next
		// makes item 0 current.
		currentIndex = shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
		return true;
	}

	/**
	 * Moves to the previous track in play order, from the first round to the last. Returns false
	 * for an empty playlist.
	 */
	public boolean previous()
	{
		if (items.isEmpty()) return false;
		int position = positionOf(getCurrentIndex()) - 1;
		// previous wraps whatever the repeat mode.
		if (position < 0) position = order.length - 1;
		currentIndex = shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
		return true;
	}

	/** The place of an item index in the play order; sequential play follows the list. */
	private int positionOf(final int index)
	{
		return shuffleMode == ShuffleMode.SHUFFLE ? orderPosition(index) : index;
	}

	private int orderPosition(final int index)
	{
		for (int i = 0; i < order.length; ++i)
		{
			if (order[i] == index) return i;
		}
		return -1;
	}

	/**
	 * Builds a playlist from the four track arrays of a screen. A track whose type names a remote
	 * playlist is fetched and its entries go in its place.
	 */
	public static class PlaylistExpander
	{
		/**
		 * Applied to both the connect and the read of each remote playlist.
		 */
		private static final int TIMEOUT_MILLIS = 15000;

		public String id;
		public String name;
		public String path;
		public String description;
		public String creator;
		public String version;
		public String options;
		public String info;
		public String author;
		public String notes;
		public String url;
		public int breakFrequency;
		public String breakFilename;
		public int maxTracks;
		public LoadMode loadMode = LoadMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * volatile because cancel() may be called from a thread other than the one adding tracks.
		 */
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

		public PlaylistExpander(final Context context)
		{
			// The context's class name as id, so playlists built by the same screen class count as
			// the same playlist.
			id = context.getClass().getName();
		}

		public PlaylistExpander(final String id, final String name)
		{
			this.id = id;
			this.name = name;
		}

		public PlaylistExpander addTracks(final Context context, final int filesResId, final int titlesResId,
				final int descriptionsResId, final int typesResId)
		{
			final Resources resources = context.getResources();
			return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
					resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
		}

		/**
		 * Adds one track for each entry; a remote playlist is fetched here, so this runs off the main
		 * thread whenever a type names one. A playlist that cannot be fetched makes build() fail.
		 */
		public PlaylistExpander addTracks(final String[] files, final String[] titles, final String[] descriptions,
				final String[] types)
		{
			// Only the first call moves PENDING to RUNNING; after build(), a failure or a cancel,
			// the loop below adds nothing.
			if (state == PlaylistLoader.LoaderState.PENDING) state = PlaylistLoader.LoaderState.RUNNING;
			// titles, descriptions and types are read at each index of files, so they must be at
			// least as long.
			for (int i = 0; i < files.length && state == PlaylistLoader.LoaderState.RUNNING; ++i)
			{
				if (AudioSource.isPlaylistType(types[i]))
				{
					try
					{
						// A playlist entry's own title is not used; its description goes to every
						// track read from it.
						items.addAll(fetchPlaylist(files[i], descriptions[i]));
					}
					catch (final IOException e)
					{
						e.printStackTrace();
						// The loop ends here, so entries after a failed playlist are skipped, and
						// build() returns null.
						state = PlaylistLoader.LoaderState.FAILED;
					}
				}
				else
				{
					// fromType throws IllegalArgumentException for an unknown type, which leaves
					// the expander RUNNING and reaches the caller.
					items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioSource.fromType(types[i])));
				}
			}
			return this;
		}

		/**
		 * Reads an M3U playlist: each line that is not a comment is a track address (relative ones
		 * count from the playlist's address), titled by the #EXTINF line before it.
		 */
		private List<AudioItem> fetchPlaylist(final String address, final String entryDescription) throws IOException
		{
			final List<AudioItem> entries = new ArrayList<AudioItem>();
			final URL base = new URL(address);
			final HttpURLConnection connection = (HttpURLConnection) base.openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			try
			{
				// getInputStream throws for an HTTP error status, so such a playlist fails the
				// build like any read error.
				final BufferedReader reader = new BufferedReader(
						new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
				String title = null;
				String line;
				// A cancel stops reading between lines; the entries so far are returned, but
				// build() then returns null.
				while ((line = reader.readLine()) != null && state == PlaylistLoader.LoaderState.RUNNING)
				{
					line = line.trim();
					if (line.startsWith("#EXTINF:"))
					{
						final int comma = line.indexOf(',');
						// Example: "#EXTINF:215,Artist - Song" gives the title "Artist - Song"; a
						// line with no comma clears it.
						title = comma >= 0 ? line.substring(comma + 1).trim() : null;
					}
					else if (line.length() > 0 && !line.startsWith("#"))
					{
						final String uri = new URL(base, line).toString();
						entries.add(new AudioItem(uri, title != null ? title : line, entryDescription, AudioSource.REMOTE));
						// A title applies to one entry only; the next entry without #EXTINF is
						// titled by its own line.
						title = null;
					}
				}
			}
			finally
			{
				connection.disconnect();
			}
			return entries;
		}

		/**
		 * The playlist, or null when a remote playlist could not be fetched or the expander was
		 * cancelled.
		 */
		public Playlist build()
		{
			if (state == PlaylistLoader.LoaderState.FAILED || state == PlaylistLoader.LoaderState.CANCELLED) return null;
			// DONE stops any later addTracks call; build() with no tracks added gives an empty
			// playlist.
			state = PlaylistLoader.LoaderState.DONE;
			// A copy, so the playlist does not share the expander's list.
			final Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
			playlist.id = id;
			playlist.name = name;
			// The expander's path becomes the playlist's folder.
			playlist.folder = path;
			playlist.description = description;
			playlist.creator = creator;
			playlist.version = version;
			playlist.options = options;
			playlist.info = info;
			playlist.author = author;
			playlist.notes = notes;
			playlist.url = url;
			playlist.breakFrequency = breakFrequency;
			playlist.breakFilename = breakFilename;
			playlist.maxTracks = maxTracks;
			playlist.loadMode = loadMode;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			return playlist;
		}

		public void cancel()
		{
			state = PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isCancelled()
		{
			return state == PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isPending()
		{
			return state == PlaylistLoader.LoaderState.PENDING;
		}

		public boolean isRunning()
		{
			return state == PlaylistLoader.LoaderState.RUNNING;
		}
	}

	/**
	 * Saves a playlist to a JSON file in the app's files folder, with the time it was saved, and
	 * reads it back. open() reads the file and its time; readPlaylist() then builds the playlist.
	 */
	public static class PlaylistLoader
	{
		public enum LoaderState
		{
			PENDING, RUNNING, DONE, FAILED, CANCELLED
		}

		/** Written by the manager's main thread to cancel, read by its worker thread. */
		public volatile LoaderState state = LoaderState.PENDING;
		/** When the opened file was saved, in milliseconds since 1970. */
		public long timestamp;

		/**
		 * Set only by the writing constructor; writeTo needs it.
		 */
		private Playlist playlist;
		/**
		 * Set by open() and read by readPlaylist(), which needs a completed open() first.
		 */
		private JSONObject json;

		public PlaylistLoader()
		{
		}

		public PlaylistLoader(final Playlist playlist)
		{
			this.playlist = playlist;
		}

		/**
		 * Reads the file. Throws FileNotFoundException when there is none, and IOException when it
		 * cannot be read or is no saved playlist.
		 */
		public void open(final Context context, final String filename) throws IOException
		{
			// A cancelled loader returns without reading or throwing; callers check isCancelled to
			// tell.
			if (!start()) return;
			final FileInputStream in = context.openFileInput(filename);
			try
			{
				final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				final byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1 && state == LoaderState.RUNNING) bytes.write(buffer, 0, count);
				// A cancel during the read stops it, and json and timestamp stay unchanged.
				if (state != LoaderState.RUNNING) return;
				json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
				// A file with no numeric "saved" field throws JSONException here, which becomes an
				// IOException and FAILED.
				timestamp = json.getLong("saved");
				finish();
			}
			catch (final JSONException e)
			{
				state = LoaderState.FAILED;
				throw new IOException(filename + ": " + e.getMessage(), e);
			}
			finally
			{
				in.close();
			}
		}

		/** The playlist of the file that open() read. */
		public Playlist readPlaylist(final Context context) throws IOException
		{
			try
			{
				final JSONArray tracks = json.getJSONArray("tracks");
				final List<AudioItem> items = new ArrayList<AudioItem>();
				for (int i = 0; i < tracks.length(); ++i)
				{
					final JSONObject track = tracks.getJSONObject(i);
					// uri and source are required and an unknown source name throws; the text
					// fields fall back to null when absent.
					final AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
							track.optString("description", null), AudioSource.valueOf(track.getString("source")));
					item.album = track.optString("album", null);
					item.artist = track.optString("artist", null);
					item.year = track.optString("year", null);
					items.add(item);
				}
				// A fresh Playlist, so the play order starts in list order: the file holds no
				// order.
				final Playlist result = new Playlist(items);
				result.id = json.optString("id", null);
				result.name = json.optString("name", null);
				result.folder = json.optString("folder", null);
				result.description = json.optString("description", null);
				result.creator = json.optString("creator", null);
				result.version = json.optString("version", null);
				result.options = json.optString("options", null);
				result.info = json.optString("info", null);
				result.author = json.optString("author", null);
				result.notes = json.optString("notes", null);
				result.url = json.optString("url", null);
				result.breakFrequency = json.optInt("breakFrequency");
				result.breakFilename = json.optString("breakFilename", null);
				result.maxTracks = json.optInt("maxTracks");
				// The three modes are required; a missing one throws JSONException and an unknown
				// name IllegalArgumentException, both turned into IOException below.
				result.loadMode = LoadMode.valueOf(json.getString("loadMode"));
				result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				// currentIndex defaults to 0; a value out of range, such as the -1 saved for an
				// empty list, is ignored by setCurrentIndex.
				result.setCurrentIndex(json.optInt("currentIndex"));
				return result;
			}
			catch (final JSONException | IllegalArgumentException e)
			{
				state = LoaderState.FAILED;
				throw new IOException(e.getMessage(), e);
			}
		}

		/** Writes the playlist with the time now. */
		public void writeTo(final Context context, final String filename) throws IOException
		{
			if (!start()) return;
			try
			{
				final JSONArray tracks = new JSONArray();
				for (final AudioItem item : playlist.items)
				{
					// org.json drops a key whose value put is given as null, and optString(name,
					// null) reads it back as null.
					tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
							.put("description", item.description).put("album", item.album)
							.put("artist", item.artist).put("year", item.year).put("source", item.source.name()));
				}
				// "saved" is the time of writing in milliseconds, which open() reads back into
				// timestamp.
				final JSONObject saved = new JSONObject().put("saved", System.currentTimeMillis())
						.put("id", playlist.id).put("name", playlist.name).put("folder", playlist.folder)
						.put("description", playlist.description).put("creator", playlist.creator)
						.put("version", playlist.version).put("options", playlist.options).put("info", playlist.info)
						.put("author", playlist.author).put("notes", playlist.notes).put("url", playlist.url)
						.put("breakFrequency", playlist.breakFrequency).put("breakFilename", playlist.breakFilename)
						.put("maxTracks", playlist.maxTracks).put("loadMode", playlist.loadMode.name())
						.put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
						.put("currentIndex", playlist.getCurrentIndex()).put("tracks", tracks);
				// MODE_PRIVATE replaces any file of that name in the app's files folder.
				final FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try
				{
					out.write(saved.toString().getBytes(StandardCharsets.UTF_8));
				}
				finally
				{
					out.close();
				}
				finish();
			}
			catch (final JSONException e)
			{
				state = LoaderState.FAILED;
				throw new IOException(e.getMessage(), e);
			}
		}

		private synchronized boolean start()
		{
			// A cancel before the work starts wins; otherwise the state becomes RUNNING, also
			// after an earlier DONE or FAILED, so one loader can run again.
			if (state == LoaderState.CANCELLED) return false;
			state = LoaderState.RUNNING;
			return true;
		}

		private synchronized void finish()
		{
			// Only RUNNING becomes DONE, so a cancel that came during the work stays CANCELLED.
			if (state == LoaderState.RUNNING) state = LoaderState.DONE;
		}

		public boolean isPending()
		{
			return state == LoaderState.PENDING;
		}

		public boolean isRunning()
		{
			return state == LoaderState.RUNNING;
		}

		public boolean isCancelled()
		{
			return state == LoaderState.CANCELLED;
		}

		public boolean isFailed()
		{
			return state == LoaderState.FAILED;
		}
	}
}
