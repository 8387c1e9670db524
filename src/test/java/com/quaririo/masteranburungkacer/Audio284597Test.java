/*
 * @Before starts two local HTTP servers that read their pages from fields at request time, so a
 * test can change m3u or statusPage between steps. start() resolves the launcher entry, builds the
 * screen with that intent and binds the running AudioService. settle() then acts as the service
 * dispatcher, handing each started intent either to that bound AudioService or to a fresh playlist
 * manager. row() lays the RecyclerView out so its view holders exist, and trackInfo() drives the
 * context menu and polls until the lookup's dialog settles.
 */
package com.quaririo.masteranburungkacer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.media.MediaMetadataRetriever;
import android.os.IBinder;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

/**
 * The jobs of Audio284597, started from its launcher entry. Its web playlist (127.0.0.1:8765/kacer.m3u) and its live
 * stream's status page (127.0.0.1:8766/7.html) are served here; what the screen starts reaches its playlist manager and
 * AudioService as Android would deliver it.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio284597Test {
	private final List<HttpServer> servers = new ArrayList<>();
	/**
	 * Counts hits on the status page, letting a test prove that a failed lookup was not repeated.
	 */
	private final AtomicInteger statusRequests = new AtomicInteger();
	/**
	 * Volatile because server threads read it while the test thread appends to it.
	 */
	private volatile String m3u = "#EXTM3U\n#EXTINF:1,Song A\nsong_a.wav\n";
	/**
	 * Null makes serve answer 404.
	 */
	private volatile String statusPage = "<html><body>5,1,10,100,4,128,Morning Song</body></html>";
	/**
	 * Set by the connection in start() once the bind has been delivered on the main looper.
	 */
	private AudioService service;

	@Before
	public void startServers() throws Exception {
		// Every media source reports a 60000 ms duration with no preparation delay, so playback
		// can start on any track.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		serve(8765, "/kacer.m3u", () -> m3u);
		serve(8766, "/7.html", () -> {
			statusRequests.incrementAndGet();
			return statusPage;
		});
	}

	@After
	public void stopServers() {
		// stop(0) closes at once without waiting for open exchanges to finish.
		for (HttpServer server : servers) server.stop(0);
	}

	@Test
	public void theLauncherEntryListsTheTracksWithTheWebPlaylistExpanded() {
		Audio284597 screen = start().get();
		assertEquals("Kacer Mix", screen.getTitle().toString());
		// Only Song A is in the served m3u; the other rows come from the rest of the playlist,
		// with the web entry expanded where it sits.
		assertEquals(Arrays.asList("Song A", "Song B", "Kacer Radio Live"), titles(screen));
	}

	@Test
	public void thePlaylistIsSavedLoadedAndExpandedAgainOnRefresh() {
		// Running the whole lifecycle lets the screen ask for a save, which settle delivers to the
		// playlist manager.
		start().pause().stop().destroy();
		settle();
		assertEquals(PlaylistStatus.SAVED, Audio284597_PlaylistManager.readStatus(app()));

		// The served playlist grows, but the next start still shows the saved list, which shows it
		// was loaded and not fetched.
		m3u += "#EXTINF:1,Song C\nsong_c.wav\n";
		Audio284597 screen = start().get();
		assertEquals(PlaylistStatus.FRESH, Audio284597_PlaylistManager.readStatus(app()));
		assertEquals("the saved list", Arrays.asList("Song A", "Song B", "Kacer Radio Live"), titles(screen));

		((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
		settle();
		assertEquals(Arrays.asList("Song A", "Song C", "Song B", "Kacer Radio Live"), titles(screen));
		assertEquals(PlaylistStatus.SAVED, Audio284597_PlaylistManager.readStatus(app()));
	}

	@Test
	public void aTapPlaysAndPauseNextPreviousAndStopWork() {
		Audio284597 screen = start().get();
		row(screen, 0).performClick();
		settle();
		assertPlaying(screen, "Song A");

		// click settles, so the pause has reached the service before the check below.
		click(screen, R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(screen, R.id.next);
		assertPlaying(screen, "Song B");
		click(screen, R.id.prev);
		assertPlaying(screen, "Song A");
		click(screen, R.id.stop);
		assertTrue(service.isStopped());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void trackInfoShowsAFilesTagsAndAFailedLookupTheErrorToast() throws Exception {
		// Only the artist is given, so the album line must be hidden.
		ShadowMediaMetadataRetriever.addMetadata("http://127.0.0.1:8765/song_a.wav",
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "Kacer Birds");
		// The second track's lookup throws, which must end in the error toast and no info dialog.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://127.0.0.1:8765/song_b.wav"),
				new IllegalArgumentException("unreadable"));
		Audio284597 screen = start().get();
		Dialog info = trackInfo(screen, 0);
		assertEquals("Song A", text(info, R.id.title_text));
		assertEquals("Kacer Birds", text(info, R.id.artist_text));
		assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
		info.dismiss();

		assertNull(trackInfo(screen, 1));
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aLiveStreamShowsItsStatusAndOneWhoseLookupFailedIsNotAskedAgain() throws Exception {
		Audio284597 screen = start().get();
		Dialog info = trackInfo(screen, 2);
		// The title line joins the track title and the current song from the status page.
		assertEquals("Kacer Radio Live\n\nMorning Song", text(info, R.id.title_text));
		assertTrue(text(info, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_bitrate, 128)));
		info.dismiss();

		// From here on the status page answers 404, so the next lookup fails.
		statusPage = null;
		assertNull(trackInfo(screen, 2));
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		// Hits so far; the third lookup must not add any.
		int asked = statusRequests.get();
		info = trackInfo(screen, 2);
		assertEquals("Kacer Radio Live", text(info, R.id.title_text));
		// The stream whose lookup failed is shown by its title alone, without status details.
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		assertEquals("not asked again", asked, statusRequests.get());
	}

	private void serve(int port, String path, Supplier<String> page) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(path, exchange -> {
			String text = page.get();
			// A null page becomes an empty 404; -1 tells HttpServer that no body follows, which
			// also covers an empty page sent with 200.
			byte[] body = (text != null ? text : "").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(text != null ? 200 : 404, body.length > 0 ? body.length : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		servers.add(server);
	}

	private ActivityController<Audio284597> start() {
		// The same MAIN/LAUNCHER query the home screen makes, limited to this package.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
		List<String> entries = new ArrayList<>();
		for (ResolveInfo entry : app().getPackageManager().queryIntentActivities(launcher, 0)) entries.add(entry.activityInfo.name);
		assertTrue("launcher entry", entries.contains(Audio284597.class.getName()));
		ActivityController<Audio284597> screen = Robolectric.buildActivity(Audio284597.class,
				launcher.setClassName(app(), Audio284597.class.getName())).setup();
		// Bound separately from the screen so the test holds the same service instance the
		// screen's intents reach.
		app().bindService(new Intent(app(), AudioService.class), new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				service = (AudioService) ((ServiceBinder<?>) binder).serviceRef.get();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		// The bind is delivered on the main looper, so service stays null until settle idles it.
		settle();
		assertNotNull("AudioService bound", service);
		return screen;
	}

	/** Hands what was started to the playlist manager (on its worker thread, as it were) and to AudioService. */
	private void settle() {
		// Idles first so posted work can start services; the loop's update step idles again after
		// each intent, catching any services those start in turn.
		ShadowLooper.idleMainLooper();
		for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ShadowLooper.idleMainLooper()) {
			String name = intent.getComponent().getClassName();
			if (name.equals(AudioService.class.getName())) {
				// Goes to the bound instance and not a new one, so the test and the screen see the
				// same player.
				service.onStartCommand(intent, 0, 1);
			} else if (name.equals(Audio284597_PlaylistManager.class.getName())) {
				// A fresh manager per intent, run on the test thread and then destroyed, mirrors
				// one IntentService job; intents for other services are dropped.
				Audio284597_PlaylistManager manager = Robolectric.buildService(Audio284597_PlaylistManager.class, intent)
						.create().get();
				manager.onHandleIntent(intent);
				manager.onDestroy();
			}
		}
	}

	/** Chooses track info in the row's context menu and waits for the lookup: the info dialog, or null. */
	private static Dialog trackInfo(Activity screen, int position) throws InterruptedException {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(screen, position).createContextMenu(menu);
		// The first context menu item must be track info, or the test would select something else.
		assertEquals(screen.getString(R.string.audio_context_menu_track_info), menu.getItem(0).getTitle().toString());
		screen.onContextItemSelected(menu.getItem(0));
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Polls for up to 10 s, sleeping 20 ms and idling the main looper each round, until the
		// progress dialog is replaced or dismissed.
		for (long end = System.currentTimeMillis() + 10000; dialog instanceof ProgressDialog && dialog.isShowing()
				&& System.currentTimeMillis() < end; dialog = ShadowDialog.getLatestDialog()) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		// If the latest dialog is still the progress dialog, no info dialog followed, as after a
		// failed lookup.
		return dialog instanceof ProgressDialog ? null : dialog;
	}

	private void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
		settle();
	}

	private void assertPlaying(Activity screen, String title) {
		assertTrue("playing", service.isPlaying());
		assertEquals(title, service.getCurrentTrack().title);
		assertEquals(title, ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private static List<String> titles(Activity screen) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount(); i++) {
			titles.add(((TextView) row(screen, i).findViewById(R.id.row_title)).getText().toString());
		}
		return titles;
	}

	private static View row(Activity screen, int position) {
		RecyclerView list = screen.findViewById(R.id.recycler);
		// Laying the list out at 480 by 2000 px makes the RecyclerView bind its rows; without a
		// layout no view holder exists for a position.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}
}
