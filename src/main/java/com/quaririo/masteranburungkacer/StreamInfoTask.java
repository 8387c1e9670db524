/*
 * Only the first address is read. Any failure to reach or parse it yields null, and onLoaded hands
 * whatever doInBackground returned, null included, to the callback. The failure runnable is only
 * forwarded to the InfoLoadTask constructor.
 */
package com.quaririo.masteranburungkacer;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file from its address.
 */
final class StreamInfoTask extends InfoLoadTask<String, TrackMetadata>
{
	private final MetadataCallback callback;

	StreamInfoTask(final MetadataCallback callback, final Runnable failure)
	{
		super(failure);
		this.callback = callback;
	}

	@Override
	protected TrackMetadata doInBackground(final String... uris)
	{
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// The overload with a header map is the one MediaMetadataRetriever takes for a network
			// address; the map is empty.
			retriever.setDataSource(uris[0], new HashMap<String, String>());
			return new TrackMetadata(retriever);
		}
		catch (final RuntimeException e)
		{
			// The file could not be reached or read.
			return null;
		}
		finally
		{
			try
			{
				// release runs in finally, so the retriever is freed after success or failure
				// alike. TrackMetadata has already read its strings by then.
				retriever.release();
			}
			catch (final IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	void onLoaded(final TrackMetadata metadata)
	{
		callback.onMetadataLoaded(metadata);
	}
}
