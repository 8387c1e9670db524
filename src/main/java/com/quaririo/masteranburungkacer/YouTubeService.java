/*
 * onHandleIntent runs each request on the IntentService worker thread. It broadcasts the start,
 * has fetch download the feed and parse turn each entry into a row, and has write update or insert
 * those rows under one stamp, pruning the rest if asked. It then records that stamp. Any
 * transport, status or XML failure in fetch or parse skips both write and the preference, but the
 * finished broadcast is sent either way. toTimestamp reformats published dates, and a date it
 * cannot parse keeps the feed's text.
 */
package com.quaririo.masteranburungkacer;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Fetches the Atom feed at extra "URL" (a YouTube channel's video feed) and writes its entries as the videos of
 * "CHANNEL_ID", each stamped with the refresh's time, which it also keeps in the refresh-dates preferences that the
 * screen's list filters on. With "REMOVE_ITEMS_NOT_IN_FEED" the channel's videos that the feed no longer holds go.
 * A fetch that fails changes nothing. The screens hear of it through FEED_STARTING and FEED_PROCESSED broadcasts.
 */
public class YouTubeService extends IntentService {

	private static final String TAG = "YouTubeService";
	/**
	 * Only a title in this namespace is taken, so title elements in other namespaces inside an
	 * entry do not become the row's title.
	 */
	private static final String ATOM = "http://www.w3.org/2005/Atom";

	public YouTubeService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		String url = intent.getStringExtra("URL");
		// Defaults to -1 when the extra is absent, and that value is then used as the rows'
		// channel and as the preference key.
		long channelId = intent.getLongExtra("CHANNEL_ID", -1);
		Intent starting = new Intent("com.quaririo.masteranburungkacer.intent.action.FEED_STARTING");
		starting.putExtra("URL", url);
		sendFeedBroadcast(starting);
		try {
			List<ContentValues> videos = fetch(url);
			// Taken once, after a successful fetch, so every row of this refresh and the stored
			// preference carry the same string.
			String stamp = DateUtils.getCurrentTimestamp();
			write(channelId, videos, stamp, intent.getBooleanExtra("REMOVE_ITEMS_NOT_IN_FEED", false));
			// Reached only when fetch and write both returned, so a failed refresh leaves the
			// previous stamp in place; apply() writes it asynchronously.
			getSharedPreferences("com.quaririo.masteranburungkacer.YouTubeRefreshDates", MODE_PRIVATE).edit()
					.putString(Long.toString(channelId), stamp).apply();
		} catch (IOException | XmlPullParserException e) {
			Log.w(TAG, "Unable to refresh " + url, e);
		}
		// Sent on success and failure alike, so a listener that heard FEED_STARTING always hears
		// the end.
		Intent processed = new Intent("com.quaririo.masteranburungkacer.intent.action.FEED_PROCESSED");
		processed.putExtra("URL", url);
		processed.putExtra("STARTING", false);
		sendFeedBroadcast(processed);
	}

	private void sendFeedBroadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Limits delivery to receivers in this app's own package.
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	private static List<ContentValues> fetch(String url) throws IOException, XmlPullParserException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// A connect taking over 15 s, or a gap between reads over 30 s, ends in a
		// SocketTimeoutException, which onHandleIntent catches as an IOException.
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(30000);
		try {
			// Any status other than 200, such as 304 or 404, becomes an IOException, so nothing is
			// written for it.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			InputStream in = connection.getInputStream();
			try {
				return parse(in);
			} finally {
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}

	/** The entries of the feed, as rows of the videos table without channel and stamp. */
	private static List<ContentValues> parse(InputStream in) throws XmlPullParserException, IOException {
		XmlPullParser parser = Xml.newPullParser();
		// With namespaces on, getName returns local names such as videoId without a prefix, and
		// getNamespace can tell the Atom title from others.
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		// A null encoding lets the parser take it from the XML declaration.
		parser.setInput(in, null);
		List<ContentValues> entries = new ArrayList<>();
		ContentValues entry = null;
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			// Checked before the START_TAG filter below; an entry that closes without a video_id
			// is dropped, because write needs the id to match rows.
			if (event == XmlPullParser.END_TAG && entry != null && "entry".equals(parser.getName())) {
				if (entry.getAsString("video_id") != null) entries.add(entry);
				entry = null;
			}
			// nextText() below leaves the parser on the child's end tag, so the loop's next()
			// moves on past that child.
			if (event != XmlPullParser.START_TAG) continue;
			String name = parser.getName();
			if ("entry".equals(name)) {
				entry = new ContentValues();
			} else if (entry == null) {
				continue;
			} else if ("videoId".equals(name)) {
				entry.put("video_id", parser.nextText());
			} else if ("title".equals(name) && ATOM.equals(parser.getNamespace())) {
				entry.put("title", parser.nextText());
			} else if ("published".equals(name)) {
				entry.put("pubdate", toTimestamp(parser.nextText()));
			} else if ("thumbnail".equals(name)) {
				// A null namespace makes the lookup ignore the attribute's namespace; a thumbnail
				// without url stores null.
				entry.put("thumb", parser.getAttributeValue(null, "url"));
			} else if ("description".equals(name)) {
				entry.put("description", parser.nextText());
			}
		}
		return entries;
	}

	/** An Atom date (2024-01-31T12:00:00+00:00) as a DateUtils timestamp; text that is no date stays as it is. */
	private static String toTimestamp(String date) {
		try {
			// A new format per call, as SimpleDateFormat is not thread-safe; XXX accepts both
			// +00:00 and Z, so 2024-01-31T12:00:00Z parses too.
			return DateUtils.formatTimestamp(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).parse(date));
		} catch (ParseException e) {
			return date;
		}
	}

	/**
	 * Each row is first updated in place and inserted only when the update matched nothing; with
	 * removeOthers, a single delete then drops the channel's rows whose ids were not seen.
	 */
	private void write(long channelId, List<ContentValues> videos, String stamp, boolean removeOthers) {
		ContentResolver resolver = getContentResolver();
		String channel = Long.toString(channelId);
		StringBuilder kept = new StringBuilder();
		List<String> keptArgs = new ArrayList<>();
		// The channel goes first so it binds channel_id = ?, and the ids follow in the order of
		// their placeholders.
		keptArgs.add(channel);
		for (ContentValues video : videos) {
			String videoId = video.getAsString("video_id");
			video.put("channel_id", channelId);
			// Put before the update, so an existing row gets the new stamp as well as the new feed
			// fields.
			video.put("last_update", stamp);
			int updated = resolver.update(FeedContract.VideosTable.contentUri, video, "channel_id = ? AND video_id = ?",
					new String[] { channel, videoId });
			if (updated == 0) resolver.insert(FeedContract.VideosTable.contentUri, video);
			// Three videos build "?, ?, ?" with arguments [channel, id1, id2, id3]; a repeated id
			// just appears twice, which does not change the NOT IN match.
			kept.append(kept.length() == 0 ? "?" : ", ?");
			keptArgs.add(videoId);
		}
		if (removeOthers) {
			// An empty feed leaves kept empty, so removal deletes every video of the channel.
			String where = kept.length() == 0 ? "channel_id = ?" : "channel_id = ? AND video_id NOT IN (" + kept + ")";
			resolver.delete(FeedContract.VideosTable.contentUri, where, keptArgs.toArray(new String[0]));
		}
	}
}
