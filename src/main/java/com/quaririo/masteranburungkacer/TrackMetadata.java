/*
 * All three tags are read in the constructor, so the retriever can be released right after. Each
 * value is the retriever's raw string; the year is not parsed.
 */
package com.quaririo.masteranburungkacer;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file; each is null when the file has none.
 */
final class TrackMetadata
{
	final String artist;
	final String album;
	final String year;

	TrackMetadata(final MediaMetadataRetriever retriever)
	{
		artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
	}
}
