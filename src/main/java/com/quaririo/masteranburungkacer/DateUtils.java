/*
 * Formats and parses the fixed-width UTC timestamp text of the feed tables, and every call builds
 * its own formatter.
 */
package com.quaririo.masteranburungkacer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Timestamps as stored in the feed tables: UTC, most significant field first, so that they sort as text.
 */
public final class DateUtils {

	private static final String TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss";

	private DateUtils() {
	}

	/**
	 * SimpleDateFormat keeps state while it works, so a fresh one per call lets several threads
	 * use these methods at once; the UTC zone keeps the device's time zone out of the text.
	 */
	private static SimpleDateFormat timestampFormat() {
		SimpleDateFormat format = new SimpleDateFormat(TIMESTAMP_FORMAT, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}

	public static String formatTimestamp(Date date) {
		return timestampFormat().format(date);
	}

	public static String getCurrentTimestamp() {
		return formatTimestamp(new Date());
	}

	/** Returns null when the text is not a timestamp. */
	public static Date parseTimestamp(String timestamp) {
		try {
			return timestampFormat().parse(timestamp);
		} catch (ParseException e) {
			return null;
		}
	}
}
