/*
 * Runs download requests as a started service: onStartCommand records each FROM_URI in active and
 * queues it on a single worker thread, so downloads run one after another. The worker checks the
 * cancelled set before connecting and after every read, then sends one end broadcast. active and
 * cancelled are concurrent sets shared by the main and worker threads, and the main thread stops
 * the service once none is active.
 */
package com.quaririo.masteranburungkacer;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one request at a time on a worker thread, and reports
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR as local broadcasts carrying the request's
 * extras. The action CANCEL stops the download of its FROM_URI. The file is written under a
 * temporary name and renamed when complete, so a cancelled or failed download leaves no file.
 */
public class FileDownloader
		extends Service
{
	private final Set<String> active = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
	private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
	private final Handler handler = new Handler(Looper.getMainLooper());
	private ExecutorService executor;
	/**
	 * The newest start id; stopSelf with it stops the service only if no later request has
	 * arrived.
	 */
	private int lastStartId;

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		executor = Executors.newSingleThreadExecutor();
	}

	@Override
	public void onDestroy()
	{
		// Marks every queued and running download cancelled, so the worker ends each at its next
		// check, and shutdown lets it drain the queue with CANCELLED broadcasts.
		cancelled.addAll(active);
		executor.shutdown();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		lastStartId = startId;
		String fromUri = intent.getStringExtra("com.quaririo.masteranburungkacer.extra.FROM_URI");
		if ("com.quaririo.masteranburungkacer.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			// A cancel for an active uri only flags it; with nothing active the service stops at
			// once, and a cancel for an unknown uri while others run is ignored.
			if (fromUri != null && active.contains(fromUri))
				cancelled.add(fromUri);
			else if (active.isEmpty())
				stopSelf(startId);
		} else if (fromUri != null && active.add(fromUri)) {
			// active.add is false for a uri already active, so a repeated request neither queues a
			// second download nor gets broadcasts of its own.
			executor.execute(new Runnable()
			{
				@Override
				public void run()
				{
					download(intent);
				}
			});
		}
		return START_NOT_STICKY;
	}

	private void download(Intent request)
	{
		String fromUri = request.getStringExtra("com.quaririo.masteranburungkacer.extra.FROM_URI");
		String toPath = request.getStringExtra("com.quaririo.masteranburungkacer.extra.TO_PATH");
		File part = new File(toPath + ".part");
		String error = null;
		boolean done = false;
		HttpURLConnection connection = null;
		try {
			// A download cancelled while it waited in the queue skips the request and ends as
			// CANCELLED, without a DOWNLOADING broadcast.
			if (!cancelled.contains(fromUri)) {
				broadcast(request, "DOWNLOADING");
				connection = (HttpURLConnection) new URL(fromUri).openConnection();
				String accept = request.getStringExtra("com.quaririo.masteranburungkacer.extra.ACCEPT_HEADER");
				if (accept != null)
					connection.setRequestProperty("Accept", accept);
				int code = connection.getResponseCode();
				String type = connection.getContentType();
				ArrayList<String> unacceptable = request.getStringArrayListExtra(
						"com.quaririo.masteranburungkacer.extra.UNACCEPTABLE_MIME_TYPES");
				if (code != HttpURLConnection.HTTP_OK) {
					error = code + " " + connection.getResponseMessage();
				} else if (type != null && unacceptable != null) {
					// The Content-Type is lower-cased and tested against each listed prefix, so
					// entries must be lower case; "text/html" rejects "text/html; charset=UTF-8",
					// and the last match sets the message.
					for (String mimeType : unacceptable)
						if (type.toLowerCase(Locale.US).startsWith(mimeType))
							error = type;
				}
				if (error == null)
					done = copy(request, connection, part);
			}
		} catch (IOException e) {
			error = e.getMessage() != null ? e.getMessage() : e.toString();
		} finally {
			if (connection != null)
				connection.disconnect();
		}
		// A failed rename counts as an error, named by the target path.
		if (done && !part.renameTo(new File(toPath))) {
			done = false;
			error = toPath;
		}
		if (!done)
			part.delete();

		if (done) {
			broadcast(request, "DOWNLOADED");
		} else if (error != null) {
			Intent intent = newBroadcast(request, "ERROR");
			intent.putExtra("com.quaririo.masteranburungkacer.extra.ERROR_MESSAGE",
			                getString(R.string.unable_to_download_file, error));
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		} else {
			broadcast(request, "CANCELLED");
		}

		// Clearing cancelled too lets a later request for the same uri run.
		cancelled.remove(fromUri);
		active.remove(fromUri);
		// The stop check runs on the main thread after start commands already queued there, so a
		// request that came meanwhile keeps the service alive.
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (active.isEmpty())
					stopSelf(lastStartId);
			}
		});
	}

	/**
	 * False when the download was cancelled on the way.
	 */
	private boolean copy(Intent request, HttpURLConnection connection, File part) throws IOException
	{
		String fromUri = request.getStringExtra("com.quaririo.masteranburungkacer.extra.FROM_URI");
		long total = connection.getContentLength();
		long progress = 0;
		long lastReport = 0;
		byte[] buffer = new byte[16384];
		try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
			int count;
			while ((count = in.read(buffer)) != -1) {
				if (cancelled.contains(fromUri))
					return false;
				out.write(buffer, 0, count);
				progress += count;
				long now = System.currentTimeMillis();
				// Progress goes out at most every 500 ms; lastReport starts at 0, so the first
				// chunk is always reported.
				if (now - lastReport >= 500) {
					lastReport = now;
					Intent intent = newBroadcast(request, "PROGRESS");
					intent.putExtra("com.quaririo.masteranburungkacer.extra.PROGRESS_BYTES", progress);
					// getContentLength is -1 when the server sends no length; then the total sent
					// equals the bytes read so far.
					intent.putExtra("com.quaririo.masteranburungkacer.extra.TOTAL_BYTES", total > 0 ? total : progress);
					LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
				}
			}
		}
		return !cancelled.contains(fromUri);
	}

	private Intent newBroadcast(Intent request, String name)
	{
		Intent intent = new Intent("com.quaririo.masteranburungkacer.FileDownloader.broadcast." + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Every broadcast carries all the request's extras, so receivers find FROM_URI and TO_PATH
		// in it.
		intent.putExtras(request);
		return intent;
	}

	private void broadcast(Intent request, String name)
	{
		LocalBroadcastManager.getInstance(this).sendBroadcast(newBroadcast(request, name));
	}
}
