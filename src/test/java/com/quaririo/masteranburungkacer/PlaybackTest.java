/*
 * Drives the two audio screens and a bound AudioService under Robolectric, checking play, pause,
 * stop, seeking, next and previous, end-of-track handling, repeat and shuffle modes, sharing, and
 * play requests that wait for a playlist. bind() must run before anything that starts
 * AudioService, because settle() hands every started AudioService intent straight to the bound
 * instance held in `service`. settle() is the pump every action ends with: it idles the main
 * looper and delivers queued service starts by hand. Intents for the playlist manager are parked
 * in managerIntent, so a test can run them itself with runManager(). Each screen opened through
 * open() is recorded so closeScreens() can destroy it before the service is unbound.
 */
package com.quaririo.masteranburungkacer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * The player controls of the audio screens, driving the real AudioService. Bound services are real; the intents the
 * screens start reach AudioService as Android would deliver them. Every track lasts 2:05 on this "device".
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	/**
	 * Track length in milliseconds that every media source reports: 125000 ms is 125 s, shown as
	 * "2:05" in the total-time field.
	 */
	private static final int DURATION = 125000;

	/**
	 * Every controller open() creates, kept so closeScreens() can take each through pause, stop
	 * and destroy.
	 */
	private final List<ActivityController<?>> screens = new ArrayList<>();
	/**
	 * Takes the running AudioService instance out of its ServiceBinder's serviceRef, so tests can
	 * call the service and inspect it directly.
	 */
	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			service = (AudioService) ((ServiceBinder<?>) binder).serviceRef.get();
		}

		// Nothing is cleared on disconnect, so `service` keeps the last instance.
		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};
	/**
	 * Stays null until bind() connects; closeScreens() unbinds only when it is set.
	 */
	private AudioService service;
	/**
	 * Last intent that settle() saw started for Audio284588_PlaylistManager; it is captured
	 * instead of run, so a test decides when the manager works.
	 */
	private Intent managerIntent;

	@Before
	public void registerMedia() {
		// Every data source reports a length of DURATION and a preparation delay of 0, so prepare
		// finishes at once and each track ends after exactly 125000 ms of clock.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
	}

	/** Screens and bindings end, so no receiver or service outlives the test. */
	@After
	public void closeScreens() {
		// Screens are destroyed before unbinding, and the final idle runs the callbacks that both
		// steps post.
		for (ActivityController<?> screen : screens) screen.pause().stop().destroy();
		if (service != null) app().unbindService(connection);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void aTapPlaysPausePutsTheTimeBlinkingPlayResumesAndStopEnds() {
		Audio284588 screen = start(null);
		tapRow(screen, 0);
		assertPlaying(screen, "Low Tone", 0);
		assertEquals("2:05", text(screen, R.id.time_total));
		// Advancing 3500 ms of clock gives whole seconds of 3, so the label reads "0:03". Seek bar
		// progress is in milliseconds, and dividing by 1000 gives 3 whether it holds 3000 or 3500.
		ShadowLooper.idleMainLooper(3500, TimeUnit.MILLISECONDS);
		assertEquals("0:03", text(screen, R.id.time_current));
		assertEquals(3, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() / 1000);

		click(screen, R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		Set<Integer> seen = new HashSet<>();
		// Samples the current-time label four times at 500 ms steps. While paused, the label must
		// show two different visibilities across those 2 s.
		for (int i = 0; i < 4; i++) {
			ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
			seen.add(screen.findViewById(R.id.time_current).getVisibility());
		}
		assertEquals("the time blinks", 2, seen.size());

		click(screen, R.id.play);
		assertPlaying(screen, "Low Tone", 0);
		// The position survives the pause: 3500 ms played still reads 3 whole seconds after
		// resuming.
		assertEquals("resumes where it paused", 3, service.getCurrentPosition() / 1000);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

		click(screen, R.id.stop);
		assertTrue(service.isStopped());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals("0:00", text(screen, R.id.time_current));
	}

	@Test
	public void theOtherScreensStopButtonStopsToo() {
		// Playback starts from Audio284588; Audio284603 is opened afterwards and talks to the same
		// bound service, so its stop button ends that track.
		tapRow(start(null), 0);
		Audio284603 other = open(Audio284603.class, null);
		click(other, R.id.stop);
		assertTrue(service.isStopped());
	}

	@Test
	public void nextAndPreviousMoveThroughTheList() {
		Audio284588 screen = start(null);
		Playlist list = service.getPlaylist();
		// With the service's playlist detached, the screen's buttons only move the screen's own
		// list index (0 to 1 and back), and nothing starts playing.
		service.setPlaylist(null);
		click(screen, R.id.next);
		assertEquals("without the service only the list moves", 1, list.getCurrentIndex());
		assertTrue(service.isStopped());
		click(screen, R.id.prev);
		assertEquals(0, list.getCurrentIndex());

		// Once a track plays, next and previous change the playing track and its index together.
		tapRow(screen, 0);
		click(screen, R.id.next);
		assertPlaying(screen, "High Tone", 1);
		click(screen, R.id.prev);
		assertPlaying(screen, "Low Tone", 0);
	}

	@Test
	public void theEndOfATrackMovesOnAsTheRepeatModeSays() {
		Audio284588 screen = start(null);
		tapRow(screen, 1);
		playToTheEnd();
		assertPlaying(screen, "Song A", 2);

		click(screen, R.id.indicator_repeat);
		playToTheEnd();
		assertPlaying(screen, "Song A", 2);

		click(screen, R.id.indicator_repeat);
		tapRow(screen, 3);
		playToTheEnd();
		assertPlaying(screen, "Low Tone", 0);

		click(screen, R.id.indicator_repeat);
		tapRow(screen, 3);
		playToTheEnd();
		assertTrue("stops after the last track", service.isStopped());
	}

	@Test
	public void draggingTheSeekBarSeeks() {
		Audio284588 screen = start(null);
		tapRow(screen, 0);
		SeekBar bar = screen.findViewById(R.id.seekbar);
		// Calls the listener as a user drag would report it (fromUser true); 60000 ms is shown as
		// "1:00".
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 60000, true);
		settle();
		assertEquals(60000, service.getCurrentPosition());
		assertEquals("1:00", text(screen, R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatCycleWithToastsAndRecolouredIconsAndAreSharedByTheScreens() {
		Audio284588 screen = start(null);
		ImageView repeat = screen.findViewById(R.id.indicator_repeat);
		// Colour filter of the repeat icon while repeat is off, used later as the dimmed reference
		// for both icons.
		Object dimmed = repeat.getColorFilter();
		click(screen, R.id.indicator_repeat);
		assertModeChange(R.string.repeating_current_song, "REPEAT_MODE", "ONE_TRACK");
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		assertNotEquals(dimmed, repeat.getColorFilter());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		click(screen, R.id.indicator_repeat);
		assertModeChange(R.string.repeating_all_songs, "REPEAT_MODE", "ALL_TRACKS");
		click(screen, R.id.indicator_repeat);
		assertModeChange(R.string.repeat_is_off, "REPEAT_MODE", "OFF");
		assertEquals(dimmed, repeat.getColorFilter());

		ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
		click(screen, R.id.indicator_shuffle);
		assertModeChange(R.string.audio_shuffle_is_on, "PLAYLIST_MODE", "SHUFFLE");
		assertNotEquals(dimmed, shuffle.getColorFilter());
		click(screen, R.id.indicator_shuffle);
		assertModeChange(R.string.audio_shuffle_is_off, "PLAYLIST_MODE", "SEQUENTIAL");

		// These menu items set a mode directly rather than cycling it. The stored preference and
		// the service both follow, and a screen opened later draws the same repeat-one icon,
		// because the mode is shared.
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
		assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		Audio284603 other = open(Audio284603.class, null);
		ImageView otherRepeat = other.findViewById(R.id.indicator_repeat);
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(otherRepeat.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void shareSendsTheListeningToTextAndGoToCurrentTrackShowsItsToast() {
		Audio284588 screen = start(null);
		tapRow(screen, 0);
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals("Listening to Low Tone", sentText(screen));

		// Builds the row's context menu as a long press would. The entry in group 4 shares that
		// row's track, and for a web track its address is appended to the title.
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(screen, 2).itemView.createContextMenu(menu);
		MenuItem share = null;
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == 4) share = menu.getItem(i);
		}
		assertNotNull(share);
		screen.onContextItemSelected(share);
		assertEquals("Listening to Song A http://127.0.0.1:8765/song_a.wav", sentText(screen));

		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		// With track 0 playing, the test still expects the no_current_track toast from this menu
		// item.
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theAutoPlayTrackExtraPlaysThatTrack() {
		// An AutoPlayTrack extra of 1 makes the screen start row 1, "High Tone", as soon as it
		// opens.
		Audio284588 screen = start(new Intent(app(), Audio284588.class).putExtra("AutoPlayTrack", 1));
		assertPlaying(screen, "High Tone", 1);
	}

	/** With no screen open, a play request for a playlist loads it through the playlist's manager first. */
	@Test
	public void withNoScreenAPlayRequestWaitsForTheManagerToLoadItsPlaylist() throws Exception {
		// Builds Audio284588's playlist from its resource arrays and has the manager SAVE it as a
		// JSON file. With no screen open, the file is the only source that a later load can read.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio284588.class.getName(), null);
		expander.path = "Audio284588/playlist_771127_633959_284588";
		Audio284588_PlaylistManager.setLastPlaylist(expander.addTracks(app(), R.array.Audio284588_track_files,
				R.array.Audio284588_track_titles, R.array.Audio284588_track_descriptions,
				R.array.Audio284588_track_types).build());
		runManager(new Intent("com.quaririo.masteranburungkacer.Audio284588.PlaylistManager.action.SAVE", null, app(),
				Audio284588_PlaylistManager.class).putExtra(
				"com.quaririo.masteranburungkacer.PlaylistManager.extra.FILENAME", "Audio284588_playlist.json"));
		bind();
		// The play request names track 1, the playlist id, the manager prefix, and a pending
		// intent wrapping the manager's load intent for the saved file.
		Intent play = new Intent(service.getPlayAction(), null, app(), AudioService.class)
				.putExtra("com.quaririo.masteranburungkacer.extra.TRACK_INDEX", 1)
				.putExtra("com.quaririo.masteranburungkacer.extra.PLAYLIST_ID", Audio284588.class.getName())
				.putExtra("com.quaririo.masteranburungkacer.extra.PLAYLIST_MANAGER_PREFIX",
						Audio284588_PlaylistManager.getPrefix())
				.putExtra("com.quaririo.masteranburungkacer.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app(), 7,
						Audio284588_PlaylistManager.createLoadIntent(app(), "Audio284588_playlist.json"),
						PendingIntent.FLAG_IMMUTABLE));
		// Cleared so that only an intent the service starts from here on can satisfy the "load
		// requested" check.
		managerIntent = null;
		// Delivered directly with start id 2. The following settle() delivers whatever the service
		// started, and should capture the manager's load intent.
		service.onStartCommand(play, 0, 2);
		settle();
		assertNotNull("load requested", managerIntent);
		runManager(managerIntent);
		waitForPlaying();
		assertEquals("High Tone", service.getNowPlayingText());
		assertEquals(1, service.getPlaylist().getCurrentIndex());
	}

	/** A play request that waits for its playlist plays once the playlist's manager has expanded it. */
	@Test
	public void aPlayRequestWaitingForItsPlaylistPlaysWhenTheManagerExpandsIt() throws Exception {
		bind();
		// The request for track 2 arrives before any playlist exists. The EXPAND run that follows
		// builds the list from the resource arrays, and the waiting request then plays "Song A".
		service.onStartCommand(new Intent(service.getPlayAction(), null, app(), AudioService.class)
				.putExtra("com.quaririo.masteranburungkacer.extra.TRACK_INDEX", 2)
				.putExtra("com.quaririo.masteranburungkacer.extra.PLAYLIST_ID", Audio284588.class.getName()), 0, 2);
		Audio284588_PlaylistManager.setLastPlaylist(
				new Playlist.PlaylistExpander(Audio284588.class.getName(), null).build());
		runManager(new Intent("com.quaririo.masteranburungkacer.Audio284588.PlaylistManager.action.EXPAND", null, app(),
				Audio284588_PlaylistManager.class)
				.putExtra("com.quaririo.masteranburungkacer.PlaylistManager.extra.FILES_RES_ID", R.array.Audio284588_track_files)
				.putExtra("com.quaririo.masteranburungkacer.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio284588_track_titles)
				.putExtra("com.quaririo.masteranburungkacer.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						R.array.Audio284588_track_descriptions)
				.putExtra("com.quaririo.masteranburungkacer.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						R.array.Audio284588_track_types));
		waitForPlaying();
		assertEquals("Song A", service.getNowPlayingText());
	}

	private Audio284588 start(Intent intent) {
		// Binding comes first, because the screen starts AudioService on creation, and settle()
		// needs `service` to deliver that start.
		bind();
		return open(Audio284588.class, intent);
	}

	private <T extends Activity> T open(Class<T> type, Intent intent) {
		// setup() takes the activity through create, start, post-create, resume and visible before
		// its intents are delivered.
		ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
		screens.add(screen);
		settle();
		return screen.get();
	}

	private void bind() {
		app().bindService(new Intent(app(), AudioService.class), connection, Context.BIND_AUTO_CREATE);
		settle();
		assertNotNull("AudioService bound", service);
	}

	/** Delivers what the app sent AudioService, as Android would, and runs the main thread. */
	private void settle() {
		// Three rounds let short chains finish: a delivered intent may post messages or start
		// further services, which the next round picks up. getNextStartedService() removes each
		// intent from the queue, and intents for other components are dropped.
		for (int i = 0; i < 3; i++) {
			ShadowLooper.idleMainLooper();
			for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
				String name = intent.getComponent().getClassName();
				// Each delivered start uses start id 1.
				if (name.equals(AudioService.class.getName())) service.onStartCommand(intent, 0, 1);
				else if (name.equals(Audio284588_PlaylistManager.class.getName())) managerIntent = intent;
			}
			ShadowLooper.idleMainLooper();
		}
	}

	private void runManager(Intent intent) throws InterruptedException {
		// Runs the manager on the given intent. The sleep gives the manager's own thread time to
		// work before settle() delivers what it sent.
		Robolectric.buildService(Audio284588_PlaylistManager.class, intent).create().startCommand(0, 1);
		Thread.sleep(300);
		settle();
	}

	/** The manager works on a thread of its own; the service plays once its playlist arrives. */
	private void waitForPlaying() throws InterruptedException {
		// Repeats settle() until the service reports it is playing.
		Waits.until("playing", this::settle, service::isPlaying);
	}

	private void playToTheEnd() {
		// Advances the clock by one full track so the player completes, then settle() delivers the
		// requests that the completion triggered.
		ShadowLooper.idleMainLooper(DURATION, TimeUnit.MILLISECONDS);
		settle();
	}

	private void tapRow(Activity screen, int position) {
		row(screen, position).itemView.performClick();
		settle();
	}

	private static RecyclerView.ViewHolder row(Activity screen, int position) {
		RecyclerView list = screen.findViewById(R.id.recycler);
		// The row is bound only once it is scrolled in and laid out, and 50 ms of idling runs that
		// layout. Otherwise findViewHolderForAdapterPosition() returns null.
		list.scrollToPosition(position);
		ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		return list.findViewHolderForAdapterPosition(position);
	}

	private void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
		settle();
	}

	private void assertPlaying(Activity screen, String title, int index) {
		// The failure message is the title the screen shows, so a state mismatch also reports what
		// the screen shows.
		assertEquals(text(screen, R.id.track_title), AudioService.PlaybackState.Playing, service.getState());
		assertEquals(index, service.getPlaylist().getCurrentIndex());
		assertEquals(title, text(screen, R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
	}

	private void assertModeChange(int toast, String key, String value) {
		assertEquals(app().getString(toast), ShadowToast.getTextOfLatestToast());
		assertEquals(value, prefs().getString(key, null));
	}

	private static String sentText(Activity screen) {
		// Takes the next started activity off the queue, so consecutive shares are read in order.
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		return sent.getStringExtra(Intent.EXTRA_TEXT);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static android.content.SharedPreferences prefs() {
		// Preferences file where the screens store the repeat and shuffle modes; both screens read
		// it.
		return app().getSharedPreferences("com.quaririo.masteranburungkacer.AudioActivity", Context.MODE_PRIVATE);
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}
}
