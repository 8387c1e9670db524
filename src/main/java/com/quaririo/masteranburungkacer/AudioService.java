/*
 * Owns one MediaPlayer at a time and a playback state mirrored into the current Playlist. Start
 * commands drive it. Every track change goes through startTrack, which frees the old player, picks
 * the data source and prepares it asynchronously; onPrepared, onCompletion and onError then move
 * the state on. Each state change is broadcast and rebuilds the foreground notification. The
 * service binds AudioCacheService to find cached files and to store progress. A static instance
 * lets playlist managers hand over a playlist that an earlier play request was waiting for.
 */
package com.quaririo.masteranburungkacer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a Playlist with MediaPlayer. The audio screens bind it with the START action
 * and send it the actions of getPlayAction() and its siblings as started-service intents; it
 * answers with local broadcasts (STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED,
 * TRACK_CHANGED, ERROR). Times are in milliseconds, -1 when unknown.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	/**
	 * Stopped also covers an idle service with no player. Preparing lasts from prepareAsync until
	 * onPrepared or onError.
	 */
	public enum PlaybackState
	{
		Stopped, Preparing, Playing, Paused
	}

	private static final String ACTION_PREFIX = "com.quaririo.masteranburungkacer.audio.action.";
	private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
	private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
	private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
	private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
	private static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
	static final String EXTRA_PREFIX = "com.quaririo.masteranburungkacer.extra.";
	static final String BROADCAST_PREFIX = "com.quaririo.masteranburungkacer.broadcast.";
	private static final String NOTIFICATION_CHANNEL = "audio_player";

	/**
	 * The running service, for the playlist managers' static calls. Null while none runs.
	 */
	private static volatile AudioService instance;

	/**
	 * Where the next prepared track starts, in milliseconds. It is used once and then reset to 0.
	 */
	public int resumePosition;

	/**
	 * Bound to the main looper, so playlists offered from worker threads are handled on the thread
	 * that runs the start commands.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocalBroadcastManager broadcastManager;
	private MediaPlayer player;
	private PlaybackState state = PlaybackState.Stopped;
	private Playlist playlist;
	private AudioItem currentTrack;
	/**
	 * Set by startTrack when the track plays from an existing cached file; isStreaming reads it.
	 */
	private boolean playingCachedFile;
	private String nowPlayingText = "";
	/**
	 * Taken from the bind or PLAY intent and echoed in every STATE_CHANGED broadcast; nothing else
	 * here reads it.
	 */
	private int playerType;

	/**
	 * A play request for a playlist this service does not hold waits here until its manager has
	 * loaded it. setAutoPlay(false) drops the request.
	 */
	private boolean autoPlay;
	/**
	 * Offered playlists are matched on pendingPlaylistId. pendingTrackIndex is the index to play
	 * then, where -1 means the playlist's current track.
	 */
	private String pendingPlaylistId;
	private int pendingTrackIndex = -1;
	/**
	 * At most one receiver is registered at a time. Each new request replaces it, and onDestroy
	 * removes it.
	 */
	private BroadcastReceiver managerReceiver;

	/**
	 * Null until the binding to AudioCacheService completes and after it disconnects; startTrack
	 * and releasePlayer then skip the cache.
	 */
	private PlaybackController cache;
	private final ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder service)
		{
			// The bound service is taken out of ServiceBinder's reference and used as a
			// PlaybackController.
			cache = (PlaybackController) ((ServiceBinder) service).serviceRef.get();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name)
		{
			cache = null;
		}
	};

	/**
	 * Called on a playlist manager's worker thread when it has read a playlist file.
	 */
	public static void onPlaylistLoaded(final Playlist loaded)
	{
		offerPlaylist(loaded);
	}

	/**
	 * Called on a playlist manager's worker thread when it has expanded a playlist.
	 */
	public static void onPlaylistExpanded(final Playlist expanded)
	{
		offerPlaylist(expanded);
	}

	private static void offerPlaylist(final Playlist offered)
	{
		// instance is read once, so an onDestroy in between cannot null it after the check.
		final AudioService service = instance;
		if (service == null || offered == null) return;
		// Posted so that playPending, and the play it may start, run on the main thread like every
		// other state change, without locks.
		service.handler.post(new Runnable()
		{
			@Override
			public final void run()
			{
				service.playPending(offered);
			}
		});
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		instance = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Until this binding completes, cache is null and tracks play from the assets or their
		// uri.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public IBinder onBind(final Intent intent)
	{
		// The previous player type is kept when the extra is absent.
		playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// A null intent or an unknown action leaves the service as it is.
		final String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action))
		{
			playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
			final int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
			final String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
			// A playlist id other than the held one means that playlist must be loaded first. With
			// no id, or the same id, the held playlist plays.
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
			{
				requestPlaylist(intent, playlistId, index);
			}
			else
			{
				play(index);
			}
		}
		else if (ACTION_PAUSE.equals(action))
		{
			pause();
		}
		else if (ACTION_STOP.equals(action))
		{
			stop();
		}
		else if (ACTION_NEXT.equals(action))
		{
			// startTrack runs only when the playlist reports that it moved.
			if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) startTrack(playlist.getCurrentIndex());
		}
		else if (ACTION_PREVIOUS.equals(action))
		{
			if (playlist != null && playlist.previous()) startTrack(playlist.getCurrentIndex());
		}
		// The system does not recreate this service with a null intent after killing it.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		// instance is cleared first, so playlists offered during teardown are dropped.
		instance = null;
		// releasePlayer stores progress through the cache, so it must run before unbindService.
		releasePlayer();
		if (managerReceiver != null) broadcastManager.unregisterReceiver(managerReceiver);
		managerReceiver = null;
		unbindService(cacheConnection);
		stopForeground(true);
		super.onDestroy();
	}

	public String getPlayAction()
	{
		return ACTION_PLAY;
	}

	public String getPauseAction()
	{
		return ACTION_PAUSE;
	}

	public String getStopAction()
	{
		return ACTION_STOP;
	}

	public String getNextAction()
	{
		return ACTION_NEXT;
	}

	public String getPreviousAction()
	{
		return ACTION_PREVIOUS;
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	public void setPlaylist(final Playlist playlist)
	{
		this.playlist = playlist;
		// The new playlist takes the service's current state, so a screen reading it sees the real
		// state.
		if (playlist != null) playlist.state = state;
	}

	public void setAutoPlay(final boolean autoPlay)
	{
		this.autoPlay = autoPlay;
		// Turning autoplay off also forgets the awaited playlist, so a late offer of it is
		// ignored.
		if (!autoPlay) pendingPlaylistId = null;
	}

	public PlaybackState getState()
	{
		return state;
	}

	public boolean isPlaying()
	{
		return state == PlaybackState.Playing;
	}

	public boolean isPaused()
	{
		return state == PlaybackState.Paused;
	}

	public boolean isStopped()
	{
		return state == PlaybackState.Stopped;
	}

	/**
	 * True once the track is prepared, while it plays or is paused.
	 */
	public boolean isTrackLoaded()
	{
		return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
	}

	/**
	 * True when the track comes over the network rather than from the assets or the cache.
	 */
	public boolean isStreaming()
	{
		return currentTrack != null && !currentTrack.isAsset() && !playingCachedFile;
	}

	public AudioItem getCurrentTrack()
	{
		return currentTrack;
	}

	public String getNowPlayingText()
	{
		return nowPlayingText;
	}

	public int getDuration()
	{
		// Returns -1 while preparing or stopped, so getDuration is never asked of an unprepared
		// player.
		return isTrackLoaded() ? player.getDuration() : -1;
	}

	public int getCurrentPosition()
	{
		return isTrackLoaded() ? player.getCurrentPosition() : -1;
	}

	public void seekTo(final int position)
	{
		// Ignored unless a track is loaded. The broadcast carries the requested position, not
		// where the player actually landed.
		if (!isTrackLoaded()) return;
		player.seekTo(position);
		final Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
		intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
		broadcast(intent);
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(final Playlist.RepeatMode mode)
	{
		if (playlist != null) playlist.repeatMode = mode;
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/**
	 * A paused track of the requested index resumes, and one that is already playing or
	 * preparing goes on. Any other index starts from the beginning; -1 means the current one.
	 */
	private void play(int index)
	{
		if (playlist == null || playlist.size() == 0)
		{
			broadcastError(getString(R.string.error_no_playlist));
			return;
		}
		// Example: with current index 3, play(-1) acts as play(3); with current index -1, it acts
		// as play(0).
		if (index == -1) index = Math.max(0, playlist.getCurrentIndex());
		// The index alone is not enough: currentTrack must be the same track too, so a different
		// playlist at the same index restarts.
		if (index == playlist.getCurrentIndex() && AudioItem.areSame(playlist.getItem(index), currentTrack))
		{
			if (state == PlaybackState.Paused)
			{
				player.start();
				setState(PlaybackState.Playing);
				return;
			}
			// The same track while Playing or Preparing is left running; a Stopped one falls
			// through and starts over.
			if (state != PlaybackState.Stopped) return;
		}
		startTrack(index);
	}

	/**
	 * Loads the track at index from its cached file, the assets (under the playlist's folder) or
	 * its uri, and prepares it. onPrepared starts it.
	 */
	private void startTrack(final int index)
	{
		if (playlist == null || !playlist.isValidIndex(index))
		{
			stop();
			return;
		}
		// The old player is released before currentTrack changes, so its progress is stored under
		// the old track's uri.
		releasePlayer();
		playlist.setCurrentIndex(index);
		currentTrack = playlist.getItem(index);
		setNowPlayingText(currentTrack.title != null && currentTrack.title.length() > 0 ?
				currentTrack.title : currentTrack.uri);
		broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try
		{
			// The cached path is also checked on disk, so a record whose file is gone falls back
			// to the assets or the uri.
			final String cachedPath = cache != null ? cache.getCachedPath(currentTrack.uri) : null;
			playingCachedFile = cachedPath != null && cachedPath.length() > 0 && new File(cachedPath).exists();
			if (playingCachedFile)
			{
				player.setDataSource(cachedPath);
			}
			else if (currentTrack.isAsset())
			{
				String assetName = currentTrack.uri;
				// Example: folder music and uri a.mp3 open music/a.mp3; an empty folder opens
				// a.mp3.
				if (playlist.folder != null && playlist.folder.length() > 0) assetName = playlist.folder + "/" + assetName;
				final AssetFileDescriptor descriptor = getAssets().openFd(assetName);
				player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				// setDataSource has taken what it needs by the time it returns, so the descriptor
				// is closed here.
				descriptor.close();
			}
			else
			{
				player.setDataSource(currentTrack.uri);
			}
			player.prepareAsync();
			// Preparing is set only after prepareAsync accepted the source. A throw anywhere above
			// ends in Stopped with an ERROR broadcast.
			setState(PlaybackState.Preparing);
		}
		catch (final IOException | RuntimeException e)
		{
			releasePlayer();
			setState(PlaybackState.Stopped);
			broadcastError(e.toString());
		}
	}

	private void pause()
	{
		// Only a playing track pauses; a pause while preparing is dropped.
		if (state != PlaybackState.Playing) return;
		player.pause();
		setState(PlaybackState.Paused);
	}

	private void stop()
	{
		// Stopping also cancels any waiting play request and forgets the resume position.
		autoPlay = false;
		resumePosition = 0;
		releasePlayer();
		setState(PlaybackState.Stopped);
		// This ends the started service; while screens are still bound, it keeps running until
		// they unbind.
		stopSelf();
	}

	private void releasePlayer()
	{
		if (player == null) return;
		// Progress is not stored while preparing, when the player has no meaningful position, or
		// when no cache is bound.
		if (cache != null && currentTrack != null && state != PlaybackState.Preparing)
		{
			cache.setProgress(currentTrack.uri, player.getCurrentPosition());
		}
		player.release();
		player = null;
	}

	@Override
	public void onPrepared(final MediaPlayer mediaPlayer)
	{
		// Callbacks from a player that has since been replaced are ignored by comparing it with
		// the current one.
		if (mediaPlayer != player) return;
		// Example: resumePosition 30000 seeks to 30 s before starting; the reset makes every later
		// track start at 0.
		if (resumePosition > 0) player.seekTo(resumePosition);
		resumePosition = 0;
		player.start();
		setState(PlaybackState.Playing);
	}

	/**
	 * ONE_TRACK plays the track again. Otherwise the playlist moves on in its play order; after
	 * the last track ALL_TRACKS starts over and OFF stops.
	 */
	@Override
	public void onCompletion(final MediaPlayer mediaPlayer)
	{
		if (mediaPlayer != player || playlist == null) return;
		// ONE_TRACK is checked first, so next is never called and the index stays; startTrack then
		// reloads the same track.
		if (getRepeatMode() == Playlist.RepeatMode.ONE_TRACK || playlist.next(Playlist.AdvanceReason.TRACK_ENDED))
		{
			startTrack(playlist.getCurrentIndex());
		}
		else
		{
			stop();
		}
	}

	@Override
	public boolean onError(final MediaPlayer mediaPlayer, final int what, final int extra)
	{
		// Returning true marks the error as handled, so MediaPlayer does not call onCompletion
		// afterwards. The player is released directly rather than through releasePlayer, so no
		// progress is stored for the failed track.
		if (mediaPlayer != player) return true;
		player.release();
		player = null;
		setState(PlaybackState.Stopped);
		broadcastError(getString(R.string.error_unable_to_play, what, extra));
		return true;
	}

	/**
	 * Starts the waiting request once its manager offers the playlist with the requested id and
	 * its tracks.
	 */
	private void playPending(final Playlist offered)
	{
		// The offer is ignored unless a request waits for exactly this id and the playlist has
		// tracks; an empty offer keeps the wait open.
		if (!autoPlay || pendingPlaylistId == null || !pendingPlaylistId.equals(offered.id) || offered.size() == 0) return;
		// The wait is cleared before play, so a second offer of the same playlist cannot start it
		// again.
		autoPlay = false;
		pendingPlaylistId = null;
		setPlaylist(offered);
		play(pendingTrackIndex);
	}

	/**
	 * The screen that owns the playlist is gone: the request waits while the playlist's manager
	 * loads it through PLAYLIST_LOAD_INTENT. The manager's NOT_LOADED and ERROR broadcasts, named
	 * with PLAYLIST_MANAGER_PREFIX, end the wait.
	 */
	private void requestPlaylist(final Intent intent, final String playlistId, final int index)
	{
		autoPlay = true;
		pendingPlaylistId = playlistId;
		pendingTrackIndex = index;
		final String title = intent.getStringExtra(EXTRA_PREFIX + "TITLE");
		// The requested title shows as the now-playing text while the playlist loads.
		if (title != null) setNowPlayingText(title);
		final String prefix = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX");
		if (prefix != null)
		{
			// A receiver from an earlier request is replaced, so only the latest request's manager
			// can end the wait.
			if (managerReceiver != null) broadcastManager.unregisterReceiver(managerReceiver);
			final IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(prefix + "broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			managerReceiver = new BroadcastReceiver()
			{
				@Override
				public void onReceive(final Context context, final Intent intent)
				{
					// Ignored once the wait has ended, for example after the playlist started or
					// playback was stopped.
					if (!autoPlay) return;
					setAutoPlay(false);
					broadcastError(getString(R.string.error_no_playlist));
				}
			};
			broadcastManager.registerReceiver(managerReceiver, filter);
		}
		final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
		try
		{
			// Without a load intent, the request waits for a playlist offered by other means.
			if (loadIntent != null) loadIntent.send();
		}
		catch (final PendingIntent.CanceledException e)
		{
			setAutoPlay(false);
			broadcastError(getString(R.string.error_no_playlist));
		}
	}

	private void setState(final PlaybackState newState)
	{
		// Every call broadcasts STATE_CHANGED and rebuilds the notification, even when the state
		// is unchanged.
		state = newState;
		if (playlist != null) playlist.state = newState;
		final Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
		intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
		intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
		broadcast(intent);
		updateNotification();
	}

	private void setNowPlayingText(final String text)
	{
		nowPlayingText = text != null ? text : "";
		final Intent intent = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", nowPlayingText);
		broadcast(intent);
	}

	private void broadcastError(final String message)
	{
		final Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
		intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
		broadcast(intent);
	}

	private void broadcast(final Intent intent)
	{
		// Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must include that
		// category to match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * While a track plays the service runs in the foreground with a notification that opens the
	 * playlist's screen (the playlist id is that screen's class name). Pausing leaves the
	 * notification, stopping removes it.
	 */
	private void updateNotification()
	{
		if (state == PlaybackState.Stopped)
		{
			stopForeground(true);
			return;
		}
		final NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// Creating a channel that already exists changes nothing, so this can run on every
			// update.
			manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
					getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
				.setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(nowPlayingText)
				.setOnlyAlertOnce(true)
				.setShowWhen(false);
		if (playlist != null && playlist.id != null)
		{
			// playlist.id is used as the class name of an activity in this app.
			final Intent open = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
			builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		final Notification notification = builder.build();
		if (state == PlaybackState.Paused)
		{
			// stopForeground(false) drops foreground status but keeps the notification. notify
			// with the same id then swaps in the pause icon.
			stopForeground(false);
			manager.notify(R.id.audio_player_notification, notification);
		}
		else
		{
			// startForeground with the same id updates the notification and returns the service to
			// the foreground after a pause.
			startForeground(R.id.audio_player_notification, notification);
		}
	}
}
