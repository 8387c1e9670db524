/*
 * Robolectric tests of the Track info dialog opened from a row's context menu, for local, remote
 * and live-stream rows. A local HTTP server answers the live stream's status request at /7.html
 * with the current page, counts requests, and can hold its answer on a latch while a test acts.
 * start and start603 replace the shared screen controller; row, choose and lookUp always act on
 * its current activity, and every wait runs the main looper while other threads work.
 */
package com.quaririo.masteranburungkacer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * The "Track info" entry of a row's context menu on Audio284588 (rows: 0 an asset, 2 a remote file, 3 the live
 * stream at 127.0.0.1:8766, whose status page the test serves) and on Audio284603 (its saved playlist: row 0 the
 * same live stream).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class TrackInfoTest {
	private static final String LIVE = "http://127.0.0.1:8766/stream";

	private HttpServer server;
	/**
	 * The asserts trace this body as listeners 3, online flag 1, peak 5, max 32, unique 2, bitrate
	 * 128, then the title; volatile so server threads see a test's new page.
	 */
	private volatile String page = "<html><body>3,1,5,32,2,128,Morning Show</body></html>";
	/**
	 * A zero count answers at once; a test swaps in a count of one to hold the answer until it
	 * counts down.
	 */
	private volatile CountDownLatch answer = new CountDownLatch(0);
	/**
	 * Lets a test prove a lookup asked the server, or did not ask again.
	 */
	private final AtomicInteger requests = new AtomicInteger();
	private ActivityController<? extends Activity> screen;

	@Before
	public void setUp() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8766), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/7.html", exchange -> {
			requests.incrementAndGet();
			try (OutputStream out = exchange.getResponseBody()) {
				// Waiting inside the try-with-resources still closes the body when the wait is
				// interrupted.
				answer.await();
				byte[] body = page.getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, body.length);
				out.write(body);
			} catch (InterruptedException e) {
				// the test ended
			}
		});
		server.start();
	}

	@After
	public void tearDown() {
		// Releasing a held answer first lets a waiting handler finish instead of hanging on the
		// latch.
		answer.countDown();
		server.stop(0);
	}

	@Test
	public void filesShowTheirTitleDescriptionAndTags() throws Exception {
		// Maps every file descriptor, the asset row's included, to the key asset, so the shadow
		// retriever returns the metadata added under that key.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Kacer Bird");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
		String remote = "http://127.0.0.1:8765/song_a.wav";
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(remote, new HashMap<>()),
				MediaMetadataRetriever.METADATA_KEY_ALBUM, "Morning");
		start(Audio284588.class);

		View info = lookUp(0);
		assertEquals("Low Tone", text(info, R.id.title_text));
		assertEquals("Kacer Bird", text(info, R.id.artist_text));
		assertEquals("2020", text(info, R.id.year_text));
		assertEquals("A short tone from the app", text(info, R.id.description_text));
		// No album metadata was given for the asset, so its album part stays hidden; likewise the
		// remote row has no artist line.
		assertEquals(View.GONE, info.findViewById(R.id.album_heading).getVisibility());
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

		info = lookUp(2);
		assertEquals("Song A", text(info, R.id.title_text));
		assertEquals("Morning", text(info, R.id.album_text));
		assertEquals(View.GONE, info.findViewById(R.id.artist_line).getVisibility());
	}

	@Test
	public void liveStreamShowsStreamTitleAndStatusOnEachScreen() throws Exception {
		start(Audio284588.class);
		View info = lookUp(3);
		// The live title is the playlist title, a blank line, then the title field of the status
		// body.
		assertEquals("Kacer Radio\n\nMorning Show", text(info, R.id.title_text));
		assertEquals("Online\nListeners: 3 (2 unique)\nPeak listeners: 5\nMax listeners: 32\nBitrate: 128 kbps",
				text(info, R.id.shoutcast_text));

		// A zero online flag reads as Offline, and an empty title field leaves only the playlist
		// title.
		page = "<html><body>0,0,5,32,2,64,</body></html>";
		start603();
		info = lookUp(0);
		assertEquals("Kacer Radio", text(info, R.id.title_text));
		assertTrue(text(info, R.id.shoutcast_text).startsWith("Offline\nListeners: 0 (2 unique)"));
	}

	@Test
	public void failedLookupSaysSoAndIsNotAskedAgain() throws Exception {
		// A body without the comma fields fails the lookup: a toast, progress dialog 3 gone, the
		// URL kept in lastBadHtml, and the next lookup shows only the title without asking again.
		page = "<html><body>Not a status page</body></html>";
		start603();
		choose(0);
		waitFor("toast", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
		assertNull("progress dialog removed", shadowOf(screen.get()).getDialogById(3));
		assertEquals(LIVE, ((Audio284603) screen.get()).lastBadHtml);

		View info = lookUp(0);
		assertEquals("Kacer Radio", text(info, R.id.title_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		assertEquals(1, requests.get());
	}

	@Test
	public void cancelStopsTheLookupAndRotationKeepsTheDialog() throws Exception {
		// Holding the answer keeps the lookup in flight while its progress dialog is cancelled;
		// once released, the task must end cancelled with no info dialog.
		answer = new CountDownLatch(1);
		start(Audio284588.class);
		Audio284588 activity = (Audio284588) screen.get();
		choose(3);
		waitFor("asked", () -> requests.get() == 1);
		InfoLoadTask<?, ?> task = activity.pendingTask;
		shadowOf(activity).getDialogById(3).cancel();
		answer.countDown();
		waitFor("lookup ended", () -> task.getStatus() == AsyncTask.Status.FINISHED);
		assertTrue(task.isCancelled());
		assertNull(shadowOf(activity).getDialogById(3));
		assertNull(shadowOf(activity).getDialogById(2));

		lookUp(3);
		screen.recreate();
		// Android shows a managed dialog again after a rotation, through onCreateDialog and onPrepareDialog;
		// Robolectric's activity keeps no managed dialogs, so the test shows it as Android would.
		screen.get().showDialog(2);
		View info = shadowOf(screen.get()).getDialogById(2).findViewById(R.id.scrollview);
		assertEquals("Kacer Radio\n\nMorning Show", text(info, R.id.title_text));
		assertTrue(text(info, R.id.shoutcast_text).startsWith("Online"));
	}

	private void start(Class<? extends Activity> type) throws InterruptedException {
		screen = Robolectric.buildActivity(type).setup();
		waitFor("playlist shown", () -> row(0) != null);
	}

	/** Audio284603 with a freshly saved playlist of the live stream, loaded by its playlist manager. */
	private void start603() throws Exception {
		// A one-track playlist of the live stream titled Kacer Radio, saved before the screen
		// starts.
		Playlist saved = new Playlist.PlaylistExpander("x", "Audio284603").addTracks(new String[] {LIVE},
				new String[] {"Kacer Radio"}, new String[] {""}, new String[] {"live"}).build();
		new Playlist.PlaylistLoader(saved).writeTo(RuntimeEnvironment.getApplication(), "Audio284603_playlist.json");
		screen = Robolectric.buildActivity(Audio284603.class).setup();
		// Robolectric only records the services the screen starts; the loop below drains them and
		// runs the playlist manager's intent by hand on this thread, skipping others.
		ShadowLooper.idleMainLooper();
		for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
			if (!intent.getComponent().getClassName().equals(Audio284603_PlaylistManager.class.getName())) continue;
			Audio284603_PlaylistManager manager = Robolectric.buildService(Audio284603_PlaylistManager.class, intent)
					.create().get();
			manager.onHandleIntent(intent);
			manager.onDestroy();
		}
		waitFor("playlist shown", () -> row(0) != null);
	}

	private RecyclerView.ViewHolder row(int position) {
		RecyclerView list = screen.get().findViewById(R.id.recycler);
		return list.findViewHolderForAdapterPosition(position);
	}

	/** Chooses "Track info" in the row's context menu, as a long press builds it. */
	private void choose(int position) {
		// Building the menu through the row's view calls the listeners a long press would.
		ContextMenuBuilder menu = new ContextMenuBuilder(screen.get());
		row(position).itemView.createContextMenu(menu);
		MenuItem item = menu.getItem(0);
		assertEquals("Track info", item.getTitle().toString());
		screen.get().onContextItemSelected(item);
	}

	/** The track-info dialog's view once the lookup of the row has ended. */
	private View lookUp(int position) throws InterruptedException {
		// Dismissing an earlier lookup's dialog makes the wait below see the new lookup's dialog
		// shown, not the old one.
		Dialog old = shadowOf(screen.get()).getDialogById(2);
		if (old != null) old.dismiss();
		choose(position);
		waitFor("track info", () -> shadowOf(screen.get()).getDialogById(2) != null
				&& shadowOf(screen.get()).getDialogById(2).isShowing());
		return shadowOf(screen.get()).getDialogById(2).findViewById(R.id.scrollview);
	}

	private static String text(View view, int id) {
		TextView text = view.findViewById(id);
		// Reading a field also proves it is shown.
		assertEquals(View.VISIBLE, text.getVisibility());
		return text.getText().toString();
	}

	private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		Waits.until(what, () -> { }, condition);
	}
}
