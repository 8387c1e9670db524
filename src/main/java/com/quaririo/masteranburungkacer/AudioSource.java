/*
 * Maps the track types of the resource arrays onto sources, for the playlist builder.
 */
package com.quaririo.masteranburungkacer;

import java.util.Locale;

/**
 * Where a track's audio comes from. The track types in the resource arrays name these in lower
 * case ("asset", "remote", "live"); the type "playlist" names a remote playlist, which
 * Playlist.PlaylistExpander replaces with its entries.
 */
public enum AudioSource
{
	/** A file in the app's assets, under the playlist folder. */
	ASSET,
	/** A file on a web server. */
	REMOTE,
	/** A live stream. */
	LIVE;

	static final String TYPE_PLAYLIST = "playlist";

	public boolean isLive()
	{
		return this == LIVE;
	}

	/**
	 * Trims and upper-cases with Locale.US, so " Remote " gives REMOTE whatever the device locale;
	 * an unknown type, "playlist" included, makes valueOf throw IllegalArgumentException.
	 */
	static AudioSource fromType(final String type)
	{
		return valueOf(type.trim().toUpperCase(Locale.US));
	}

	static boolean isPlaylistType(final String type)
	{
		return type != null && TYPE_PLAYLIST.equalsIgnoreCase(type.trim());
	}
}
