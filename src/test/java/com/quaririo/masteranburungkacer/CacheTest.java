/*
 * setUp clears the app-wide broadcast manager and the registered cache, then serves a 50000-byte
 * song whose transfer the midway latch can hold halfway. Each test builds Audio284588, picks
 * context menu groups on the third row and polls with waitFor, which runs the services the app
 * started between checks. runServices acts as the dispatcher. FileDownloader keeps one instance so
 * a cancel reaches the running download, while the cache loader, saver and updater get a new
 * instance per intent. The play intent is kept for the test to hand to AudioService. record()
 * reads the row's CacheItem from the registered map.
 */
package com.quaririo.masteranburungkacer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;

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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * The audio cache jobs on Audio284588, whose third row is the remote track on the file server (127.0.0.1:8765,
 * served here by the test). Bound services are real; the services the app starts run as Android would start them.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
	/**
	 * The remote track of the row at ROW; every cache record read here is keyed by it.
	 */
	private static final String URI = "http://127.0.0.1:8765/song_a.wav";
	/**
	 * Zero-based, so the third row; each context menu item of that row carries this as its id.
	 */
	private static final int ROW = 2;
	private static final byte[] SONG = new byte[50000];

	static {
		// The byte cast wraps, so the pattern repeats every 256 bytes: SONG[255] is -1 and
		// SONG[256] is 0, letting a byte comparison catch a shifted or dropped chunk.
		for (int i = 0; i < SONG.length; i++) SONG[i] = (byte) i;
	}

	private HttpServer server;
	/**
	 * Read by server threads, hence volatile; any value but 200 is sent with no body.
	 */
	private volatile int httpStatus = 200;
	/**
	 * A count of 0 lets await() return at once; a test sets 1 to hold the download after its first
	 * 20000 bytes.
	 */
	private volatile CountDownLatch midway = new CountDownLatch(0);
	/**
	 * Kept across calls so every FileDownloader intent reaches the same instance, as a running
	 * Android service would.
	 */
	private ServiceController<FileDownloader> downloader;
	/**
	 * The PLAY intent the app started, held for the test to deliver.
	 */
	private Intent playIntent;
	private ActivityController<Audio284588> screen;
	/**
	 * The last connection made by bound; tearDown unbinds it.
	 */
	private ServiceConnection connection;

	@Before
	public void setUp() throws Exception {
		// as at a process start: earlier tests' screens and services may still listen on the old instance
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		// Drops any cache map left by an earlier test, so record() reads nothing until this test's
		// screen registers one.
		AudioCacheService.registerCache("audio_cache.dat", null);
		// another run may still hold the port for a while
		for (int tries = 0; server == null; tries++) {
			try {
				server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
			} catch (BindException e) {
				if (tries == 600) throw e;
				Thread.sleep(100);
			}
		}
		// A thread per exchange, so a handler held on midway does not stall other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			try (OutputStream out = exchange.getResponseBody()) {
				if (httpStatus != 200) {
					exchange.sendResponseHeaders(httpStatus, -1);
					return;
				}
				exchange.getResponseHeaders().set("Content-Type", "audio/wav");
				// The full length is promised, but only 20000 bytes are flushed before the wait,
				// so the client sees a download in progress.
				exchange.sendResponseHeaders(200, SONG.length);
				out.write(SONG, 0, 20000);
				out.flush();
				midway.await();
				out.write(SONG, 20000, SONG.length - 20000);
			} catch (IOException | InterruptedException e) {
				// the client went away
			}
		});
		server.start();
	}

	/** Services left running would still hear the app-wide LocalBroadcastManager in the next test. */
	@After
	public void tearDown() {
		// Released first, so a handler still waiting can finish its exchange before the server
		// stops.
		midway.countDown();
		if (screen != null) screen.pause().stop().destroy();
		if (connection != null) app().unbindService(connection);
		ShadowLooper.idleMainLooper();
		if (downloader != null) downloader.destroy();
		if (server != null) server.stop(0);
	}

	@Test
	public void downloadIsKeptAcrossRestartsAndSetBackWhenItsFileIsGone() throws Exception {
		start();
		choose(12);
		// Group 12 starts the download; the record must reach DOWNLOADED, hold the exact bytes and
		// be pinned.
		waitFor("downloaded", () -> record().state == CacheItem.CacheState.DOWNLOADED);
		File file = new File(record().filePath);
		assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
		assertTrue(record().pinned);
		// Once the file is downloaded, group 19 is offered and group 12 is not.
		assertTrue(offered(19));
		assertFalse(offered(12));

		restart();
		// The loader runs asynchronously after restart, so pinned is the sign that the saved
		// record is back.
		waitFor("record loaded from audio_cache.dat", () -> record().pinned);
		assertEquals(CacheItem.CacheState.DOWNLOADED, record().state);
		assertEquals(file.getPath(), record().filePath);

		assertTrue(file.delete());
		restart();
		// Waiting for the record to exist first keeps !pinned from being met by the empty record
		// returned before the load.
		waitFor("record loaded", () -> AudioCacheService.getCache("audio_cache.dat").isCacheable(URI));
		waitFor("record set back", () -> !record().pinned);
		assertFalse(offered(19));
		assertTrue(offered(12));
	}

	@Test
	public void downloadAndPlayPlaysTheCachedFile() throws Exception {
		start();
		choose(11);
		waitFor("downloaded", () -> record().state == CacheItem.CacheState.DOWNLOADED && playIntent != null);
		// The play intent names the row's index, 2.
		assertEquals(ROW, playIntent.getIntExtra("com.quaririo.masteranburungkacer.extra.TRACK_INDEX", -1));

		// The shadow player needs media info for the cached path before it can prepare it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(record().filePath), new ShadowMediaPlayer.MediaInfo(3000, 0));
		AudioService audioService = bound(AudioService.class);
		// Delivered by hand to the bound instance, because runServices only stores the play
		// intent.
		audioService.onStartCommand(playIntent, 0, 1);
		waitFor("playing", () -> audioService.isPlaying());
		assertFalse("plays the cached file, not the stream", audioService.isStreaming());
	}

	@Test
	public void downloadOfAFileAlreadyCachedLeavesTheServiceOutOfTheForeground() throws Exception {
		start();
		choose(12);
		waitFor("downloaded", () -> record().state == CacheItem.CacheState.DOWNLOADED);
		AudioCacheService cache = bound(AudioCacheService.class);
		// After a finished download the service is out of the foreground.
		assertTrue(shadowOf(cache).isForegroundStopped());
		// A URI that is already cached returns true but starts nothing, so the service stays out
		// of the foreground.
		assertTrue(cache.downloadUri(URI));
		assertTrue("nothing to download", shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void recordsMadeBeforeAScreenChoosesTheCacheFileGoIntoIt() throws Exception {
		// Binding auto-creates the service; progress set before any screen chose the cache file
		// must still appear in audio_cache.dat.
		bound(AudioCacheService.class).setProgress(URI, 42000);
		start();
		waitFor("record carried into audio_cache.dat", () -> record().progress == 42000);
	}

	@Test
	public void cancelDownloadStopsItAndLeavesNoFile() throws Exception {
		// Holds the server after 20000 bytes, so the download is still running when group 13 is
		// chosen.
		midway = new CountDownLatch(1);
		start();
		choose(12);
		waitFor("downloading", () -> record().state == CacheItem.CacheState.DOWNLOADING);
		String path = record().filePath;
		assertTrue(offered(13));
		choose(13);
		// Delivers the cancel to the same downloader before the server is released.
		runServices();
		midway.countDown();
		waitFor("cancelled", () -> record().state == CacheItem.CacheState.CANCELLED);
		assertFalse(new File(path).exists());
		// Neither the target file nor its .part file may remain.
		assertFalse(new File(path + ".part").exists());
	}

	@Test
	public void deleteDownloadRemovesTheFileAndItsRecord() throws Exception {
		start();
		choose(12);
		waitFor("downloaded", () -> record().state == CacheItem.CacheState.DOWNLOADED);
		File file = new File(record().filePath);
		choose(19);
		waitFor("deleted", () -> !file.exists() && record().state == CacheItem.CacheState.READY);
		assertFalse(record().pinned);
		assertTrue(offered(12));
	}

	@Test
	public void resetPositionSetsTheStoredPositionToZero() throws Exception {
		start();
		AudioCacheService.getCache("audio_cache.dat").setProgress(URI, 42000);
		// No wait follows, so the reset is expected to take effect within the menu call.
		choose(18);
		assertEquals(0, record().progress);
	}

	@Test
	public void failedDownloadReportsItsErrorAndLeavesNoFile() throws Exception {
		httpStatus = 404;
		start();
		choose(12);
		waitFor("error", () -> record().state == CacheItem.CacheState.ERROR);
		waitFor("error shown", () -> ShadowToast.getTextOfLatestToast() != null);
		// The toast text carries the HTTP status.
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("404"));
		File[] files = new File(app().getFilesDir(), "audio_cache").listFiles();
		// A missing directory counts as empty.
		assertEquals(0, files == null ? 0 : files.length);
	}

	/** The running service, bound as the app binds it. */
	private <T extends Service> T bound(Class<T> type) throws InterruptedException {
		// An array, so the listener's callback can store the instance in it.
		Object[] service = new Object[1];
		connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				service[0] = ((ServiceBinder<?>) binder).serviceRef.get();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		};
		app().bindService(new Intent(app(), type), connection, Context.BIND_AUTO_CREATE);
		// Polls until the connection hands over the instance.
		waitFor("bound", () -> service[0] != null);
		return type.cast(service[0]);
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private static CacheItem record() {
		AudioCacheMap map = AudioCacheService.getCache("audio_cache.dat");
		// An empty item when no map is registered, so waits can poll before the screen binds the
		// cache.
		return map != null ? map.getItem(URI) : CacheItem.empty();
	}

	private void start() throws InterruptedException {
		screen = Robolectric.buildActivity(Audio284588.class).setup();
		// The row's view holder and the registered map both arrive asynchronously, so each is
		// awaited.
		waitFor("playlist shown", () -> row() != null);
		waitFor("cache bound", () -> AudioCacheService.getCache("audio_cache.dat") != null);
	}

	/** The screen stops, the process ends (its in-memory cache goes) and the screen starts again. */
	private void restart() throws InterruptedException {
		screen.pause().stop().destroy();
		// Services started by destroying the screen run first, then those started by work posted
		// to the main looper.
		runServices();
		ShadowLooper.idleMainLooper();
		runServices();
		// Forgetting the map stands for the process ending here: the next start must load the
		// record from disk.
		AudioCacheService.registerCache("audio_cache.dat", null);
		start();
	}

	private RecyclerView.ViewHolder row() {
		RecyclerView list = screen.get().findViewById(R.id.recycler);
		// Null until the list has bound that row.
		return list.findViewHolderForAdapterPosition(ROW);
	}

	/** The row's context menu, as a long press builds it. */
	private ContextMenu menu() {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen.get());
		// Filled by the row's own context menu code, as on a long press.
		row().itemView.createContextMenu(menu);
		return menu;
	}

	private boolean offered(int group) {
		return find(menu(), group) != null;
	}

	private static MenuItem find(ContextMenu menu, int group) {
		for (int i = 0; i < menu.size(); i++) {
			// Returns the first item in the group, or null when the menu lacks it.
			if (menu.getItem(i).getGroupId() == group) return menu.getItem(i);
		}
		return null;
	}

	private void choose(int group) {
		MenuItem item = find(menu(), group);
		assertNotNull("menu offers group " + group, item);
		// The item id must be the row, which tells the screen which track the choice is for.
		assertEquals(ROW, item.getItemId());
		screen.get().onContextItemSelected(item);
	}

	/** Runs the services that the app started, as Android would; the downloader keeps one instance. */
	@SuppressWarnings("unchecked")
	private void runServices() {
		for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
			// Intents without a component get an empty name and can match only by action.
			String name = intent.getComponent() != null ? intent.getComponent().getClassName() : "";
			if (name.equals(FileDownloader.class.getName())) {
				// Created once, then given each intent through withIntent and startCommand.
				if (downloader == null) downloader = Robolectric.buildService(FileDownloader.class, intent).create();
				downloader.withIntent(intent).startCommand(0, 1);
			} else if ("com.quaririo.masteranburungkacer.audio.action.PLAY".equals(intent.getAction())) {
				playIntent = intent;
			} else if (name.equals(AudioCacheLoader.class.getName()) || name.equals(AudioCacheSaver.class.getName())
					|| name.equals(AudioCacheUpdater.class.getName())) {
				try {
					// Loader, saver and updater get a fresh instance per intent; other started
					// services are dropped.
					Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create().startCommand(0, 1);
				} catch (ClassNotFoundException e) {
					throw new AssertionError(e);
				}
			}
		}
	}

	private void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// runServices is handed to Waits.until along with the condition, so services the app
		// starts while waiting can run.
		Waits.until(what, this::runServices, condition);
	}
}
