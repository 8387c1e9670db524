/*
 * Covers the playlist jobs of Audio284603 against a local HttpServer, whose M3U body and
 * reachability the tests change between steps. runManager() takes the next intent started for
 * Audio284603_PlaylistManager, runs onHandleIntent on the test thread, delivers the manager's
 * broadcasts, and returns the tail of the action name. Tests therefore step through LOAD and
 * EXPAND in order and check the stored status, the shown titles and the refresh progress between
 * steps. One test checks Audio284588's list, which comes from resources and needs no manager run.
 */
package com.quaririo.masteranburungkacer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The playlist jobs. The remote playlist of Audio284603 (http://127.0.0.1:8765/kacer.m3u) is served here; the
 * playlist manager handles each intent that a screen starts, as Android would on its worker thread.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * Name of the saved playlist file in the app's files directory, which the stale-file test
	 * writes beforehand.
	 */
	private static final String FILE = "Audio284603_playlist.json";
	private HttpServer server;
	/**
	 * Volatile because the server answers on its own thread while the test thread changes these
	 * fields.
	 */
	private volatile boolean reachable = true;
	/**
	 * Two entries with relative file names; the screen lists "Kacer Radio" after whatever this
	 * body holds.
	 */
	private volatile String m3u = "#EXTM3U\n#EXTINF:1,Song A\nsong_a.wav\n#EXTINF:1,Song B\nsong_b.wav\n";

	@Before
	public void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
		server.createContext("/kacer.m3u", exchange -> {
			byte[] body = m3u.getBytes(StandardCharsets.UTF_8);
			// When unreachable, the server sends 404 with length -1, which means no response body.
			exchange.sendResponseHeaders(reachable ? 200 : 404, reachable ? body.length : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				if (reachable) out.write(body);
			}
		});
		server.start();
	}

	@After
	public void stopServer() {
		// Stopping with no delay frees the port for the next test's server.
		server.stop(0);
	}

	@Test
	public void screenListsItsTracksAndRowsAnswerTapAndLongPress() {
		Activity screen = Robolectric.buildActivity(Audio284588.class).setup().get();
		ShadowLooper.idleMainLooper();
		RecyclerView list = screen.findViewById(R.id.recycler);
		assertEquals(Arrays.asList("Low Tone", "High Tone", "Song A", "Kacer Radio"), texts(list, R.id.row_title));
		assertEquals(Arrays.asList("A short tone from the app", "A short higher tone from the app", "A file from the web",
				"A live stream"), texts(list, R.id.row_description));

		RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(2);
		row.itemView.performClick();
		Intent play;
		// Skips AudioService starts with other actions until the PLAY request from the tap turns
		// up.
		do play = nextStarted(AudioService.class);
		while (!"com.quaririo.masteranburungkacer.audio.action.PLAY".equals(play.getAction()));
		assertEquals(2, play.getIntExtra("com.quaririo.masteranburungkacer.extra.TRACK_INDEX", -1));

		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row.itemView.createContextMenu(menu);
		assertEquals("Song A", menu.getHeaderTitle().toString());
		// The first context entry carries the row's position, 2, as its item id.
		assertEquals(2, menu.getItem(0).getItemId());
	}

	@Test
	public void expandingScreenExpandsWhenNoFileAndOnRefreshThenLoadsTheSavedFile() throws Exception {
		ActivityController<Audio284603> screen = Robolectric.buildActivity(Audio284603.class).setup();
		// With no saved file, LOAD reports NOT_FOUND and the screen starts an EXPAND, showing
		// progress until it finishes. A successful EXPAND saves the file and marks it SAVED.
		assertEquals("action.LOAD", runManager());
		assertEquals(PlaylistStatus.NOT_FOUND, status());
		assertTrue("progress while expanding", progressShown(screen.get()));
		assertEquals("action.EXPAND", runManager());
		assertEquals(Arrays.asList("Song A", "Song B", "Kacer Radio"), titles(screen.get()));
		assertFalse(progressShown(screen.get()));
		assertEquals(PlaylistStatus.SAVED, status());

		// Adds a third M3U entry with an absolute address. Refresh expands again, and the new
		// entry lands before "Kacer Radio".
		m3u += "#EXTINF:1,Song C\nhttp://127.0.0.1:8765/song_c.wav\n";
		refresh(screen.get()).performIdentifierAction(R.id.refresh, 0);
		assertTrue("progress while expanding", progressShown(screen.get()));
		assertEquals("action.EXPAND", runManager());
		assertEquals(Arrays.asList("Song A", "Song B", "Song C", "Kacer Radio"), titles(screen.get()));
		assertFalse(progressShown(screen.get()));
		screen.pause().stop().destroy();
		while (runManager() != null) ShadowLooper.idleMainLooper();

		// With the server down, a new screen's LOAD finds the recent file FRESH and shows its four
		// titles without expanding. The third item keeps its absolute address.
		reachable = false;
		screen = Robolectric.buildActivity(Audio284603.class).setup();
		assertEquals("action.LOAD", runManager());
		assertEquals(PlaylistStatus.FRESH, status());
		assertEquals(Arrays.asList("Song A", "Song B", "Song C", "Kacer Radio"), titles(screen.get()));
		assertEquals("http://127.0.0.1:8765/song_c.wav",
				Audio284603_PlaylistManager.getCurrentPlaylist().getItem(2).uri);
	}

	@Test
	public void oldFileIsStaleAndUnreachablePlaylistIsAnErrorTheScreenSurvives() throws Exception {
		Playlist saved = new Playlist.PlaylistExpander("x", "old").addTracks(new String[] {"a.wav"},
				new String[] {"Old"}, new String[] {""}, new String[] {"asset"}).build();
		new Playlist.PlaylistLoader(saved).writeTo(app(), FILE);
		File file = app().getFileStreamPath(FILE);
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		// Moves the "saved" time back 2 × 86400000 ms (48 hours), so LOAD judges the file STALE
		// and requests an EXPAND. That EXPAND gets a 404, the status becomes ERROR_EXPANDING, and
		// the screen shows no rows.
		json.put("saved", System.currentTimeMillis() - 2 * 86400000L);
		Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
		reachable = false;

		ActivityController<Audio284603> screen = Robolectric.buildActivity(Audio284603.class).setup();
		assertEquals("action.LOAD", runManager());
		assertEquals(PlaylistStatus.STALE, status());
		assertEquals("action.EXPAND", runManager());
		assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
		assertFalse(progressShown(screen.get()));
		assertEquals(new ArrayList<String>(), titles(screen.get()));

		// Refresh after the error still starts a new EXPAND, with progress shown only while it
		// runs.
		refresh(screen.get()).performIdentifierAction(R.id.refresh, 0);
		assertTrue(progressShown(screen.get()));
		assertEquals("action.EXPAND", runManager());
		assertFalse(progressShown(screen.get()));
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private static PlaylistStatus status() {
		return Audio284603_PlaylistManager.getStoredStatus(app());
	}

	private static Intent nextStarted(Class<?> service) {
		// getNextStartedService() removes each intent it returns, so intents for other components
		// are dropped while searching.
		for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(service.getName())) {
				return intent;
			}
		}
		return null;
	}

	/** Handles the next intent started for the playlist manager and delivers its broadcasts; the action's tail. */
	private static String runManager() {
		// Idles first so the screen's pending starts are queued. A null return means no manager
		// intent is waiting, which ends the draining loop in the first expand test.
		ShadowLooper.idleMainLooper();
		Intent intent = nextStarted(Audio284603_PlaylistManager.class);
		if (intent == null) return null;
		Audio284603_PlaylistManager manager = Robolectric.buildService(Audio284603_PlaylistManager.class, intent)
				.create().get();
		// Handled on the test thread, then destroyed, so the broadcasts the manager sent are
		// delivered by the final idle.
		manager.onHandleIntent(intent);
		manager.onDestroy();
		ShadowLooper.idleMainLooper();
		// For an action ending in ".action.EXPAND", returns "action.EXPAND".
		return intent.getAction().substring(intent.getAction().lastIndexOf("action."));
	}

	private static android.view.Menu refresh(Activity screen) {
		ShadowLooper.idleMainLooper();
		return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
	}

	private static boolean progressShown(Activity screen) {
		// Progress counts as shown when the refresh item carries an action view.
		MenuItem item = refresh(screen).findItem(R.id.refresh);
		return item != null && item.getActionView() != null;
	}

	private static List<String> titles(Activity screen) {
		return texts(screen.findViewById(R.id.recycler), R.id.row_title);
	}

	private static List<String> texts(RecyclerView list, int id) {
		// Lays the list out at 480 by 2000 pixels so that every row is bound; only laid-out rows
		// are found by position. A list without an adapter gives an empty result.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		List<String> texts = new ArrayList<>();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
			texts.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(id)).getText().toString());
		}
		return texts;
	}
}
