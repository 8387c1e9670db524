/*
 * Robolectric tests of the YouTube screen and the feed service it starts. A local server builds an
 * Atom feed from the served list on each fetch, counts fetches, and can hold its answer on a gate
 * so a test sees refresh progress. Robolectric only records started services, so runService runs
 * the service's work on its own thread, and tests poll the main looper until the list shows the
 * expected titles.
 */
package com.quaririo.masteranburungkacer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** The YouTube screen against a channel feed served on 127.0.0.1:8767, where its feed setting points. */
@RunWith(RobolectricTestRunner.class)
public class YouTubeTest {

	/**
	 * Each row is id, title, description and published time, listed oldest first so the
	 * newest-first screen order shows sorting.
	 */
	private static final String[][] VIDEOS = {
			{ "v1", "Morning kacer", "Song for the morning", "2026-11-02T06:30:00+00:00" },
			{ "v2", "Kacer with cucak", "Mixed calls", "2026-11-09T06:30:00+00:00" },
			{ "v3", "Contest kacer", "Loud and short", "2026-11-16T06:30:00+00:00" } };

	private final Application app = RuntimeEnvironment.getApplication();
	private final AtomicInteger fetches = new AtomicInteger();
	/**
	 * A mutable copy, so a test can drop a video that the next fetch then leaves out.
	 */
	private volatile List<String[]> served = new ArrayList<>(Arrays.asList(VIDEOS));
	/**
	 * A zero count answers at once; a count of one holds the answer at most ten seconds.
	 */
	private volatile CountDownLatch gate = new CountDownLatch(0);
	private HttpServer server;

	@Before
	public void startFeed() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8767), 0);
		server.createContext("/feeds/videos.xml", exchange -> {
			fetches.incrementAndGet();
			try {
				gate.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// Restores the interrupt flag; the feed is still sent.
				Thread.currentThread().interrupt();
			}
			StringBuilder feed = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><feed"
					+ " xmlns:yt=\"http://www.youtube.com/xml/schemas/2015\" xmlns:media=\"http://search.yahoo.com/mrss/\""
					+ " xmlns=\"http://www.w3.org/2005/Atom\"><title>Channel</title>");
			for (String[] v : served) {
				// Each entry gives the video id twice, the title, the published time and a media
				// group with title, thumbnail and description.
				feed.append("<entry><id>yt:video:").append(v[0]).append("</id><yt:videoId>").append(v[0])
						.append("</yt:videoId><title>").append(v[1]).append("</title><published>").append(v[3])
						.append("</published><media:group><media:title>").append(v[1])
						.append("</media:title><media:thumbnail url=\"http://127.0.0.1/").append(v[0])
						.append(".jpg\"/><media:description>").append(v[2]).append("</media:description></media:group></entry>");
			}
			byte[] body = feed.append("</feed>").toString().getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	@After
	public void stopFeed() {
		if (server != null) server.stop(0);
	}

	@Test
	public void startFetchesTheFeedAndListsItsVideosNewestFirst() throws Exception {
		YouTube284612 activity = Robolectric.buildActivity(YouTube284612.class).setup().get();
		runService();
		waitForTitles(activity, "Contest kacer", "Kacer with cucak", "Morning kacer");
		assertEquals(1, fetches.get());
		View row = rows(activity).getChildAt(0);
		assertEquals("Loud and short", ((TextView) row.findViewById(R.id.description)).getText().toString());
		// The published time is shown without its T and offset.
		assertEquals("2026-11-16 06:30:00", ((TextView) row.findViewById(R.id.date)).getText().toString());
	}

	@Test
	public void secondStartShowsStoredListAndRefreshFetchesWithProgress() throws Exception {
		ActivityController<YouTube284612> first = Robolectric.buildActivity(YouTube284612.class).setup();
		runService();
		waitForTitles(first.get(), "Contest kacer", "Kacer with cucak", "Morning kacer");
		// Destroying the first screen makes the next one a fresh start that must show the stored
		// list.
		first.pause().stop().destroy();

		YouTube284612 activity = Robolectric.buildActivity(YouTube284612.class).setup().get();
		waitForTitles(activity, "Contest kacer", "Kacer with cucak", "Morning kacer");
		// peek leaves a queued intent in place; none queued means the recent list was not fetched
		// again.
		assertNull("no fetch within five minutes", shadowOf(app).peekNextStartedService());

		// Drops the middle video, so the refreshed list must lose it.
		served.remove(1);
		gate = new CountDownLatch(1);
		toolbar(activity).getMenu().performIdentifierAction(R.id.refresh, 0);
		Thread service = runService();
		MenuItem refresh = toolbar(activity).getMenu().findItem(R.id.refresh);
		// Up to 500 idles of about 10 ms each while the held fetch keeps the refresh running.
		for (int i = 0; i < 500 && refresh.getActionView() == null; i++) idle();
		assertNotNull("progress on the refresh item while it runs", refresh.getActionView());
		gate.countDown();
		service.join(10000);
		waitForTitles(activity, "Contest kacer", "Morning kacer");
		idle();
		assertNull(refresh.getActionView());
		assertEquals(2, fetches.get());
	}

	@Test
	public void unreachableFeedEndsRefreshAndKeepsStoredList() throws Exception {
		YouTube284612 activity = Robolectric.buildActivity(YouTube284612.class).setup().get();
		runService();
		waitForTitles(activity, "Contest kacer", "Kacer with cucak", "Morning kacer");
		// With the server gone the fetch fails; the refresh must still end and the stored rows
		// stay.
		server.stop(0);
		server = null;

		toolbar(activity).getMenu().performIdentifierAction(R.id.refresh, 0);
		runService().join(10000);
		idle();
		assertNull(toolbar(activity).getMenu().findItem(R.id.refresh).getActionView());
		waitForTitles(activity, "Contest kacer", "Kacer with cucak", "Morning kacer");
	}

	@Test
	public void channelIsFetchedAgainFiveMinutesAfterItsLastUpdate() throws Exception {
		ActivityController<YouTube284612> first = Robolectric.buildActivity(YouTube284612.class).setup();
		runService().join(10000);
		idle();
		first.pause().stop().destroy();
		ContentValues stale = new ContentValues();
		// Six minutes back is past the five-minute limit, so the next start must start the service
		// again.
		stale.put("last_update", DateUtils.formatTimestamp(new Date(System.currentTimeMillis() - 6 * 60 * 1000)));
		// With no selection every channel row is marked stale.
		app.getContentResolver().update(FeedContract.ChannelsTable.contentUri, stale, null, null);

		Robolectric.buildActivity(YouTube284612.class).setup();
		assertNotNull(shadowOf(app).peekNextStartedService());
	}

	@Test
	public void insertingAKnownChannelLinkReturnsItsRow() {
		ContentResolver resolver = app.getContentResolver();
		ContentValues channel = new ContentValues();
		channel.put("title", "a");
		channel.put("link", "http://127.0.0.1/a");
		// Inserting a known link returns the first row's Uri even with a new title; a new link
		// gets a new row.
		Uri first = resolver.insert(FeedContract.ChannelsTable.contentUri, channel);
		channel.put("title", "again");
		assertEquals(first, resolver.insert(FeedContract.ChannelsTable.contentUri, channel));
		channel.put("link", "http://127.0.0.1/b");
		assertNotEquals(first, resolver.insert(FeedContract.ChannelsTable.contentUri, channel));
	}

	/** Runs the service the screen started, on a thread of its own as IntentService does. */
	private Thread runService() {
		// getNextStartedService takes the intent off Robolectric's queue, unlike peek, so each run
		// uses the next start.
		Intent intent = shadowOf(app).getNextStartedService();
		assertNotNull("the screen starts the feed service", intent);
		YouTubeService service = Robolectric.buildService(YouTubeService.class, intent).create().get();
		// Callers join the returned thread when they need the fetch finished.
		Thread thread = new Thread(() -> service.onHandleIntent(intent));
		thread.start();
		return thread;
	}

	private static void idle() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		// The short sleep gives the service thread time between looper runs.
		Thread.sleep(10);
	}

	private static Toolbar toolbar(YouTube284612 activity) {
		return activity.findViewById(R.id.toolbar);
	}

	private static RecyclerView rows(YouTube284612 activity) {
		RecyclerView list = activity.findViewById(R.id.recycler);
		// The list makes row views only after measure and layout; 2000 pixels tall fits all the
		// rows at once.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		return list;
	}

	private static void waitForTitles(YouTube284612 activity, String... expected) throws InterruptedException {
		List<String> titles = new ArrayList<>();
		// Polls up to 500 times, rereading the row titles in screen order after each idle, then
		// asserts so a timeout shows the last titles read.
		for (int i = 0; i < 500 && !titles.equals(Arrays.asList(expected)); i++) {
			idle();
			titles.clear();
			RecyclerView list = rows(activity);
			for (int c = 0; c < list.getChildCount(); c++) {
				titles.add(((TextView) list.getChildAt(c).findViewById(R.id.title)).getText().toString());
			}
		}
		assertEquals(Arrays.asList(expected), titles);
	}
}
