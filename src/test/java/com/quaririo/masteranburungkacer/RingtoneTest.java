/*
 * Runs once for each audio screen, checking that a row's context menu makes its track the
 * ringtone, notification or alarm sound, including the write-settings and storage-permission
 * detours. runServices() drains the started services: playlist managers run at once, so
 * Audio284603's web list loads, while SetRingtoneService starts are held in `started`. assertSet()
 * then runs the held start through runService(), which waits for the service's local broadcast
 * caught by `replies`. It checks the default URI, the MediaStore row, and the bytes written to the
 * stream registered for that URI.
 */
package com.quaririo.masteranburungkacer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * On both audio screens a row's context menu sets its track as ringtone, notification or alarm sound.
 * Audio284588's first row is an asset; Audio284603's first row is a file of the web playlist (127.0.0.1:8765,
 * served here by the test). The services the screens start run as Android would start them.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RingtoneTest {
	/**
	 * Prefix shared by SetRingtoneService's extras and by its reply actions.
	 */
	private static final String EXTRA = "com.quaririo.masteranburungkacer.SetRingtoneService.";
	/**
	 * Context-menu group ids of the three entries, in the order of the types array in the first
	 * test (group minus one is its index).
	 */
	private static final int RINGTONE = 1, NOTIFICATION = 2, ALARM = 3;

	@Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		// Per screen: name, class, file name and title of row 0, and the position of the
		// live-stream row.
		return Arrays.asList(new Object[][]{
				{"Audio284588", Audio284588.class, "tone_low.wav", "Low Tone", 3},
				{"Audio284603", Audio284603.class, "song_a.wav", "Song A", 2}});
	}

	private final Class<? extends Activity> screenClass;
	private final String file;
	private final String title;
	/**
	 * Also the row setUp waits for, so the whole list is present before a test starts.
	 */
	private final int liveRow;
	/**
	 * Streams that receive the MediaStore file content, keyed by content URI.
	 */
	private final Map<Uri, ByteArrayOutputStream> written = new HashMap<>();
	private final List<Intent> started = new ArrayList<>();
	private HttpServer server;
	private Activity screen;
	/**
	 * Last reply broadcast; runService() clears it before each run.
	 */
	private Intent reply;
	private final BroadcastReceiver replies = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			reply = intent;
		}
	};

	public RingtoneTest(String name, Class<? extends Activity> screenClass, String file, String title, int liveRow) {
		this.screenClass = screenClass;
		this.file = file;
		this.title = title;
		this.liveRow = liveRow;
	}

	@Before
	public void setUp() throws Exception {
		if (screenClass == Audio284603.class) {
			// Serves files from stubs/files by request path, for the web playlist and its tracks.
			// Only Audio284603 needs it, since Audio284588's tracks are assets.
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
			server.createContext("/", exchange -> {
				byte[] body = Files.readAllBytes(Paths.get("stubs/files", exchange.getRequestURI().getPath()));
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			});
			server.start();
		}
		// Storage starts mounted and writable; individual tests deny or unmount it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The MediaStore's files are written through these streams.
		for (int id = 1; id <= 3; id++) {
			Uri uri = Uri.parse("content://media/external/audio/media/" + id);
			written.put(uri, new ByteArrayOutputStream());
			shadowOf(app().getContentResolver()).registerOutputStream(uri, written.get(uri));
		}
		IntentFilter filter = new IntentFilter(EXTRA + "RINGTONE_SET");
		filter.addAction(EXTRA + "ERROR");
		// Both reply actions are caught here, and the DEFAULT category lets replies that carry it
		// match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app()).registerReceiver(replies, filter);
		screen = Robolectric.buildActivity(screenClass).setup().get();
		// Waiting runs the playlist managers, so Audio284603's downloaded list arrives, and ends
		// once the live-stream row exists.
		waitFor("playlist shown", () -> row(liveRow) != null);
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(app()).unregisterReceiver(replies);
		if (server != null) server.stop(0);
	}

	@Test
	public void eachEntryMakesTheTrackTheDefaultOfItsType() throws Exception {
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		for (int group = RINGTONE; group <= ALARM; group++) {
			choose(0, group);
			assertSet(types[group - 1]);
		}
	}

	@Test
	public void withoutWriteSettingsTheSystemScreenOpensAndTheChoiceResumesOnReturn() throws Exception {
		// Without write-settings access, the positive answer opens the system screen for this
		// package. On return, the choice goes ahead once access is allowed, even though the result
		// code is RESULT_CANCELED.
		setCanWriteSettings(false);
		choose(0, ALARM);
		confirm(AlertDialog.BUTTON_POSITIVE, R.string.write_settings_permission_request);
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		assertEquals("package:" + app().getPackageName(), settings.intent.getDataString());
		setCanWriteSettings(true);
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
		assertSet(RingtoneManager.TYPE_ALARM);

		// "No", cancel, or a return without the grant drop the choice.
		setCanWriteSettings(false);
		choose(0, RINGTONE);
		confirm(AlertDialog.BUTTON_NEGATIVE, R.string.write_settings_permission_request);
		choose(0, RINGTONE);
		ShadowDialog.getLatestDialog().cancel();
		// Neither "No" nor cancel opens the system screen. The third attempt returns without the
		// grant, and no service starts.
		assertNull(shadowOf(screen).getNextStartedActivityForResult());
		choose(0, RINGTONE);
		confirm(AlertDialog.BUTTON_POSITIVE, R.string.write_settings_permission_request);
		settings = shadowOf(screen).getNextStartedActivityForResult();
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
		assertNothingSet(RingtoneManager.TYPE_RINGTONE);
	}

	@Test
	public void storagePermissionIsRequestedAndItsGrantCarriesTheChoiceOut() throws Exception {
		// With storage denied, the choice waits on the permission request, and a granted result
		// sets the notification sound.
		shadowOf(app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		choose(0, NOTIFICATION);
		grantRequestedStorage();
		assertSet(RingtoneManager.TYPE_NOTIFICATION);

		// After a refusal the reason is shown first; its "OK" asks again.
		shadowOf(app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Once a rationale is due, the reason dialog comes first, and its positive button sends
		// the request again.
		shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(
				Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		choose(0, ALARM);
		confirm(AlertDialog.BUTTON_POSITIVE, R.string.file_save_permission_request);
		grantRequestedStorage();
		assertSet(RingtoneManager.TYPE_ALARM);
	}

	@Test
	public void liveStreamOrMissingStorageReportsAndChangesNothing() throws Exception {
		// Both messages name the alarm sound, since ALARM is the type chosen in this test.
		String live = app().getString(R.string.unable_to_set_live_stream, app().getString(R.string.alarm_sound));
		String noStorage = app().getString(R.string.unable_to_set_no_external_storage, app().getString(R.string.alarm_sound));
		// The screen itself refuses the live row and, with storage removed, row 0, so no service
		// start is queued.
		choose(liveRow, ALARM);
		assertEquals(live, ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		choose(0, ALARM);
		assertEquals(noStorage, ShadowToast.getTextOfLatestToast());
		assertNothingSet(RingtoneManager.TYPE_ALARM);

		// The service refuses them as well, should one reach it.
		Intent intent = new Intent(app(), SetRingtoneService.class)
				.putExtra(EXTRA + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM)
				.putExtra(EXTRA + "AUDIO_ITEM", new AudioItem("http://127.0.0.1:8765/song_a.wav", "Song A", "", AudioSource.REMOTE));
		// The service refuses a remote item while storage is removed, and a live item once storage
		// is mounted again, answering with the same messages as the screen.
		assertEquals(noStorage, runService(intent));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		intent.putExtra(EXTRA + "AUDIO_ITEM", new AudioItem("http://127.0.0.1:8766/stream", "Radio", "", AudioSource.LIVE));
		assertEquals(live, runService(intent));
		assertNothingSet(RingtoneManager.TYPE_ALARM);
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private static void setCanWriteSettings(boolean allowed) {
		// The system screen's switch is this app op.
		shadowOf(app().getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), app().getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	/** The row at the position, scrolled into view; null while the list does not have it. */
	private RecyclerView.ViewHolder row(int position) {
		RecyclerView list = screen.findViewById(R.id.recycler);
		// Returns null when the adapter is missing or has too few items, so waitFor keeps polling
		// until the list is loaded.
		if (list.getAdapter() == null || list.getAdapter().getItemCount() <= position) return null;
		list.scrollToPosition(position);
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		return list.findViewHolderForAdapterPosition(position);
	}

	/** Picks the entry of the row's context menu, as a long press builds it. */
	private void choose(int position, int group) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(position).itemView.createContextMenu(menu);
		MenuItem item = null;
		for (int i = 0; i < menu.size(); i++) {
			// If several items share the group, the last one found is used.
			if (menu.getItem(i).getGroupId() == group) item = menu.getItem(i);
		}
		assertNotNull("menu offers group " + group, item);
		screen.onContextItemSelected(item);
		ShadowLooper.idleMainLooper();
	}

	private void confirm(int button, int message) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(app().getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		((AlertDialog) dialog).getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** The system's permission screen answers that storage access was allowed. */
	private void grantRequestedStorage() {
		ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.intent.getAction());
		String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
		assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, names);
		shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_GRANTED}));
	}

	/** Runs the service that the screen started and checks that the track became the default of the type. */
	private void assertSet(int type) throws Exception {
		// Exactly one held SetRingtoneService start is expected. The reply's error text becomes
		// the failure message if the action is not RINGTONE_SET.
		runServices();
		assertEquals("SetRingtoneService started", 1, started.size());
		String error = runService(started.remove(0));
		assertEquals(error, EXTRA + "RINGTONE_SET", reply.getAction());
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app(), type);
		assertNotNull(uri);
		String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
				MediaStore.Audio.AudioColumns.IS_ALARM};
		try (Cursor row = app().getContentResolver().query(uri, null, null, null, null)) {
			assertTrue(row.moveToFirst());
			assertEquals(title, row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
			assertEquals(file, row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)));
			// Each type is stored under its own standard directory: alarms, notifications or
			// ringtones.
			assertEquals(type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
					: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
					: Environment.DIRECTORY_RINGTONES,
					row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)));
			// TYPE_RINGTONE 1, TYPE_NOTIFICATION 2 and TYPE_ALARM 4 have 0, 1 and 2 trailing
			// zeros, which pick IS_RINGTONE, IS_NOTIFICATION and IS_ALARM in turn.
			assertEquals(1, row.getInt(row.getColumnIndexOrThrow(flags[Integer.numberOfTrailingZeros(type)])));
		}
		// The service must have written exactly the track's bytes to the stream registered for the
		// new row's URI.
		assertArrayEquals(trackBytes(), written.get(uri).toByteArray());
	}

	/** No SetRingtoneService was started and the types have no default. */
	private void assertNothingSet(int... types) {
		runServices();
		assertEquals(0, started.size());
		for (int type : types) assertNull(RingtoneManager.getActualDefaultRingtoneUri(app(), type));
	}

	private byte[] trackBytes() throws IOException {
		// Searches the assets tree for Audio284588, or the served stubs for Audio284603, for the
		// first path ending in the row's file name. The stream is closed by the try block.
		try (Stream<Path> files = Files.walk(Paths.get(screenClass == Audio284588.class ? "src/main/assets" : "stubs/files"))) {
			return Files.readAllBytes(files.filter(p -> p.endsWith(file)).findFirst().get());
		}
	}

	/** Runs SetRingtoneService on the intent and returns the ERROR reply's message (null after RINGTONE_SET). */
	private String runService(Intent intent) throws InterruptedException {
		// Cleared so that only this run's broadcast ends the wait.
		reply = null;
		Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
		waitFor("reply", () -> reply != null);
		// The extra is absent on a RINGTONE_SET reply, so null means success.
		return reply.getStringExtra(EXTRA + "ERROR_MESSAGE");
	}

	private void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// Every polling round also drains started services, which is what lets managers and their
		// lists progress meanwhile.
		Waits.until(what, this::runServices, condition);
	}

	/** Runs the playlist managers that the screens started, as Android would, and keeps SetRingtoneService's starts. */
	@SuppressWarnings("unchecked")
	private void runServices() {
		// Each start is removed from the queue. Intents for other components are dropped, and
		// manager classes are loaded by the name in the intent.
		for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
			String name = intent.getComponent().getClassName();
			if (name.equals(SetRingtoneService.class.getName())) {
				started.add(intent);
			} else if (name.endsWith("_PlaylistManager")) {
				try {
					Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create().startCommand(0, 1);
				} catch (ClassNotFoundException e) {
					throw new AssertionError(e);
				}
			}
		}
	}
}
