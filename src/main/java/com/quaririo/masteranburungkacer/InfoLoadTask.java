/*
 * Subclasses supply doInBackground and onLoaded; this class only turns the result into one of two
 * UI-thread calls.
 */
package com.quaririo.masteranburungkacer;

import android.os.AsyncTask;

/**
 * Base of the track-info lookups. doInBackground reads and returns null when it could not; on the
 * UI thread a result goes to onLoaded, and a failed lookup runs the failure step that the screen
 * handed in. A cancelled lookup hands on nothing.
 */
abstract class InfoLoadTask<P, R> extends AsyncTask<P, Void, R>
{
	private final Runnable failure;

	InfoLoadTask(final Runnable failure)
	{
		this.failure = failure;
	}

	abstract void onLoaded(R result);

	@Override
	protected void onPostExecute(final R result)
	{
		// failure must not be null, since it runs on every null result.
		if (result != null) onLoaded(result);
		else failure.run();
	}
}
