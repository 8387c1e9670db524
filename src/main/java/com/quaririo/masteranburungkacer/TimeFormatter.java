/*
 * Static only and without state.
 */
package com.quaririo.masteranburungkacer;

import java.util.Locale;

/**
 * Formats a time in milliseconds, as MediaPlayer reports it, as minutes and seconds: 65000 gives
 * "1:05", an hour and a half "90:00".
 */
public final class TimeFormatter
{
	private TimeFormatter()
	{
	}

	public static String format(final int millis)
	{
		// Negative input clamps to 0:00, and leftover milliseconds are dropped, so 59999 gives
		// "0:59".
		final int seconds = Math.max(0, millis) / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
