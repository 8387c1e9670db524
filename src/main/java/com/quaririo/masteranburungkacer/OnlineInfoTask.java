/*
 * Fetches a stream server's status page on the AsyncTask worker and turns its one line into a
 * TrackInfo. A missing page, a timeout and a page that does not parse each leave their own error
 * code. On the UI thread the listener hears of success or of failure with that code, then the base
 * class calls onLoaded or the failure step.
 */
package com.quaririo.masteranburungkacer;

import android.text.Html;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Reads a live stream's status from the status page at the root of its server (SHOUTcast's
 * 7.html): one line "current listeners,status,peak listeners,max listeners,unique listeners,
 * bitrate,title playing now".
 */
final class OnlineInfoTask extends InfoLoadTask<String, TrackInfo>
{
	/**
	 * Told of the stream's status, or of the stream address whose lookup failed and why.
	 */
	interface Listener
	{
		void onInfoLoaded(TrackInfo info);

		void onInfoFailed(String url, int errorCode);
	}

	/**
	 * No status page: no connection, or the server answered with an error.
	 */
	static final int ERROR_NO_PAGE = -1;
	/**
	 * The server did not answer in time; it may next time.
	 */
	static final int ERROR_TIMEOUT = -2;
	/**
	 * The page is not a status page.
	 */
	static final int ERROR_BAD_PAGE = -3;

	/**
	 * url and errorCode are written by doInBackground and read in onPostExecute.
	 */
	private final Listener listener;
	private String url;
	private int errorCode;

	OnlineInfoTask(final Listener listener, final Runnable failure)
	{
		super(failure);
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(final String... urls)
	{
		url = urls[0];
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			// The server hands the status page to browsers and the stream to players.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				errorCode = ERROR_NO_PAGE;
				return null;
			}
			final StringBuilder page = new StringBuilder();
			final BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			for (String line = reader.readLine(); line != null; line = reader.readLine()) page.append(line);
			reader.close();
			// fromHtml drops the page's markup, and the split limit of 7 keeps commas inside the
			// title: "5,1,9,100,4,128,A, B" gives the title "A, B".
			final String[] values = Html.fromHtml(page.toString()).toString().trim().split(",", 7);
			if (values.length < 7)
			{
				errorCode = ERROR_BAD_PAGE;
				return null;
			}
			final TrackInfo info = new TrackInfo(values[6].trim());
			// A field that is not a number throws NumberFormatException, caught below as a bad
			// page.
			info.currentListeners = Integer.parseInt(values[0].trim());
			info.status = Integer.parseInt(values[1].trim());
			info.peakListeners = Integer.parseInt(values[2].trim());
			info.maxListeners = Integer.parseInt(values[3].trim());
			info.uniqueListeners = Integer.parseInt(values[4].trim());
			info.bitrate = Integer.parseInt(values[5].trim());
			return info;
		}
		catch (final NumberFormatException e)
		{
			errorCode = ERROR_BAD_PAGE;
		}
		catch (final SocketTimeoutException e)
		{
			// SocketTimeoutException is an IOException, so its catch has to come before the
			// general one to keep its own code.
			errorCode = ERROR_TIMEOUT;
		}
		catch (final IOException e)
		{
			errorCode = ERROR_NO_PAGE;
		}
		finally
		{
			if (connection != null) connection.disconnect();
		}
		return null;
	}

	@Override
	void onLoaded(final TrackInfo info)
	{
		listener.onInfoLoaded(info);
	}

	@Override
	protected void onPostExecute(final TrackInfo info)
	{
		// The listener is told first, then super runs the failure step.
		if (info == null) listener.onInfoFailed(url, errorCode);
		super.onPostExecute(info);
	}
}
