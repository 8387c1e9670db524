/*
 * Drives a music screen around a bound AudioService. onStart binds the service and registers two
 * local receivers; onStop saves the playlist and undoes both. The playlist comes from a separate
 * manager service, which first tries a saved JSON file and, when told nothing was loaded, is asked
 * to expand resource arrays instead, broadcasting each result back. The controls act through
 * intents to AudioService, and the screen mirrors service state only when isPlaylistActive
 * confirms the service plays this playlist. Shuffle and repeat modes live in shared preferences
 * and are copied onto both this playlist and the service's.
 */
package com.quaririo.masteranburungkacer;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The third audio screen. Its playlist is loaded, expanded and saved by Audio284597_PlaylistManager
 * and played by AudioService; the track info of a row is shown through MetadataResultCallback,
 * OnlineInfoListener, ShowTrackInfoRunnable and TrackInfoErrorRunnable.
 */
@SuppressWarnings("deprecation")
public class Audio284597 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * This is the file the manager loads from and saves to. onStop, loadPlaylist and
	 * expandPlaylist all pass it, so they agree on a single file.
	 */
	private static final String PLAYLIST_FILENAME = "Audio284597_playlist.json";
	/**
	 * Both prefixes come from AudioService, so the extras and broadcast actions built here use the
	 * service's own names.
	 */
	private static final String EXTRA = AudioService.EXTRA_PREFIX, BROADCAST = AudioService.BROADCAST_PREFIX;
	/**
	 * Managed dialog ids, the ones the helpers use: 2 shows the track info, 3 the lookup's progress.
	 */
	static final int GET_TRACK_INFO = 2, GETTING_TRACK_INFO = 3;
	/**
	 * Context-menu groups; the item id is the row position.
	 */
	private static final int MENU_SHARE = 4, MENU_TRACK_INFO = 6;
	/**
	 * Heading, line and text of each track-info section: artist, album, year, shoutcast, description.
	 */
	private static final int[][] TRACK_INFO_VIEWS = {
			{R.id.artist_heading, R.id.artist_line, R.id.artist_text},
			{R.id.album_heading, R.id.album_line, R.id.album_text},
			{R.id.year_heading, R.id.year_line, R.id.year_text},
			{R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text},
			{R.id.description_heading, R.id.description_line, R.id.description_text}};
	/**
	 * The checker is static so its cached answer outlives a recreated screen; "material" is the
	 * only style asked here.
	 */
	private static final AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private LocalBroadcastManager broadcastManager;
	private BroadcastReceiver playlistManagerReceiver, audioServiceReceiver;
	private AudioService audioService;
	/**
	 * Records whether bindService succeeded, so onStop unbinds only a connection that exists.
	 */
	private boolean serviceBound;
	private Playlist playlist;
	private RecyclerView playlistView;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a running spinner while the options menu does not exist yet, so
	 * onCreateOptionsMenu can apply it later.
	 */
	private boolean refreshAnimating;
	private SeekBar seekBar;
	private TextView titleView, currentTimeView;
	private final Handler uiHandler = new Handler();
	/**
	 * Flipped on every blink tick, so successive ticks alternate the current time between shown
	 * and hidden.
	 */
	private boolean blinkVisible;
	/**
	 * Both colours start equal; onToolbarSwatchReady replaces them from the toolbar theme once
	 * creation is done.
	 */
	private int activeIconColor = -536870913, inactiveIconColor = -536870913;

	/** Set by MetadataResultCallback and ShowTrackInfoRunnable; this screen fills its dialog each time it shows. */
	boolean showingTrackInfo;
	/**
	 * Saved to and restored from the instance state as one six-entry array, in this order.
	 */
	String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * The row whose info is being looked up and its lookup; both are null when no lookup runs.
	 */
	AudioItem trackInfoItem;
	AsyncTask<?, ?, ?> trackInfoTask;
	/**
	 * Inflated when the info dialog is first created and null until then, which fillTrackInfoViews
	 * and prepareTrackInfoDialog check.
	 */
	private View trackInfoView;
	/**
	 * A live stream whose uri OnlineInfoListener recorded here (codes -3 and -1) is not asked again.
	 */
	volatile String lastBadHtml;

	/**
	 * An idle service takes this playlist; one that plays the same playlist shares its instance.
	 */
	private final ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// serviceRef.get() can return null, so the service is null-checked before use.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			// A playlist that loaded before the connection was made is offered to the service now.
			if (audioService != null && playlist != null)
				setPlaylist(playlist);
			showNowPlaying();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Cleared so isPlaylistActive and the controls stop addressing a service that is gone.
			audioService = null;
		}
	};

	/**
	 * Blinks the current time while paused.
	 */
	private final BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
			blinkVisible = !blinkVisible;
		}
	});

	/**
	 * Moves the seek bar once a second while this playlist plays.
	 */
	private final Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Stops rescheduling itself once the service stops playing this playlist;
			// updatePlaybackUi posts it again when playback resumes.
			if (isPlaylistActive() && audioService.isPlaying())
			{
				showPosition(audioService.getCurrentPosition());
				uiHandler.postDelayed(this, 1000);
			}
		}
	};

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio284597_activity_title);

		ViewStub controlsStub = findViewById(R.id.music_controls);
		// The controls are inflated before their ids are looked up. View.NO_ID leaves the inflated
		// view with the id from its own layout rather than the stub's.
		controlsStub.setLayoutResource(R.layout.music_controls);
		controlsStub.setInflatedId(View.NO_ID);
		controlsStub.inflate();
		for (int id : new int[] {R.id.play, R.id.pause, R.id.stop, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat})
			findViewById(id).setOnClickListener(this);
		titleView = findViewById(R.id.track_title);
		currentTimeView = findViewById(R.id.time_current);
		seekBar = findViewById(R.id.seekbar);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
			{
				// Only drags by the user seek, and only while the service plays this playlist.
				// Progress set by showPosition also reaches this callback, with fromUser false.
				if (fromUser && isPlaylistActive())
				{
					audioService.seekTo(progress);
					showPosition(progress);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar bar) {}

			@Override
			public void onStopTrackingTouch(SeekBar bar) {}
		});

		playlistView = findViewById(R.id.recycler);
		playlistView.setLayoutManager(new LinearLayoutManager(this));

		if (savedInstanceState != null)
		{
			// A lookup that was running is remembered, so the restored progress dialog can restart
			// it in onPrepareDialog.
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// When a state was saved the array always exists, because onSaveInstanceState writes
			// all six entries, null ones included.
			String[] info = savedInstanceState.getStringArray("TrackInfo");
			trackInfoTitle = info[0];
			trackInfoArtist = info[1];
			trackInfoAlbum = info[2];
			trackInfoYear = info[3];
			trackInfoShoutcast = info[4];
			trackInfoDescription = info[5];
		}

		// A load or expansion still running for an earlier instance reports to this one's receiver.
		if (!Audio284597_PlaylistManager.isLoadingOrExpanding(this))
			loadPlaylist();
		else if (Audio284597_PlaylistManager.isExpanding(this))
			startRefreshSpinner();

		// Makes the hardware volume keys change music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Binding with BIND_AUTO_CREATE creates the service if needed. Player type 0 is also sent
		// with every command from sendToService.
		Intent intent = new Intent("com.quaririo.masteranburungkacer.audio.action.START", null, this, AudioService.class);
		intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
		serviceBound = bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);

		IntentFilter filter = new IntentFilter(Audio284597_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		filter.addAction(Audio284597_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		filter.addAction(Audio284597_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		filter.addAction(Audio284597_PlaylistManager.BROADCAST_ERROR);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		playlistManagerReceiver = new PlaylistManagerReceiver();
		// The receivers live only between onStart and onStop, so a broadcast sent while the screen
		// is stopped is not seen.
		broadcastManager.registerReceiver(playlistManagerReceiver, filter);

		filter = new IntentFilter(BROADCAST + "STATE_CHANGED");
		filter.addAction(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
		filter.addAction(BROADCAST + "POSITION_CHANGED");
		filter.addAction(BROADCAST + "TRACK_CHANGED");
		filter.addAction(BROADCAST + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		audioServiceReceiver = new AudioServiceReceiver();
		broadcastManager.registerReceiver(audioServiceReceiver, filter);

		// Catches up on whatever the service did while the screen was stopped, since its
		// broadcasts were missed then.
		showNowPlaying();
	}

	/**
	 * The playlist is saved on the way out, unless the manager is saving or expanding (which saves).
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		if (playlist != null && !Audio284597_PlaylistManager.isSavingOrExpanding(this))
		{
			// The playlist is handed over through the manager's static slot; the intent carries
			// only the file name.
			Audio284597_PlaylistManager.setCurrentPlaylist(playlist);
			Intent intent = new Intent(Audio284597_PlaylistManager.ACTION_SAVE, null, this, Audio284597_PlaylistManager.class);
			intent.putExtra(Audio284597_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
			startService(intent);
		}
		if (serviceBound)
			unbindService(audioServiceConnection);
		serviceBound = false;
		// The reference is dropped here because unbinding does not call onServiceDisconnected.
		audioService = null;
		broadcastManager.unregisterReceiver(playlistManagerReceiver);
		broadcastManager.unregisterReceiver(audioServiceReceiver);
		// Both timers touch views and the service, so they stop with the screen. The
		// updatePlaybackUi call reached from onStart restarts them.
		uiHandler.removeCallbacks(progressUpdater);
		blinkTimer.stop();
	}

	@Override
	protected void onDestroy()
	{
		// Cancelling with interruption stops a lookup whose result no longer has a screen to show
		// it on.
		if (trackInfoTask != null)
			trackInfoTask.cancel(true);
		resetTrackInfo();
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The item is Parcelable, so a running lookup's target survives recreation. The task
		// itself does not survive and is started again.
		outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putStringArray("TrackInfo", new String[] {trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription});
	}

	/**
	 * Reads the saved playlist; with none, or one older than a day, the manager answers NOT_LOADED.
	 */
	private void loadPlaylist()
	{
		// The manager service does the work and answers with one of the broadcasts
		// PlaylistManagerReceiver listens for.
		Intent intent = new Intent(Audio284597_PlaylistManager.ACTION_LOAD, null, this, Audio284597_PlaylistManager.class);
		intent.putExtra(Audio284597_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
		startService(intent);
	}

	/**
	 * The manager expands a template playlist, named after this screen, with the resource arrays
	 * and saves the result.
	 */
	private void expandPlaylist()
	{
		// The template is placed in the manager's static slot before the intent goes out, since
		// the manager expands that instance.
		Audio284597_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(this).build());
		Intent intent = new Intent(Audio284597_PlaylistManager.ACTION_EXPAND, null, this, Audio284597_PlaylistManager.class);
		intent.putExtra(Audio284597_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio284597_track_files);
		intent.putExtra(Audio284597_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio284597_track_titles);
		intent.putExtra(Audio284597_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio284597_track_descriptions);
		intent.putExtra(Audio284597_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio284597_track_types);
		intent.putExtra(Audio284597_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
		intent.putExtra(Audio284597_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
		startService(intent);
		// The spinner runs until PlaylistManagerReceiver sees EXPANDED or ERROR.
		startRefreshSpinner();
	}

	/**
	 * Shows a loaded or expanded playlist with the saved modes. When the service plays the same
	 * playlist, the new instance takes over its current track and state.
	 */
	private void setPlaylist(Playlist newPlaylist)
	{
		playlist = newPlaylist;
		// The modes are taken from preferences rather than from the loaded playlist, so every
		// screen sharing those preferences agrees.
		playlist.shuffleMode = getShuffleMode();
		playlist.repeatMode = getRepeatMode();
		if (audioService != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			// There are three cases. If the service plays an equal playlist under another
			// instance, this instance takes over at the service's current track. If the service
			// has nothing, it gets this playlist. If it plays something else, that is left alone.
			// Example: the service is on uri U; indexOfUri(U) finds it here at, say, 5, and 5
			// becomes this playlist's current index.
			if (servicePlaylist != null && servicePlaylist != playlist && playlist.isSamePlaylist(servicePlaylist))
			{
				AudioItem current = audioService.getCurrentTrack();
				// The index is -1 when nothing plays or the uri is absent; isValidIndex then
				// rejects it and the loaded current index stays.
				int index = current != null ? playlist.indexOfUri(current.uri) : -1;
				if (playlist.isValidIndex(index))
					playlist.setCurrentIndex(index);
				audioService.setPlaylist(playlist);
			}
			else if (servicePlaylist == null || servicePlaylist.size() == 0)
				audioService.setPlaylist(playlist);
		}
		// The adapter is created once; each later playlist is handed to that same adapter.
		if (playlistView.getAdapter() == null)
			playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio284597));
		else
			((PlaylistAdapter) playlistView.getAdapter()).setPlaylist(playlist);
		updateIndicators();
	}

	private boolean isPlaylistActive()
	{
		// isSamePlaylist can be true for a different instance of the same playlist, which
		// setPlaylist depends on.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	@Override
	public final void onItemClick(int position)
	{
		playTrack(position);
	}

	private void playTrack(int index)
	{
		if (playlist == null || !playlist.isValidIndex(index))
			return;
		playlist.setCurrentIndex(index);
		// The current index moves even without a service, so the chosen row is current when the
		// service connects.
		if (audioService == null)
			return;
		audioService.setPlaylist(playlist);
		// A chosen track starts at position 0 instead of any remembered resume point.
		audioService.resumePosition = 0;
		audioService.setAutoPlay(false);
		// The service supplies its own play action name; the index tells it which track to start.
		sendToService(audioService.getPlayAction(), index);
	}

	private void sendToService(String action, int trackIndex)
	{
		Intent intent = new Intent(action, null, this, AudioService.class);
		// Commands that pick no track pass -1.
		intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
		intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
		startService(intent);
	}

	/**
	 * Without the service playing this playlist, previous and next only move its current track.
	 */
	@Override
	public void onClick(View v)
	{
		// Shuffle and repeat work without the service, and play needs only a playlist, while
		// pause, stop, previous and next are ignored with no service. Play starts the current
		// track, or the first one when the index is -1: max(0, -1) = 0.
		int id = v.getId();
		// Read before any branch, because the shuffle button keeps this mode and the repeat button
		// cycles on from it.
		Playlist.RepeatMode repeatMode = getRepeatMode();
		if (id == R.id.indicator_shuffle)
		{
			// Anything other than SHUFFLE counts as off. Example: a stored SEQUENTIAL gives on =
			// true, so SHUFFLE is saved and the playlists are reshuffled.
			boolean on = getShuffleMode() != Playlist.ShuffleMode.SHUFFLE;
			setModes(on ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL, repeatMode, on ? R.string.audio_shuffle_is_on : R.string.audio_shuffle_is_off);
		}
		// Repeat goes round OFF, ONE_TRACK, ALL_TRACKS.
		else if (id == R.id.indicator_repeat && repeatMode == Playlist.RepeatMode.OFF)
			setModes(getShuffleMode(), Playlist.RepeatMode.ONE_TRACK, R.string.repeating_current_song);
		else if (id == R.id.indicator_repeat && repeatMode == Playlist.RepeatMode.ONE_TRACK)
			setModes(getShuffleMode(), Playlist.RepeatMode.ALL_TRACKS, R.string.repeating_all_songs);
		else if (id == R.id.indicator_repeat)
			setModes(getShuffleMode(), Playlist.RepeatMode.OFF, R.string.repeat_is_off);
		else if (id == R.id.play)
			playTrack(playlist != null ? Math.max(0, playlist.getCurrentIndex()) : -1);
		else if (audioService == null)
			return;
		else if (id == R.id.pause)
			sendToService(audioService.getPauseAction(), -1);
		else if (id == R.id.stop)
			sendToService(audioService.getStopAction(), -1);
		else if (isPlaylistActive())
			sendToService(id == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction(), -1);
		else if (playlist != null)
		{
			if (id == R.id.prev)
				playlist.previous();
			else
				playlist.next(Playlist.AdvanceReason.MANUAL);
			// The list is rebound so that rows depending on the current index follow the move.
			playlistView.getAdapter().notifyDataSetChanged();
		}
	}

	/**
	 * The title is what the service plays of this playlist, or no track.
	 */
	private void showNowPlaying()
	{
		setTrackTitle(isPlaylistActive() ? audioService.getNowPlayingText() : null);
		updatePlaybackUi();
	}

	/**
	 * Controls, seek bar and times follow the service while it plays this playlist.
	 */
	private void updatePlaybackUi()
	{
		boolean loaded = isPlaylistActive() && audioService.isTrackLoaded();
		// Preparing counts as playing, so the pause button already shows while a track is being
		// prepared.
		boolean playing = isPlaylistActive() && (audioService.isPlaying() || audioService.getState() == AudioService.PlaybackState.Preparing);
		findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
		findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
		seekBar.setEnabled(loaded);
		// With nothing loaded, the bar is disabled at maximum 0 and both times read zero.
		seekBar.setMax(loaded ? Math.max(0, audioService.getDuration()) : 0);
		((TextView) findViewById(R.id.time_total)).setText(TimeFormatter.format(loaded ? audioService.getDuration() : 0));
		showPosition(loaded ? audioService.getCurrentPosition() : 0);
		// A loaded but paused track blinks its current time. In every other case the time is made
		// visible again, since blinking may have left it hidden.
		if (loaded && audioService.isPaused())
			blinkTimer.start();
		else
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
		// Any pending update is removed first, so repeated calls never leave two updaters running.
		uiHandler.removeCallbacks(progressUpdater);
		if (loaded && audioService.isPlaying())
			uiHandler.postDelayed(progressUpdater, 1000);
		if (playlistView.getAdapter() != null)
			playlistView.getAdapter().notifyDataSetChanged();
	}

	private void showPosition(int millis)
	{
		// Negative positions are clamped only for the bar; the text still formats the raw value.
		seekBar.setProgress(Math.max(0, millis));
		currentTimeView.setText(TimeFormatter.format(millis));
	}

	/**
	 * An empty or null text shows the no-track text.
	 */
	private void setTrackTitle(String text)
	{
		titleView.setText(TextUtils.isEmpty(text) ? getString(R.string.no_track) : text);
	}

	/**
	 * The modes are kept in the preferences file the other audio screens use too.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.quaririo.masteranburungkacer.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// With no stored entry the default name is used. A stored name that is not a ShuffleMode
		// constant makes valueOf throw IllegalArgumentException.
		return Playlist.ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}

	/**
	 * Saves the modes and applies them to this playlist and to the one the service plays; turning
	 * shuffle on shuffles them. A message id of 0 shows no toast.
	 */
	private void setModes(Playlist.ShuffleMode shuffleMode, Playlist.RepeatMode repeatMode, int messageId)
	{
		// This is decided before saving, because afterwards getShuffleMode would already return
		// the new mode; only a change from off to on reshuffles. Example: choosing SHUFFLE while
		// SHUFFLE is stored gives false, so the order is kept.
		boolean reshuffle = shuffleMode == Playlist.ShuffleMode.SHUFFLE && getShuffleMode() != shuffleMode;
		// commit writes synchronously, and the updateIndicators call below reads the new values
		// back through getShuffleMode and getRepeatMode.
		getPrefs().edit().putString("PLAYLIST_MODE", shuffleMode.name()).putString("REPEAT_MODE", repeatMode.name()).commit();
		// The service's playlist is included only when it is a different instance, so a shared
		// instance is not updated, and reshuffled, twice.
		for (Playlist list : new Playlist[] {playlist, audioService != null && audioService.getPlaylist() != playlist ? audioService.getPlaylist() : null})
		{
			if (list == null)
				continue;
			list.shuffleMode = shuffleMode;
			list.repeatMode = repeatMode;
			if (reshuffle)
				list.shuffle();
		}
		updateIndicators();
		if (messageId != 0)
			Toast.makeText(this, messageId, Toast.LENGTH_SHORT).show();
	}

	private void updateIndicators()
	{
		ImageView shuffle = findViewById(R.id.indicator_shuffle);
		// SRC_IN recolours only the icon's opaque pixels, so one drawable can show as active or
		// inactive.
		shuffle.setColorFilter(getShuffleMode() == Playlist.ShuffleMode.SHUFFLE ? activeIconColor : inactiveIconColor, PorterDuff.Mode.SRC_IN);
		Playlist.RepeatMode repeatMode = getRepeatMode();
		ImageView repeat = findViewById(R.id.indicator_repeat);
		// Repeat-one has its own icon; OFF and ALL_TRACKS share an icon and differ only in colour.
		repeat.setImageResource(repeatMode == Playlist.RepeatMode.ONE_TRACK ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp);
		repeat.setColorFilter(repeatMode == Playlist.RepeatMode.OFF ? inactiveIconColor : activeIconColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * -1 leaves the controls' background alone and takes the icon colour from the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int iconColor)
	{
		if (swatchColor != -1)
			findViewById(R.id.music_controls).setBackgroundColor(swatchColor);
		// A theme id of 0 counts as no toolbar theme, and then the inactive colour ends up equal
		// to the active one.
		int theme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
		Context themed = theme != 0 ? ThemeAttrs.createThemedContext(this, theme) : null;
		if (iconColor == -1 && themed != null)
			iconColor = ThemeAttrs.getIconColor(themed);
		if (iconColor != -1)
			activeIconColor = iconColor;
		inactiveIconColor = themed != null ? ThemeAttrs.getInactiveColor(themed, activeIconColor) : activeIconColor;
		for (int id : new int[] {R.id.play, R.id.pause, R.id.stop, R.id.prev, R.id.next})
			((ImageView) findViewById(id)).setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		for (int id : new int[] {R.id.track_title, R.id.time_current, R.id.time_total})
			((TextView) findViewById(id)).setTextColor(activeIconColor);
		// Called last so the shuffle and repeat indicators pick up the new colours.
		updateIndicators();
	}

	private void startRefreshSpinner()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.audio_refresh_progress);
		refreshAnimating = true;
	}

	private void stopRefreshSpinner()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		refreshAnimating = false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// A new menu brings a new item, so a spinner that is still running is applied to it again.
		refreshMenuItem = menu.findItem(R.id.refresh);
		if (refreshAnimating)
			startRefreshSpinner();
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The checks are refreshed every time the menu opens, because the on-screen buttons can
		// change the modes too.
		menu.findItem(getShuffleMode() == Playlist.ShuffleMode.SHUFFLE ? R.id.shuffle_mode_on : R.id.shuffle_mode_off).setChecked(true);
		Playlist.RepeatMode repeatMode = getRepeatMode();
		menu.findItem(repeatMode == Playlist.RepeatMode.ONE_TRACK ? R.id.repeat_mode_single
				: repeatMode == Playlist.RepeatMode.ALL_TRACKS ? R.id.repeat_mode_all : R.id.repeat_mode_off).setChecked(true);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.refresh:
				expandPlaylist();
				return true;
			case R.id.stop:
				if (audioService != null)
					sendToService(audioService.getStopAction(), -1);
				return true;
			case R.id.goto_current_track:
				if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex()))
					playlistView.scrollToPosition(playlist.getCurrentIndex());
				else
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				return true;
			case R.id.shuffle_mode_on:
			case R.id.shuffle_mode_off:
				// Menu choices pass 0, so unlike the on-screen buttons they show no toast.
				setModes(item.getItemId() == R.id.shuffle_mode_on ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL, getRepeatMode(), 0);
				return true;
			case R.id.repeat_mode_off:
			case R.id.repeat_mode_single:
			case R.id.repeat_mode_all:
				setModes(getShuffleMode(), item.getItemId() == R.id.repeat_mode_single ? Playlist.RepeatMode.ONE_TRACK
						: item.getItemId() == R.id.repeat_mode_all ? Playlist.RepeatMode.ALL_TRACKS : Playlist.RepeatMode.OFF, 0);
				return true;
			case R.id.share:
				// Shares, in order of preference, the track the service plays from this playlist,
				// then this playlist's current track, and otherwise the app itself (null).
				share(isPlaylistActive() && audioService.getCurrentTrack() != null ? audioService.getCurrentTrack()
						: playlist != null && playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getItem(playlist.getCurrentIndex()) : null);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Shares "listening to" the track, with its address when it has one worth sharing, or the app.
	 */
	private void share(AudioItem item)
	{
		// Example: an untitled track shares only its uri; a titled track with a shareable uri
		// shares "title uri"; any other titled track shares just its title.
		String what = item == null ? LabelProvider.getLabel(this, LabelProvider.getLabelId(this))
				: TextUtils.isEmpty(item.title) ? item.uri
				: item.hasShareableUri() ? item.title + " " + item.uri : item.title;
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, what));
		startActivity(intent);
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist == null || !playlist.isValidIndex(position))
			return;
		menu.setHeaderTitle(playlist.getItem(position).title);
		// The group tells the two actions apart and the item id carries the row, so
		// onContextItemSelected needs no other state.
		menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();
		// Items from other menus, and rows that no longer exist in the playlist, go to the
		// framework.
		if (playlist == null || !playlist.isValidIndex(position))
			return super.onContextItemSelected(item);
		if (item.getGroupId() == MENU_TRACK_INFO)
		{
			// The progress dialog's onPrepareDialog starts the lookup.
			trackInfoItem = playlist.getItem(position);
			showDialog(GETTING_TRACK_INFO);
		}
		else if (item.getGroupId() == MENU_SHARE)
			share(playlist.getItem(position));
		else
			return super.onContextItemSelected(item);
		return true;
	}

	/**
	 * A live stream is asked for its status unless its uri failed before; a file for its tags. A
	 * failed lookup shows the error toast.
	 */
	private void lookUpTrackInfo(AudioItem item)
	{
		// A live item with no uri, or with a uri that failed before, is handed to
		// ShowTrackInfoRunnable on a later pass of the main loop instead of being looked up. Tasks
		// that do start are kept in trackInfoTask, so cancelling the progress dialog or destroying
		// the screen can stop them.
		if (item.source.isLive() && (item.uri == null || item.uri.equals(lastBadHtml)))
			uiHandler.post(new ShowTrackInfoRunnable(this, item));
		else if (item.source.isLive())
			trackInfoTask = new OnlineInfoTask(new OnlineInfoListener(this, item), new TrackInfoErrorRunnable(this)).execute(item.uri);
		else
			trackInfoTask = new StreamInfoTask(new MetadataResultCallback(this, item), new TrackInfoErrorRunnable(this)).execute(item.uri);
	}

	/**
	 * A lookup has ended: it is no longer running or to be restarted.
	 */
	void resetTrackInfo()
	{
		// This must run whenever a lookup ends; otherwise a restored progress dialog would start
		// the lookup again through trackInfoItem.
		trackInfoTask = null;
		trackInfoItem = null;
	}

	/**
	 * Puts the track-info fields into the dialog's views, once the dialog exists: each section
	 * shows only with text.
	 */
	void fillTrackInfoViews()
	{
		if (trackInfoView == null)
			return;
		((TextView) trackInfoView.findViewById(R.id.title_text)).setText(TextUtils.isEmpty(trackInfoTitle) ? getString(R.string.track_has_no_title) : trackInfoTitle);
		// The index i also indexes TRACK_INFO_VIEWS, so these entries must keep its order: artist,
		// album, year, shoutcast, description.
		String[] sections = {trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription};
		for (int i = 0; i < sections.length; i++)
		{
			((TextView) trackInfoView.findViewById(TRACK_INFO_VIEWS[i][2])).setText(sections[i]);
			// The heading, line and text hide together, so an empty section leaves no gap.
			for (int id : TRACK_INFO_VIEWS[i])
				trackInfoView.findViewById(id).setVisibility(TextUtils.isEmpty(sections[i]) ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * A new result opens at the top of the dialog.
	 */
	void prepareTrackInfoDialog()
	{
		// The managed dialog and its view are reused for every lookup, so the view is scrolled
		// back to the top.
		if (trackInfoView != null)
			trackInfoView.findViewById(R.id.scrollview).scrollTo(0, 0);
	}

	/**
	 * Shows a live stream's status below its title and stream title.
	 */
	void showTrackInfo(AudioItem item, TrackInfo info)
	{
		// removeDialog drops the managed progress dialog entirely, so the next showDialog creates
		// it anew and runs onPrepareDialog again.
		removeDialog(GETTING_TRACK_INFO);
		resetTrackInfo();
		String newline = System.getProperty("line.separator");
		// Example: item title "Radio" with stream title "Song" gives "Radio", a blank line, then
		// "Song"; an empty stream title leaves just "Radio".
		trackInfoTitle = info.getStreamTitle().length() > 0 ? item.title + newline + newline + info.getStreamTitle() : item.title;
		// A status of 0 reads as offline and any other value as online.
		trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
				+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline
				+ getString(R.string.metadata_peak_listeners, info.peakListeners) + newline
				+ getString(R.string.metadata_max_listeners, info.maxListeners) + newline
				+ getString(R.string.metadata_bitrate, info.bitrate);
		// Sections a stream does not have are emptied, so values from an earlier lookup are
		// hidden.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
		fillTrackInfoViews();
		prepareTrackInfoDialog();
		showDialog(GET_TRACK_INFO);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		if (id == GETTING_TRACK_INFO)
		{
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// Backing out of the progress dialog cancels the lookup and forgets the item,
					// so a recreated screen does not restart it.
					if (trackInfoTask != null)
						trackInfoTask.cancel(true);
					resetTrackInfo();
					removeDialog(GETTING_TRACK_INFO);
				}
			});
			return progress;
		}
		if (id == GET_TRACK_INFO)
		{
			// The view is kept in a field so that later results can be written into the same
			// dialog.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, null)
					.create();
		}
		return super.onCreateDialog(id);
	}

	/**
	 * The progress dialog starts the lookup of trackInfoItem, also when it is restored after a
	 * configuration change; with no item left it goes away.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == GET_TRACK_INFO)
			fillTrackInfoViews();
		else if (id == GETTING_TRACK_INFO)
		{
			// With no item left, the removal is posted instead of done here, because the dialog is
			// still in the middle of being shown.
			if (trackInfoItem != null)
				lookUpTrackInfo(trackInfoItem);
			else
				uiHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(GETTING_TRACK_INFO);
					}
				});
		}
	}

	/**
	 * Expands when nothing was saved (or it went stale); a loaded or expanded playlist is shown.
	 */
	private class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// NOT_LOADED leads to expanding the resource playlist, which ends in EXPANDED or
			// ERROR.
			if (Audio284597_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action))
				expandPlaylist();
			else if (Audio284597_PlaylistManager.BROADCAST_ERROR.equals(action))
				stopRefreshSpinner();
			else
			{
				if (Audio284597_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED.equals(action))
					stopRefreshSpinner();
				// The result is read from the manager's static slot; the broadcast itself carries
				// no playlist.
				Playlist loaded = Audio284597_PlaylistManager.getCurrentPlaylist();
				if (loaded != null)
					setPlaylist(loaded);
				// Runs even when no playlist came back, so the title and controls still match the
				// service.
				showNowPlaying();
			}
		}
	}

	/**
	 * Only broadcasts about this playlist are shown.
	 */
	private class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (!isPlaylistActive())
				return;
			String action = intent.getAction();
			// Text and error broadcasts change only the title, and position broadcasts only the
			// time; STATE_CHANGED and TRACK_CHANGED fall to the last branch and redraw the whole
			// playback UI.
			if ((BROADCAST + "NOW_PLAYING_TEXT_CHANGED").equals(action))
				setTrackTitle(intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
			else if ((BROADCAST + "ERROR").equals(action))
				setTrackTitle(intent.getStringExtra(EXTRA + "ERROR_MESSAGE"));
			else if ((BROADCAST + "POSITION_CHANGED").equals(action))
				showPosition(intent.getIntExtra(EXTRA + "SEEK_POSITION", 0));
			else
				updatePlaybackUi();
		}
	}
}
