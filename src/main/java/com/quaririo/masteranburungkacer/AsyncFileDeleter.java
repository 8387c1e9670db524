/*
 * Deletes each given path on a background thread and reports to DeleteCallback on the main thread.
 */
package com.quaririo.masteranburungkacer;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether every one is gone.
 */
public class AsyncFileDeleter
		extends AsyncTask<String, Void, Boolean>
{
	public interface DeleteCallback
	{
		void onComplete(boolean succeeded);
	}

	private final DeleteCallback callback;

	public AsyncFileDeleter(DeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		boolean succeeded = true;
		for (String path : paths) {
			File file = new File(path);
			// A path that does not exist counts as deleted. Only a failed delete of an existing
			// file makes the result false, and the remaining paths are still tried.
			if (file.exists() && !file.delete())
				succeeded = false;
		}
		return succeeded;
	}

	@Override
	protected void onPostExecute(Boolean succeeded)
	{
		callback.onComplete(succeeded);
	}
}
