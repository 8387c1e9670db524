/*
 * Reads an asset's tags with MediaMetadataRetriever on a background thread and hands the resulting
 * TrackMetadata, or null when the file cannot be read, to the callback through onLoaded. The
 * failure runnable is passed on to InfoLoadTask.
 */
package com.quaririo.masteranburungkacer;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file among the app's assets.
 */
final class AssetInfoTask extends InfoLoadTask<AssetFileDescriptor, TrackMetadata>
{
	private final MetadataCallback callback;

	AssetInfoTask(final MetadataCallback callback, final Runnable failure)
	{
		super(failure);
		this.callback = callback;
	}

	@Override
	protected TrackMetadata doInBackground(final AssetFileDescriptor... files)
	{
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// The offset and length select the asset's bytes inside the file the descriptor points
			// to, so only that region is read.
			retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
			return new TrackMetadata(retriever);
		}
		catch (final RuntimeException e)
		{
			// Not a file the retriever can read.
			return null;
		}
		finally
		{
			try
			{
				retriever.release();
				// The task owns the descriptor: it is closed here on success and on failure alike,
				// after the retriever is released.
				files[0].close();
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
