/*
 * Runs an audio playlist screen: a RecyclerView of tracks with play, pause, stop, previous, next,
 * shuffle and repeat controls, a seek bar, and per-row context menus for playback, downloading,
 * sharing, track info and setting a track as ringtone, notification or alarm sound. The playlist
 * is either built straight from resource arrays in onCreate or, when expandable, requested from
 * Audio284588_PlaylistManager, whose results arrive as local broadcasts and are picked up through
 * its static last-playlist slot. onStart binds AudioService and AudioCacheService and registers
 * four receivers; onStop saves an expandable playlist, unbinds the services and unregisters the
 * receivers. Commands go to the services as Intents through startService, and state comes back
 * through the receivers, which redraw the list and the player bar. Shuffle and repeat modes
 * persist in a shared preferences file and are reapplied to each playlist that is loaded.
 */
package com.quaririo.masteranburungkacer;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener and as the PlaylistAdapter's row-click and context-menu listener,
 * since refreshPlaylistView passes this three times into the adapter; row positions from the
 * adapter flow into playTrack and the context menu handlers.
 */
public class Audio284588 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Ids for the managed dialogs. DIALOG_GETTING_TRACK_INFO is the progress dialog shown while a
	 * lookup runs; onPrepareDialog starts the lookup, and its result opens DIALOG_TRACK_INFO.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Context menu group ids. onCreateItemContextMenu stores the row position as each entry's item
	 * id, so onContextItemSelected reads the action from the group id and the row from the item
	 * id. Groups 11 to 19 are written as literals.
	 */
	private static final int MENU_ID_RINGTONE = 1;
	private static final int MENU_ID_NOTIFICATION_SOUND = 2;
	private static final int MENU_ID_ALARM_SOUND = 3;
	private static final int MENU_ID_SHARE = 4;
	private static final int MENU_ID_TRACK_INFO = 6;

	/**
	 * Request codes 1 to 3 name the chosen sound type both in requestPermissions and in
	 * pendingRequestCode; REQUEST_MODIFY_SETTINGS is the startActivityForResult code for the
	 * system write-settings screen, checked in onActivityResult.
	 */
	private static final int REQUEST_PERMISSION_RINGTONE = 1;
	private static final int REQUEST_PERMISSION_NOTIFICATION = 2;
	private static final int REQUEST_PERMISSION_ALARM = 3;
	private static final int REQUEST_MODIFY_SETTINGS = 50;

	/**
	 * Compared with a live track's uri in isDifferentFromLastBad: an equal uri skips the online
	 * lookup and shows the track's own data instead. It is volatile, so a write on another thread
	 * is seen by the UI thread, and it is kept in the instance state.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the track-info dialog is showing; fillTrackInfoViews fills the view only then,
	 * and the dialog's OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * Text of the track-info dialog sections, set by showTrackInfo and saved in the instance state
	 * so a recreated dialog shows the same text. A null or empty value hides that section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the dialog's text, read from its ScrollView in onSaveInstanceState and set
	 * back to 0 by prepareTrackInfoDialog for a new result.
	 */
	int trackInfoScrollY;
	/**
	 * The track whose info is being looked up. It goes into the saved state, and a non-null value
	 * after recreation counts as a showing dialog in onCreate, so the restored progress dialog's
	 * onPrepareDialog runs the lookup again.
	 */
	AudioItem pendingTrack;
	/**
	 * The running lookup task. Cancelling the progress dialog or destroying the activity cancels
	 * it; resetTrackInfo drops it once a result is shown.
	 */
	InfoLoadTask pendingTask;
	private View trackInfoView;
	/**
	 * Whether the options menu keeps its refresh item; set only for an expandable playlist and
	 * kept across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Set when startRefreshAnimation runs before refreshItem exists; onCreateOptionsMenu then
	 * starts the animation on the new item. It is also saved across recreation.
	 */
	private boolean startProgressPending;
	/**
	 * -1 means the label id has not been resolved. onCreate fills it in only in that case.
	 */
	int labelId = -1;
	/**
	 * Never reassigned in this class, so onCreateOptionsMenu pins the share item to the action bar
	 * with its icon.
	 */
	private boolean shareOnActionBar = true;
	/**
	 * Read from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingConfig;
	/**
	 * autoPlayTrack is the row from the launching Intent's AutoPlayTrack extra, -1 for none. Each
	 * request is consumed once, either in refreshPlaylistView or when the playback service
	 * connects, whichever first finds both a playlist and a service.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;
	/**
	 * The sound type and row chosen while a permission request or the write-settings screen is
	 * pending. Both return to -1 on refusal, on cancel or once the sound is applied;
	 * onActivityResult resumes only when both are set.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	private ImageButton playButton;
	private ImageButton pauseButton;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Result of Playlist.isExpandable over the track types and files arrays. When true the
	 * playlist comes from Audio284588_PlaylistManager instead of being built in onCreate, and
	 * onRestart and onStop reload and save it.
	 */
	private boolean playlistExpandable;
	/**
	 * Last text given to setTrackTitle, kept even without a title view and saved across
	 * recreation; comparisons with the no_track string decide whether a real title is showing.
	 */
	private String statusText;
	/**
	 * These flags gate both the context menu entries and their handlers; a disabled group falls
	 * out of the switch and its selection is still consumed.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;

	/**
	 * Shared by all instances; isParentReachable asks it with this activity and the "material"
	 * key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private Playlist playlist;
	/**
	 * A single Toast reused by showToast, so quick successive mode changes replace the text rather
	 * than queueing separate toasts.
	 */
	private Toast toast = null;
	/**
	 * The refresh menu item while the menu keeps it; null otherwise, in which case
	 * startRefreshAnimation only records startProgressPending.
	 */
	private MenuItem refreshItem;

	/**
	 * Last primary color from onToolbarSwatchReady, painted onto the music controls bar.
	 */
	private int toolbarColor;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	/**
	 * serviceBinding is set as soon as bindService is requested, so onStart does not bind again
	 * while the connection is still pending; onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Toggled by each blinkTimer tick; the current-time label is shown when it was true and hidden
	 * when it was false.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate; -1 stays when no default display was available.
	 */
	private int rotation = -1;

	/**
	 * The current cache sync task; syncCache cancels it before starting a new one, and onStop
	 * cancels it.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Each receiver is created and registered in onStart only when null, and unregistered and
	 * nulled in onStop, so each is registered at most once at a time.
	 */
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * LocalBroadcastManager only delivers broadcasts sent within this app's process.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Icon colors for the controls until applyThemeColors replaces them; inactiveIconColor marks
	 * shuffle and repeat as off.
	 */
	private int activeIconColor = -536870913;
	private int inactiveIconColor = -536870913;

	/**
	 * Taken from the ServiceBinder's serviceRef in the connection callbacks. audioService is set
	 * to null only in onDestroy.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * Only cleared, in the cache service's disconnect callback.
	 */
	private PlaybackController cacheController;

	/**
	 * Used while playback is paused: each tick flips the current-time label between visible and
	 * invisible. stopBlinking stops it and leaves the label visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Row clicks start playback of that row; a negative position such as RecyclerView.NO_POSITION
	 * is ignored.
	 */
	@Override
	public final void onItemClick(final int position)
	{
		if (position < 0) return;
		playTrack(position);
	}

	/**
	 * Builds a row's context menu, each entry carrying the row position as its item id. A row
	 * without an AudioItem gets the generic header and only the sound and share entries, since the
	 * download and playback entries need its uri.
	 */
	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, final int position)
	{
		if (playlist == null) return;
		if (!playlist.isValidIndex(position)) return;
		final AudioItem item = playlist.getItem(position);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(MENU_ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// Ringtone needs telephony: hasPhoneService is false only when the device reports
		// PHONE_TYPE_NONE.
		if (ringtoneEnabled && hasPhoneService())
		{
			menu.add(MENU_ID_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) menu.add(MENU_ID_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
		if (alarmEnabled) menu.add(MENU_ID_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
		if (shareEnabled) menu.add(MENU_ID_SHARE, position, 0, R.string.audio_context_menu_share);
		if (item == null) return;
		// Groups 11 to 19: the download and playback entries that apply to this row.
		final CacheItem cacheItem = cacheService != null ? cacheService.getItem(item.uri) : CacheItem.empty();
		final boolean downloading = cacheItem.state == CacheItem.CacheState.QUEUED ||
				cacheItem.state == CacheItem.CacheState.DOWNLOADING;
		// current holds only when the service holds this same playlist and this row is its current
		// index, so playing and paused are never true for other rows.
		final boolean current = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
				playlist.isCurrentIndex(position);
		final boolean playing = current && audioService.isPlaying();
		final boolean paused = current && audioService.isPaused();
		// Download entries need a downloadable, non-live item with caching on, not already queued
		// or downloading and not pinned; a pinned item offers delete (group 19) instead.
		if (item.isDownloadable() && !item.source.isLive() && CacheSettings.isCachingEnabled() && !downloading &&
				!cacheItem.pinned)
		{
			menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
			menu.add(12, position, 0, R.string.audio_context_menu_download);
		}
		if (downloading) menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
		// Play is offered whenever the row is not playing, including a paused current row; group
		// 15 is not added here but is handled like 14.
		if (!playing) menu.add(14, position, 0, R.string.audio_context_menu_play);
		if (playing) menu.add(16, position, 0, R.string.audio_context_menu_pause);
		if (playing || paused) menu.add(17, position, 0, R.string.audio_context_menu_stop);
		// Reset is offered for the current row or for one whose cache record shows progress above
		// 0, and only with a bound playback service.
		if (audioService != null && (current || cacheItem.progress > 0))
			menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
		if (cacheItem.pinned) menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio284588_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Parent activity class names for the superclass come from the activity_000_classes array
	 * resource.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * A null TelephonyManager counts as having phone service; only an explicit PHONE_TYPE_NONE
	 * means none.
	 */
	private boolean hasPhoneService()
	{
		final TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Runs when the system write-settings screen returns. If the permission is now granted and a
	 * choice is pending, applySoundWithPermission carries on with the storage permission step; if
	 * not, the pending choice is dropped. The superclass sees every result as well.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		if (requestCode == REQUEST_MODIFY_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
				{
					applySoundWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Handles the player bar buttons. Play, pause and stop need a bound playback service and send
	 * it the matching action through startService, addressed to the service's own class.
	 */
	@Override
	public void onClick(final View view)
	{
		if (view == null) return;
		final int id = view.getId();
		if (id == R.id.play)
		{
			if (audioService == null) return;
			// Hands this screen's playlist to the service first, so the track index in the play
			// request refers to it.
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			// Without a playlist, play asks for index 0.
			int index = 0;
			if (playlist != null) index = playlist.getCurrentIndex();
			playIntent.putExtra("com.quaririo.masteranburungkacer.extra.TRACK_INDEX", index);
			playIntent.putExtra("com.quaririo.masteranburungkacer.extra.PLAYER_TYPE", 0);
			startService(playIntent);
		}
		else if (id == R.id.pause)
		{
			if (audioService == null) return;
			final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			startService(pauseIntent);
		}
		else if (id == R.id.stop)
		{
			if (audioService == null) return;
			final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(stopIntent);
		}
		else if (id == R.id.prev)
		{
			// When the service is not playing this playlist, previous and next only move this
			// playlist's selection and redraw the rows, leaving playback alone.
			if (isPlayingThisPlaylist())
			{
				final Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(prevIntent);
			}
			else
			{
				if (playlist == null)
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
				playlist.previous();
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				final Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			}
			else
			{
				if (playlist == null)
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
				playlist.next(Playlist.AdvanceReason.MANUAL);
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Toggles: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL, with a
			// toast naming the new state.
			final Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, announcing each step.
			final Playlist.RepeatMode mode = getRepeatMode();
			switch (mode)
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	/**
	 * The item id is the row position set in onCreateItemContextMenu; -1 means the item did not
	 * come from a row menu and goes to the superclass. Groups that break out of the switch still
	 * return true at the end.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		final int position = item.getItemId();
		if (position == -1) return super.onContextItemSelected(item);
		AudioItem audioItem = null;
		switch (item.getGroupId())
		{
			// Each sound type first needs permission to write system settings; with it,
			// applySoundWithPermission checks the storage permission next, and without it the
			// write-settings prompt runs and onActivityResult resumes the choice.
			case MENU_ID_RINGTONE:
				if (!ringtoneEnabled) break;
				if (canWriteSettings())
				{
					applySoundWithPermission(REQUEST_PERMISSION_RINGTONE, position);
				}
				else
				{
					requestWriteSettingsPermission(REQUEST_PERMISSION_RINGTONE, position);
				}
				return true;
			case MENU_ID_NOTIFICATION_SOUND:
				if (!notificationEnabled) break;
				if (canWriteSettings())
				{
					applySoundWithPermission(REQUEST_PERMISSION_NOTIFICATION, position);
				}
				else
				{
					requestWriteSettingsPermission(REQUEST_PERMISSION_NOTIFICATION, position);
				}
				return true;
			case MENU_ID_ALARM_SOUND:
				if (!alarmEnabled) break;
				if (canWriteSettings())
				{
					applySoundWithPermission(REQUEST_PERMISSION_ALARM, position);
				}
				else
				{
					requestWriteSettingsPermission(REQUEST_PERMISSION_ALARM, position);
				}
				return true;
			case MENU_ID_SHARE:
				if (!shareEnabled) break;
				Intent shareIntent = null;
				if (playlist == null)
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				else
				{
					audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						// describeTrack builds the text; an empty result falls back to the
						// listening_to text with the app label.
						String shareText = describeTrack(audioItem);
						if (shareText.length() == 0)
						{
							shareText = getString(R.string.listening_to,
									LabelProvider.getLabel(this, labelId));
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
					}
					else
					{
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				}
				if (shareIntent != null) startActivity(shareIntent);
				return true;
			case MENU_ID_TRACK_INFO:
				if (playlist == null) break;
				audioItem = playlist.getItem(position);
				if (audioItem != null)
				{
					// The progress dialog's onPrepareDialog reads pendingTrack and starts the
					// lookup.
					pendingTrack = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
				return true;
			case 11:
				if (playlist != null)
				{
					audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive())
					{
						// PendingIntent.getService returns an existing PendingIntent for an equal
						// Intent and the same request code, and extras do not count toward
						// equality, so a fresh IdGenerator id keeps each download's play request
						// with its own track index.
						final int requestCode = IdGenerator.nextId();
						final Playlist currentPlaylist = playlist;
						final String title = audioItem.title;
						final Intent intent = new Intent("com.quaririo.masteranburungkacer.audio.action.PLAY",
								null, this, AudioService.class);
						intent.putExtra("com.quaririo.masteranburungkacer.extra.TRACK_INDEX", position);
						intent.putExtra("com.quaririo.masteranburungkacer.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null)
						{
							intent.putExtra("com.quaririo.masteranburungkacer.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						intent.putExtra("com.quaririo.masteranburungkacer.extra.PLAYLIST_MANAGER_PREFIX",
								Audio284588_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty())
						{
							intent.putExtra("com.quaririo.masteranburungkacer.extra.TITLE", title);
						}
						// The play request also carries a PendingIntent that starts
						// Audio284588_PlaylistManager's load of the saved playlist file.
						final Intent loadIntent = Audio284588_PlaylistManager.createLoadIntent(this,
								"Audio284588_playlist.json");
						intent.putExtra("com.quaririo.masteranburungkacer.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
						final PendingIntent autoPlay = PendingIntent.getService(
								this, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
						// A null PendingIntent is reported and the selection still counts as
						// handled.
						if (autoPlay == null)
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
									.show();
							return true;
						}
						// With a bound cache service the download is queued directly with the play
						// request attached; otherwise the cache service is started with a DOWNLOAD
						// Intent carrying the same uri, the AUTOPLAY flag and the play request.
						if (cacheService != null)
						{
							cacheService.download(audioItem.uri, false, true, autoPlay);
						}
						else
						{
							final Intent downloadIntent = new Intent("com.quaririo.masteranburungkacer.AudioCache.action.DOWNLOAD",
									null, this.getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.quaririo.masteranburungkacer.extra.FROM_URI",
									audioItem.uri);
							downloadIntent.putExtra("com.quaririo.masteranburungkacer.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.quaririo.masteranburungkacer.extra.AUTOPLAY_INTENT", autoPlay);
							startService(downloadIntent);
						}
						return true;
					}
				}
				return true;
			case 12:
				if (playlist != null)
				{
					audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive())
					{
						// Same as group 11 without the play request: AUTOPLAY is false and no
						// PendingIntent is attached.
						if (cacheService != null) cacheService.downloadUri(audioItem.uri);
						else
						{
							final Intent downloadIntent = new Intent("com.quaririo.masteranburungkacer.AudioCache.action.DOWNLOAD",
									null, this.getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.quaririo.masteranburungkacer.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.quaririo.masteranburungkacer.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
						return true;
					}
				}
				return true;
			case 13:
				// Cancelling needs a bound cache service; without one nothing happens, but the
				// selection is consumed.
				if (playlist != null && cacheService != null)
				{
					audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						cacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				return true;
			case 14:
			case 15:
				playTrack(position);
				return true;
			case 16:
				// Pause and stop act only when this row is the service's current track of this
				// playlist; otherwise they break and the selection still returns true. autoPlay is
				// switched off before the request.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position))
				{
					audioService.resumePosition = 0;
					audioService.setAutoPlay(false);
					final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
					return true;
				}
				break;
			case 17:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position))
				{
					audioService.resumePosition = 0;
					audioService.setAutoPlay(false);
					final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
					return true;
				}
				break;
			case 18:
				// On the current track of this playlist the service seeks to 0 and, when bound,
				// the cached progress for the uri goes to 0; on any other row only the cached
				// progress is cleared, which needs the cache service. Rows are redrawn only when
				// something was reset.
				if (audioService != null && playlist != null)
				{
					boolean currentTrack = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.resumePosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null)
						{
							cacheService.setProgress(playlist.getUri(position), 0);
						}
						currentTrack = true;
					}
					else if (cacheService != null)
					{
						cacheService.setProgress(playlist.getUri(position), 0);
						currentTrack = true;
					}
					if (currentTrack)
					{
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			case 19:
				// Deleting goes directly through a bound cache service, or else starts it with a
				// DELETE Intent for the uri.
				if (playlist != null)
				{
					audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						if (cacheService != null)
						{
							cacheService.deleteCached(audioItem.uri);
							return true;
						}
						final Intent deleteIntent = new Intent("com.quaririo.masteranburungkacer.AudioCache.action.DELETE",
								null, this.getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.quaririo.masteranburungkacer.extra.FROM_URI", audioItem.uri);
						startService(deleteIntent);
						return true;
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Builds the screen, restores the saved dialog and player state, and chooses where the
	 * playlist comes from; the services are bound later, in onStart.
	 */
	@Override
	public void onCreate(final Bundle saved)
	{
		super.onCreate(saved);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio284588_activity_title);

		// The music controls live in a ViewStub. With View.NO_ID as the inflated id, the inflated
		// root keeps the id from its own layout; a null result hides the stub.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if (view == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// The fields may already hold the buttons, so they are only looked up when null; every
		// control routes its clicks to onClick.
		if (playButton == null) playButton = findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		ImageButton button = findViewById(R.id.prev);
		if (button != null) button.setOnClickListener(this);
		button = findViewById(R.id.next);
		if (button != null) button.setOnClickListener(this);
		button = findViewById(R.id.stop);
		if (button != null) button.setOnClickListener(this);
		button = findViewById(R.id.indicator_shuffle);
		if (button != null) button.setOnClickListener(this);
		button = findViewById(R.id.indicator_repeat);
		if (button != null) button.setOnClickListener(this);

		// The result is used without a null check, so the layout must contain R.id.recycler.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (labelId == -1) labelId = LabelProvider.getLabelId(this);

		boolean showingInfo = false;

		// Restores the dialog and player state saved by onSaveInstanceState. A saved pendingTrack
		// also sets showingInfo, so the playlist load below gets a max age of 0, the same as for a
		// showing info dialog.
		if (saved != null)
		{
			showingInfo = saved.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingInfo;
			lastBadHtml = saved.getString("LastBad7Html");
			if ((pendingTrack = saved.getParcelable("GettingTrackInfo")) != null) showingInfo = true;
			trackInfoTitle = saved.getString("TrackInfoTitle");
			trackInfoAlbum = saved.getString("TrackInfoAlbum");
			trackInfoArtist = saved.getString("TrackInfoArtist");
			trackInfoYear = saved.getString("TrackInfoYear");
			trackInfoShoutcast = saved.getString("TrackInfoShoutcast");
			trackInfoDescription = saved.getString("TrackInfoDescription");
			trackInfoScrollY = saved.getInt("TrackInfoScrollY", 0);
			statusText = saved.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);
			startProgressPending = saved.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = saved.getBoolean("NeedRefreshAction");
			playlistExpandable = saved.getBoolean("PlaylistIsExpandable");
		}

		final Intent intent = getIntent();
		if (intent != null)
		{
			// A launching Intent may ask for a row to play once the playlist and service are
			// ready.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}

		autoPlayPending = false;

		// When the manager is not already loading or expanding, an expandable playlist is
		// requested from it and a plain one is built here from the resource arrays.
		if (!Audio284588_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio284588_track_types, R.array.Audio284588_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Max age is 86400000 normally and 0 while a track-info dialog is shown or being
				// fetched. The result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
				loadPlaylist(!showingTrackInfo && !showingInfo ? 86400000L : 0L);
			}
			else
			{
				// A plain playlist is built at once from the files, titles, descriptions and types
				// arrays under a fixed path, with the modes from the preferences and the class
				// name as its id, and is then shown.
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio284588/playlist_771127_633959_284588";
				final Playlist.PlaylistExpander filled = expander.addTracks(this, R.array.Audio284588_track_files,
						R.array.Audio284588_track_titles, R.array.Audio284588_track_descriptions,
						R.array.Audio284588_track_types);
				filled.loadMode = Playlist.LoadMode.AUTOMATIC;
				filled.shuffleMode = getShuffleMode();
				filled.repeatMode = getRepeatMode();
				filled.id = this.getClass().getName();
				playlist = filled.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// The manager is still working on an earlier request, so its broadcast will deliver
			// the playlist. Only a fresh start works out the expandable flag here, since a
			// recreated one restored it; an expansion in progress restarts the refresh animation.
			if (saved == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio284588_track_types,
						R.array.Audio284588_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio284588_PlaylistManager.isExpanding(this)) startRefreshAnimation();
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));

		// Records the display rotation; -1 stays when there is no default display.
		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) rotation = display.getRotation();

		// -1 takes the icon colors from the toolbar theme; onToolbarSwatchReady later passes a
		// real color.
		applyThemeColors(-1);
	}

	/**
	 * Creates the two managed dialogs; the Activity keeps each one until removeDialog discards it.
	 */
	@Override
	protected Dialog onCreateDialog(final int id)
	{
		if (id == DIALOG_GETTING_TRACK_INFO)
		{
			final ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			// Cancelling the progress dialog cancels the running lookup and removes the dialog, so
			// a later lookup gets a new one; with no task running the cancel only dismisses it.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(final DialogInterface dialog)
				{
					if (pendingTask != null)
					{
						pendingTask.cancel(true);
						pendingTask = null;
						pendingTrack = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			return dialog;
		}
		else if (id == DIALOG_TRACK_INFO)
		{
			// The inflated view is kept in trackInfoView for fillTrackInfoViews and for reading
			// the scroll offset on save; both buttons clear showingTrackInfo.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(final DialogInterface dialog, final int whichButton)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(final DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Share is pinned to the action bar with its icon; refresh stays only when needRefreshAction
	 * is set, and a refresh animation requested before the menu existed starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareOnActionBar)
		{
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null)
			{
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				menuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressPending) startRefreshAnimation();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any running lookup and clears the pending track and the service reference.
	 */
	@Override
	protected void onDestroy()
	{
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * The shuffle items leave handled false, so after setting the mode they also pass to the
	 * superclass; other unhandled ids go straight there.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			// Always answers with the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// The repeat items act only when a playlist exists.
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			// Stop is consumed even without a bound service.
			case R.id.stop:
				if (audioService != null)
				{
					final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;

			// Saves the scroll position and current track before asking the manager to rebuild the
			// playlist.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				handled = true;
				break;

			// Share text prefers the service's loaded track: the listening_to text for its
			// now-playing title, unless that title is empty or the no_track string, then a space
			// and the track uri when it is shareable. Without a loaded track it describes this
			// playlist's current item; an empty result falls back to the app label.
			case R.id.share:
				String shareText = "";
				if (audioService != null && audioService.isTrackLoaded())
				{
					final String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to, title);
					}
					final AudioItem currentTrack = audioService.getCurrentTrack();
					if (currentTrack != null && currentTrack.hasShareableUri())
					{
						if (shareText.length() > 0) shareText += " ";
						shareText += currentTrack.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					shareText = describeTrack(playlist.getCurrentItem());
				}
				if (shareText.length() == 0)
				{
					shareText = getString(R.string.listening_to,
							LabelProvider.getLabel(this, labelId));
				}
				final Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
				break;
		}

		if (!handled)
		{
			if (super.onOptionsItemSelected(item)) return true;
			return false;
		}

		return true;
	}

	/**
	 * Saves the list position and current track each time the screen leaves the foreground, and
	 * clears retainingConfig.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaybackState();
		retainingConfig = false;
	}

	/**
	 * Called before every showing, including dialogs restored after recreation, so it refills the
	 * info view or restarts the lookup.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) fillTrackInfoViews();
		else if (id == DIALOG_GETTING_TRACK_INFO) lookUpTrackInfo();
	}

	/**
	 * Fills the track-info dialog's view from the fields, while the dialog is to be shown.
	 */
	void fillTrackInfoViews()
	{
		// The view exists only after onCreateDialog has inflated it.
		if (!showingTrackInfo || trackInfoView == null) return;
		TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
		// An empty or null title shows the track_has_no_title text instead.
		if (textView != null) textView.setText(trackInfoTitle == null || trackInfoTitle.length() == 0 ? getString(R.string.track_has_no_title) : trackInfoTitle);

		// Each remaining section has a heading, a divider line and a text view, which are hidden
		// together when its value is null or empty.
		View headingView = trackInfoView.findViewById(R.id.artist_heading);
		View lineView = trackInfoView.findViewById(R.id.artist_line);
		textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
		if (trackInfoArtist == null || trackInfoArtist.length() == 0)
		{
			if (headingView != null) headingView.setVisibility(View.GONE);
			if (lineView != null) lineView.setVisibility(View.GONE);
			if (textView != null) textView.setVisibility(View.GONE);
		}
		else
		{
			if (headingView != null) headingView.setVisibility(View.VISIBLE);
			if (lineView != null) lineView.setVisibility(View.VISIBLE);
			if (textView != null)
			{
				textView.setText(trackInfoArtist);
				textView.setVisibility(View.VISIBLE);
			}
		}

		headingView = trackInfoView.findViewById(R.id.album_heading);
		lineView = trackInfoView.findViewById(R.id.album_line);
		textView = (TextView) trackInfoView.findViewById(R.id.album_text);
		if (trackInfoAlbum == null || trackInfoAlbum.length() == 0)
		{
			if (headingView != null) headingView.setVisibility(View.GONE);
			if (lineView != null) lineView.setVisibility(View.GONE);
			if (textView != null) textView.setVisibility(View.GONE);
		}
		else
		{
			if (headingView != null) headingView.setVisibility(View.VISIBLE);
			if (lineView != null) lineView.setVisibility(View.VISIBLE);
			if (textView != null)
			{
				textView.setText(trackInfoAlbum);
				textView.setVisibility(View.VISIBLE);
			}
		}

		headingView = trackInfoView.findViewById(R.id.year_heading);
		lineView = trackInfoView.findViewById(R.id.year_line);
		textView = (TextView) trackInfoView.findViewById(R.id.year_text);
		if (trackInfoYear == null || trackInfoYear.length() == 0)
		{
			if (headingView != null) headingView.setVisibility(View.GONE);
			if (lineView != null) lineView.setVisibility(View.GONE);
			if (textView != null) textView.setVisibility(View.GONE);
		}
		else
		{
			if (headingView != null) headingView.setVisibility(View.VISIBLE);
			if (lineView != null) lineView.setVisibility(View.VISIBLE);
			if (textView != null)
			{
				textView.setText(trackInfoYear);
				textView.setVisibility(View.VISIBLE);
			}
		}

		headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
		lineView = trackInfoView.findViewById(R.id.shoutcast_line);
		textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
		if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0)
		{
			if (headingView != null) headingView.setVisibility(View.GONE);
			if (lineView != null) lineView.setVisibility(View.GONE);
			if (textView != null) textView.setVisibility(View.GONE);
		}
		else
		{
			if (headingView != null) headingView.setVisibility(View.VISIBLE);
			if (lineView != null) lineView.setVisibility(View.VISIBLE);
			if (textView != null)
			{
				textView.setText(trackInfoShoutcast);
				textView.setVisibility(View.VISIBLE);
			}
		}

		headingView = trackInfoView.findViewById(R.id.description_heading);
		lineView = trackInfoView.findViewById(R.id.description_line);
		textView = (TextView) trackInfoView.findViewById(R.id.description_text);
		if (trackInfoDescription == null || trackInfoDescription.length() == 0)
		{
			if (headingView != null) headingView.setVisibility(View.GONE);
			if (lineView != null) lineView.setVisibility(View.GONE);
			if (textView != null) textView.setVisibility(View.GONE);
		}
		else
		{
			if (headingView != null) headingView.setVisibility(View.VISIBLE);
			if (lineView != null) lineView.setVisibility(View.VISIBLE);
			if (textView != null)
			{
				textView.setText(trackInfoDescription);
				textView.setVisibility(View.VISIBLE);
				// The saved offset is posted rather than applied at once, so it runs on a later
				// turn of the UI thread after the text set here; it is restored only when a
				// description is shown.
				final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
				if (scroll != null) scroll.post(new Runnable()
				{
					@Override
					public final void run()
					{
						scroll.scrollTo(0, trackInfoScrollY);
					}
				});
			}
		}
	}

	/**
	 * Starts the lookup of the pending track while the progress dialog is shown, also when that
	 * dialog is restored after a configuration change.
	 */
	private void lookUpTrackInfo()
	{
		final AudioItem currentTrack = pendingTrack;
		// No pending track, for example after a cancel or a finished lookup: the progress dialog
		// is removed on a later turn of the UI thread rather than during its own preparation.
		if (currentTrack == null)
		{
			if (handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public final void run()
					{
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
			return;
		}
		final AudioSource source = currentTrack.source;
		// Live tracks get an online lookup unless their uri equals lastBadHtml, in which case the
		// track's own data is shown without one.
		if (source.isLive())
		{
			if (isDifferentFromLastBad(currentTrack.uri))
			{
				pendingTrack = currentTrack;
				final TrackInfoListener listener = new TrackInfoListener(this, currentTrack);
				final OnlineInfoTask shoutcastTask = new OnlineInfoTask(listener, new TrackInfoFailureRunnable(this));
				// pendingTask is set before execute, so a cancel from the progress dialog reaches
				// this task.
				pendingTask = shoutcastTask;
				shoutcastTask.execute(new String[]{currentTrack.uri});
			}
			else
			{
				showTrackInfo(currentTrack, TrackInfo.empty());
			}
		}
		else
		{
			pendingTrack = currentTrack;
			final MetadataLoadedCallback callback = new MetadataLoadedCallback(this, currentTrack);
			// Recorded tracks are read for metadata from an asset file descriptor for assets, or
			// from the uri string otherwise.
			if (currentTrack.isAsset())
			{
				final AssetInfoTask assetTask = new AssetInfoTask(callback, new TrackInfoFailureRunnable(this));
				pendingTask = assetTask;
				try
				{
					String assetName = currentTrack.uri;
					// Asset tracks live under the playlist folder when it has one. For
					// example, folder "songs" and uri "a.mp3" open "songs/a.mp3". A dialog
					// restored while the playlist still loads takes the folder the playlist gets.
					final String folder = playlist != null ? playlist.folder : "Audio284588/playlist_771127_633959_284588";
					if (folder != null && !"".equals(folder)) assetName = folder + "/" + assetName;
					assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
				}
				catch (final IOException e)
				{
					// A failed open clears the lookup state and, on a later UI turn, removes the
					// progress dialog, shows the error text and opens the info dialog with the
					// track's own data.
					e.printStackTrace();
					pendingTask = null;
					pendingTrack = null;
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public final void run()
							{
								removeDialog(DIALOG_GETTING_TRACK_INFO);
								Toast.makeText(Audio284588.this, "Error: " + e.toString(), Toast.LENGTH_LONG).show();
								showTrackInfo(currentTrack, TrackInfo.empty());
							}
						});
					}
				}
			}
			else
			{
				// Other recorded tracks are examined from their uri.
				final StreamInfoTask streamTask = new StreamInfoTask(callback, new TrackInfoFailureRunnable(this));
				pendingTask = streamTask;
				streamTask.execute(new String[]{currentTrack.uri});
			}
		}
	}

	/**
	 * Checks the submenu entries matching the modes in the preferences, so the menu reflects
	 * changes made from the player bar.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		MenuItem mainItem = menu.findItem(R.id.shuffle_mode);
		if (mainItem != null)
		{
			final SubMenu submenu = mainItem.getSubMenu();
			if (submenu != null)
			{
				mainItem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (mainItem != null) mainItem.setChecked(true);
			}
		}
		mainItem = menu.findItem(R.id.repeat_mode);
		if (mainItem != null)
		{
			final SubMenu submenu = mainItem.getSubMenu();
			if (submenu != null)
			{
				int id = R.id.repeat_mode_off;
				final Playlist.RepeatMode mode = getRepeatMode();
				switch (mode)
				{
					case OFF:
						id = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}
				mainItem = submenu.findItem(id);
				if (mainItem != null) mainItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Finishes the storage permission request from applySoundWithPermission. An empty
	 * grantResults, as when the request is interrupted, applies nothing; the pending choice is
	 * cleared for every request code.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
										   final int[] grantResults)
	{
		switch (requestCode)
		{
		case REQUEST_PERMISSION_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				// pendingTrackIndex still holds the row chosen before the request.
				setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case REQUEST_PERMISSION_NOTIFICATION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case REQUEST_PERMISSION_ALARM:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Back from the background, an expandable playlist is refreshed from the manager's recorded
	 * status: EXPANDED expands again, SAVED reloads with max age 86400000, and any other status
	 * leaves it as it is.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.refresh();
			final PlaylistStatus status = Audio284588_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Marks that a configuration change is retaining this instance; onPause clears the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves everything onCreate restores. The scroll offset is read from the live ScrollView only
	 * while the info dialog shows; otherwise the key is left out and restoring gives 0.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingTrack != null) outState.putParcelable("GettingTrackInfo", pendingTrack);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			final View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null)
			{
				trackInfoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds both services and registers the receivers. Each step checks its own flag or field, so
	 * a repeated onStart without onStop binds or registers nothing twice.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding)
		{
			// Set before bindService; onServiceConnected later sets serviceBound.
			serviceBinding = true;
			final Intent serviceIntent = new Intent("com.quaririo.masteranburungkacer.audio.action.START", null, this,
					AudioService.class);
			serviceIntent.putExtra("com.quaririo.masteranburungkacer.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
		{
			final Intent cacheIntent = new Intent("com.quaririo.masteranburungkacer.AudioCache.action.START", null, this,
					AudioCacheService.class);
			// cacheBound takes the return value of bindService, so a bind that fails is tried
			// again at the next onStart.
			cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is filtered to its sender's actions with the default category.
		IntentFilter filter;
		if (audioReceiver == null)
		{
			filter = new IntentFilter("com.quaririo.masteranburungkacer.broadcast.STATE_CHANGED");
			filter.addAction("com.quaririo.masteranburungkacer.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.quaririo.masteranburungkacer.broadcast.POSITION_CHANGED");
			filter.addAction("com.quaririo.masteranburungkacer.broadcast.TRACK_CHANGED");
			filter.addAction("com.quaririo.masteranburungkacer.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			filter = new IntentFilter("com.quaririo.masteranburungkacer.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.quaririo.masteranburungkacer.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			filter = new IntentFilter(
					"com.quaririo.masteranburungkacer.Audio284588.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.quaririo.masteranburungkacer.Audio284588.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.quaririo.masteranburungkacer.Audio284588.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.quaririo.masteranburungkacer.Audio284588.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.quaririo.masteranburungkacer.Audio284588.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		if (cacheReceiver == null)
		{
			filter = new IntentFilter("com.quaririo.masteranburungkacer.AudioCache.broadcast.LOADED");
			filter.addAction("com.quaririo.masteranburungkacer.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.quaririo.masteranburungkacer.AudioCache.broadcast.DELETED");
			filter.addAction("com.quaririo.masteranburungkacer.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, filter);
		}

		// Refreshes the player bar now; it refreshes again when the playback service connects.
		refreshPlayerUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Binding again on start restarts the blinking of a paused track.
		stopBlinking();
		// An expandable playlist is saved here unless the manager is already saving or expanding
		// it.
		if (playlistExpandable && !Audio284588_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		// The sync task, both bindings and all receivers are released, and their flags and fields
		// reset so the next onStart sets them up again.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (serviceBound)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if (cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// Dropping these views makes the next refresh look them up again; a null seekBar also ends
		// progressUpdater's loop.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * A primary color of -1 leaves the controls bar as it is; the foreground color always goes to
	 * applyThemeColors, where -1 means the theme's color.
	 */
	@Override
	protected void onToolbarSwatchReady(final int primaryColor, final int foregroundColor)
	{
		if (primaryColor != -1)
		{
			toolbarColor = primaryColor;
			final LinearLayout layout = findViewById(R.id.music_controls);
			if (layout != null) layout.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(foregroundColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Second step of setting a sound: it needs WRITE_EXTERNAL_STORAGE. Without it, a rationale
	 * dialog comes first when the system asks for one, else the request is made at once, and the
	 * answer lands in onRequestPermissionsResult. With it, the sound is set right away and the
	 * pending choice cleared.
	 */
	private void applySoundWithPermission(final int requestCode, final int position)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = position;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(final DialogInterface dialog, final int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio284588.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(final DialogInterface dialog)
							{
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else
		{
			// Maps the request code to its RingtoneManager type; any other code sets nothing.
			switch (requestCode)
			{
				case REQUEST_PERMISSION_RINGTONE:
					setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;

				case REQUEST_PERMISSION_NOTIFICATION:
					setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case REQUEST_PERMISSION_ALARM:
					setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Sets the control colors. activeIconColor comes from the argument, or from the toolbar theme
	 * when the argument is -1. inactiveIconColor is the dimmed form of activeIconColor. The shuffle
	 * and repeat indicators start in the dimmed color, and their update methods switch to
	 * activeIconColor when a mode is active.
	 */
	private void applyThemeColors(final int toolbarItemColor)
	{
		int themeRes;
		if (toolbarItemColor == -1)
		{
			themeRes = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
			// A themeRes of 0 means no toolbar theme attribute, and activeIconColor keeps its
			// previous value.
			if (themeRes != 0)
			{
				activeIconColor = ThemeAttrs.getIconColor(ThemeAttrs.createThemedContext(this, themeRes));
			}
		}
		else
		{
			activeIconColor = toolbarItemColor;
		}
		// Without a toolbar theme the inactive color stays equal to the active one.
		inactiveIconColor = activeIconColor;
		themeRes = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
		if (themeRes != 0)
		{
			inactiveIconColor = ThemeAttrs.getInactiveColor(ThemeAttrs.createThemedContext(this, themeRes), activeIconColor);
		}
		// Transport buttons and labels take the active color; shuffle and repeat start dimmed
		// until the icon update methods recolor them.
		ImageView imageView = findViewById(R.id.play);
		if (imageView != null) imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		imageView = findViewById(R.id.pause);
		if (imageView != null) imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		TextView textView = findViewById(R.id.track_title);
		if (textView != null) textView.setTextColor(activeIconColor);
		textView = findViewById(R.id.time_current);
		if (textView != null) textView.setTextColor(activeIconColor);
		imageView = findViewById(R.id.prev);
		if (imageView != null) imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		imageView = findViewById(R.id.next);
		if (imageView != null) imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		imageView = findViewById(R.id.indicator_shuffle);
		if (imageView != null) imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null) imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		textView = findViewById(R.id.time_total);
		if (textView != null) textView.setTextColor(activeIconColor);
	}

	/**
	 * Before Android M there is no runtime check for writing settings, so this returns true.
	 */
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
				Settings.System.canWrite(this);
	}

	/**
	 * Builds the share text for a track. With a title: the title, then in parentheses album,
	 * artist and year joined by commas, skipping empty ones, then a space and the uri when it is
	 * shareable; for title T, album A and year Y with no artist that gives "T (A, Y)". Without a
	 * title the uri alone is used. The result is wrapped in listening_to.
	 */
	private String describeTrack(final AudioItem currentTrack)
	{
		// A null track yields listening_to with an empty argument.
		if (currentTrack == null) return getString(R.string.listening_to, "");
		String text = "";
		if (currentTrack.title != null && currentTrack.title.length() > 0)
		{
			final String album = currentTrack.album;
			final String artist = currentTrack.artist;
			final String year = currentTrack.year;
			final boolean hasAlbum = album != null && album.length() > 0;
			final boolean hasArtist = artist != null && artist.length() > 0;
			final boolean hasYear = year != null && year.length() > 0;
			text = currentTrack.title;
			if (hasAlbum || hasArtist || hasYear)
			{
				text += " (";
				boolean needsComma = false;
				if (hasAlbum)
				{
					text += album;
					needsComma = true;
				}
				if (hasArtist)
				{
					if (needsComma) text += ", ";
					text += artist;
					needsComma = true;
				}
				if (hasYear)
				{
					if (needsComma) text += ", ";
					text += year;
				}
				text += ")";
			}
			if (currentTrack.hasShareableUri())
			{
				if (text.length() > 0) text += " ";

				text += currentTrack.uri;
			}
		}
		else if (currentTrack.uri != null && currentTrack.uri.length() > 0)
		{
			text = currentTrack.uri;
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Asks the manager to rebuild the playlist from the resource arrays. The expander built here
	 * carries the path, modes and id and is handed over through setLastPlaylist; the manager saves
	 * after expanding, and its PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast ends the refresh
	 * animation started here.
	 */
	private void expandPlaylist()
	{
		final Intent intent = new Intent(
				"com.quaririo.masteranburungkacer.Audio284588.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(), Audio284588_PlaylistManager.class);
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio284588/playlist_771127_633959_284588";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = this.getShuffleMode();
		expander.repeatMode = this.getRepeatMode();
		expander.id = this.getClass().getName();
		Audio284588_PlaylistManager.setLastPlaylist(expander.build());
		intent.putExtra("com.quaririo.masteranburungkacer.PlaylistManager.extra.FILES_RES_ID", R.array.Audio284588_track_files);
		intent.putExtra("com.quaririo.masteranburungkacer.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio284588_track_titles);
		intent.putExtra("com.quaririo.masteranburungkacer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio284588_track_descriptions);
		intent.putExtra("com.quaririo.masteranburungkacer.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio284588_track_types);
		intent.putExtra("com.quaririo.masteranburungkacer.PlaylistManager.extra.FILENAME", "Audio284588_playlist.json");
		intent.putExtra("com.quaririo.masteranburungkacer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * The preferences decide: the stored name, or OFF when none is stored; a stored name that is
	 * not a constant makes valueOf throw. The playlist, service and OFF fallbacks apply only when
	 * getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		final SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			final String value = prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(value);
		}
		if (mode == null)
		{
			if (playlist != null) return playlist.repeatMode;
			if (audioService != null) return audioService.getRepeatMode();
			return Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Same rule as getRepeatMode, with the PLAYLIST_MODE key and SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		final SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			final String value = prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(value);
		}
		if (mode == null)
		{
			if (playlist != null) return playlist.shuffleMode;
			if (audioService != null) return audioService.getShuffleMode();
			return Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Only the three RingtoneManager types used here are accepted; any other throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(final int type)
	{
		int resourceId;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resourceId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resourceId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				resourceId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resourceId);
	}

	/**
	 * Modes live in this named file, while the list position and current track go to the
	 * activity's own getPreferences file.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.quaririo.masteranburungkacer.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * A null uri never counts as different.
	 */
	private boolean isDifferentFromLastBad(final String uri)
	{
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Requires a bound cache service and a non-empty uri. The file's existence is checked at its
	 * cached path.
	 */
	private boolean isCachedFileAvailable(final String uri)
	{
		return cacheService != null && uri != null && uri.length() > 0 &&
				new File(cacheService.getCachedPath(uri)).exists();
	}

	/**
	 * Starts a CacheSyncTask once the cache service and the playlist are both there, in place of
	 * one still running.
	 */
	private void syncCache()
	{
		if (cacheService == null || playlist == null) return;
		if (cacheTask != null) cacheTask.cancel(true);
		cacheTask = new CacheSyncTask();
		cacheTask.activity = this;
		cacheTask.execute();
	}

	/**
	 * True only when both sides exist and isSamePlaylist reports that the service holds this
	 * playlist; most controls check this before sending commands.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * The manager reads the saved file with the given max age and answers with PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED; the latter makes the receiver call expandPlaylist.
	 */
	private void loadPlaylist(final long maxAgeMilliseconds)
	{
		final Intent intent = new Intent(
				"com.quaririo.masteranburungkacer.Audio284588.PlaylistManager.action.LOAD", null,
				this, Audio284588_PlaylistManager.class);
		intent.putExtra("com.quaririo.masteranburungkacer.PlaylistManager.extra.FILENAME", "Audio284588_playlist.json");
		intent.putExtra("com.quaririo.masteranburungkacer.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	/**
	 * Selects the row first, so the list shows it even when no service is bound. The track is read
	 * through the adapter; an out-of-range index or a missing adapter stops here.
	 */
	private void playTrack(final int index)
	{
		if (playlist != null) playlist.setCurrentIndex(index);

		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem track = adapter != null ? adapter.getItem(index) : null;
		if (track == null) return;

		if (audioService == null) return;
		audioService.setPlaylist(playlist);
		audioService.resumePosition = 0;
		audioService.setAutoPlay(false);
		final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		playIntent.putExtra("com.quaririo.masteranburungkacer.extra.TRACK_INDEX", index);
		startService(playIntent);
		// Clearing trackTitleView makes refreshPlayerUi set the title from the service.
		trackTitleView = null;
		// Without a binding the same play Intent is used to bind, and onServiceConnected then
		// refreshes the player bar.
		if (!serviceBound)
		{
			serviceBinding = true;
			bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			refreshPlayerUi();
		}
	}

	/**
	 * Shows the current playlist: the adapter is created once and later only given the new
	 * playlist. It then syncs the cache, scrolls to the saved row and runs any pending auto-play.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio284588));
		}
		else
		{
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}
		syncCache();
		final SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null)
		{
			final int listIndex = settings.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
		}
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Plays only if the service is stopped, or paused on another playlist, since &&
				// binds tighter than ||. autoPlayTrack is consumed either way.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				// Without autoPlayPending nothing more happens; with it, row 0 plays under the
				// same condition.
				if (!autoPlayPending) return;
				final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
				{
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Brings the seek bar, times, title and play or pause button in line with the service. When
	 * the service is not playing this playlist, everything resets to 0:00 and the no_track title.
	 */
	private void refreshPlayerUi()
	{
		seekBar = findViewById(R.id.seekbar);
		if (seekBar == null) return;
		if (audioService != null && isPlayingThisPlaylist())
		{
			seekBar.setEnabled(true);
			if (audioService.isTrackLoaded())
			{
				seekBar.setMax(audioService.getDuration());
				// The title is taken from the service only when no title view is held yet or no
				// real title is showing, so a title set by a receiver is kept.
				if (trackTitleView == null || statusText == null ||
						statusText.equals(getString(R.string.no_track)))
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				String positionLabel;
				final int position = audioService.getCurrentPosition();
				// A position of -1 shows 0 and "0:00"; the duration label follows the same rule.
				if (position != -1)
				{
					seekBar.setProgress(position);
					positionLabel = TimeFormatter.format(position);
				}
				else
				{
					seekBar.setProgress(0);
					positionLabel = "0:00";
				}
				setCurrentTime(positionLabel);
				final int duration = audioService.getDuration();
				if (duration != -1) positionLabel = TimeFormatter.format(duration);
				else positionLabel = "0:00";
				setTotalTime(positionLabel);
				// While playing, progressUpdater moves the seek bar every 1000 ms.
				if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
			}
			else
			{
				seekBar.setProgress(0);
			}
			// A user drag seeks only while this playlist still plays; the time label follows the
			// drag either way.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser)
				{
					if (fromUser && audioService != null)
					{
						if (isPlayingThisPlaylist()) audioService.seekTo(progress);
						setCurrentTime(TimeFormatter.format(progress));
					}
				}

				@Override
				public final void onStartTrackingTouch(final SeekBar seekBar)
				{
				}

				@Override
				public final void onStopTrackingTouch(final SeekBar seekBar)
				{
				}
			});
			updatePlayControls(audioService.isPlaying());
		}
		else
		{
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayControls(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			final RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) adapter.notifyDataSetChanged();
		}
	}

	/**
	 * First step on Android M and later: after a confirm dialog, opens the system screen for this
	 * package's write-settings permission, and onActivityResult continues. Declining or cancelling
	 * clears the pending choice.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int position)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(final DialogInterface dialog, final int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.quaririo.masteranburungkacer"));
								startActivityForResult(intent, REQUEST_MODIFY_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(final DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Stores the first fully visible row, 0 when there is none, and with a playlist also its state
	 * and current index; commit writes synchronously.
	 */
	private void savePlaybackState()
	{
		final LinearLayoutManager linearLayoutManager = layoutManager;
		if (linearLayoutManager == null) return;
		int listIndex = linearLayoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
		final SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings == null) return;
		final SharedPreferences.Editor editor = settings.edit();
		if (editor == null) return;
		editor.putInt("listIndex", listIndex);
		if (playlist != null)
		{
			editor.putString("playerState", playlist.state.name());
			editor.putInt("currentTrack", playlist.getCurrentIndex());
		}
		editor.commit();
	}

	/**
	 * Hands the current playlist to the manager through its static slot before requesting the save
	 * into the playlist file.
	 */
	private void savePlaylist()
	{
		final Intent intent = new Intent("com.quaririo.masteranburungkacer.Audio284588.PlaylistManager.action.SAVE", null,
				this, Audio284588_PlaylistManager.class);
		intent.putExtra("com.quaririo.masteranburungkacer.PlaylistManager.extra.FILENAME", "Audio284588_playlist.json");
		Audio284588_PlaylistManager.setLastPlaylist(playlist);
		startService(intent);
	}

	private void setCurrentTime(final String time)
	{
		if (currentTimeView == null) currentTimeView = findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(time);
	}

	/**
	 * Applies a repeat mode to the service, this playlist, the icon and the preferences; a null or
	 * empty toastText, as from the options menu, shows nothing.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, final String toastText)
	{
		if (audioService != null) audioService.setRepeatMode(mode);
		if (playlist != null) playlist.repeatMode = mode;
		updateRepeatIcon(mode);
		final SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	/**
	 * Applies a shuffle mode to this playlist, reshuffling it for SHUFFLE, then to the service's
	 * playlist, which is reshuffled only when there is no local playlist or hasSameOrder reports
	 * the orders differ. The icon and the preferences follow.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode mode, final String toastText)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
		}
		Playlist servicePlaylist;
		if (audioService != null) servicePlaylist = audioService.getPlaylist();
		else servicePlaylist = null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE &&
					(playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) servicePlaylist.shuffle();
		}
		updateShuffleIcon(mode);
		final SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	private void setTotalTime(final String time)
	{
		if (totalTimeView == null) totalTimeView = findViewById(R.id.time_total);
		if (totalTimeView != null) totalTimeView.setText(time);
	}

	/**
	 * Checks in order: mounted external storage, a playlist, a valid item, a non-live source, and
	 * phone service when the type is a ringtone; each failure shows a toast. SetRingtoneService
	 * then gets the item, the playlist folder and the type.
	 */
	private void setTrackAsSound(final int position, final int ringtoneType)
	{
		final String sdState = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(sdState))
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem audioItem = null;
		if (playlist.isValidIndex(position)) audioItem = playlist.getItem(position);
		if (audioItem == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		final AudioSource source = audioItem.source;
		if (source.isLive())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
					getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		final Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.quaririo.masteranburungkacer.SetRingtoneService.AUDIO_ITEM", audioItem);
		intent.putExtra("com.quaririo.masteranburungkacer.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.quaririo.masteranburungkacer.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}

	/**
	 * statusText is updated even when the title view is missing, so the text reaches the saved
	 * state.
	 */
	private void setTrackTitle(final String title)
	{
		statusText = title;
		if (trackTitleView == null) trackTitleView = findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(title);
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by its which argument;
	 * cancelListener covers dismissing the dialog without a button.
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener,
								   final DialogInterface.OnCancelListener cancelListener)
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(final String message)
	{
		if (message == null || message.length() == 0) return;
		if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if (toast != null)
		{
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * Ends the lookup, then fills and opens the info dialog for a live-stream result on a later UI
	 * turn. The title gets the stream title after two line breaks when there is one; the status
	 * section lists online or offline (status 0 is offline), listeners, peak, maximum and bitrate.
	 * Artist, album and year are emptied, which hides those sections.
	 */
	void showTrackInfo(final AudioItem currentTrack, final TrackInfo info)
	{
		resetTrackInfo();
		if (handler == null) return;
		// TrackInfo.empty() is compared by reference. Only that instance, or null, shows the item
		// alone.
		if (info == null || info == TrackInfo.empty())
		{
			handler.post(new ResetTrackInfoRunnable(this, currentTrack));
			return;
		}
		handler.post(new Runnable()
		{
			@Override
			public final void run()
			{
				// The progress dialog is removed first, so only the info dialog remains.
				removeDialog(DIALOG_GETTING_TRACK_INFO);
				final String lineBreak = System.getProperty("line.separator");
				if (info.getStreamTitle().length() > 0)
				{
					trackInfoTitle = currentTrack.title + lineBreak + lineBreak + info.getStreamTitle();
				}
				else
				{
					trackInfoTitle = currentTrack.title;
				}
				final String shoutcastInfo = getString(
						info.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) +
						lineBreak +
						getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineBreak +
						getString(R.string.metadata_peak_listeners, info.peakListeners) + lineBreak +
						getString(R.string.metadata_max_listeners, info.maxListeners) + lineBreak +
						getString(R.string.metadata_bitrate, info.bitrate);
				trackInfoShoutcast = shoutcastInfo;
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = currentTrack.description;
				prepareTrackInfoDialog();
				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO);
			}
		});
	}

	/**
	 * The lookup has ended: it is no longer running, nor saved to be started again.
	 */
	void resetTrackInfo()
	{
		pendingTask = null;
		pendingTrack = null;
	}

	/**
	 * A new result opens the dialog at the top of its text.
	 */
	void prepareTrackInfoDialog()
	{
		trackInfoScrollY = 0;
	}

	private void startBlinking()
	{
		if (blinkTimer != null) blinkTimer.start();
	}

	/**
	 * Without a refresh item yet, only startProgressPending is set, and onCreateOptionsMenu starts
	 * the animation once the item exists.
	 */
	private void startRefreshAnimation()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, R.layout.audio_refresh_progress);
			startProgressPending = false;
		}
		else startProgressPending = true;
	}

	/**
	 * Also clears a pending start, so a menu built later shows no progress.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshItem != null) MenuItemCompat.setActionView(refreshItem, (View) null);
		startProgressPending = false;
	}

	/**
	 * Acts only once the time view is known, and leaves the label visible.
	 */
	private void stopBlinking()
	{
		if (blinkTimer == null || currentTimeView == null) return;
		blinkTimer.stop();
		currentTimeView.setVisibility(View.VISIBLE);
	}

	/**
	 * Hands the given playlist to the audio service, keeping the service's current track
	 * selected when the service already plays an equivalent playlist.
	 */
	private void syncServicePlaylist(final Playlist newPlaylist)
	{
		if (audioService == null || newPlaylist == null) return;
		final Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
		{
			Playlist.ensureInitialized();
			// When the service's playlist does not match the old local playlist, the new one is
			// handed over only if it is the same playlist as the service's, and its current index
			// is then taken from the service.
			if (!servicePlaylist.matches(playlist))
			{
				if (!servicePlaylist.isSamePlaylist(newPlaylist)) return;
				int index = servicePlaylist.getCurrentIndex();
				// The service's index is kept when it still points at the service's current track;
				// otherwise the track is searched in the new playlist by item, then by uri, and -1
				// leaves the selection as it is.
				if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentTrack()))
				{
					final AudioItem currentTrack = audioService.getCurrentTrack();
					if (currentTrack != null)
					{
						index = newPlaylist.indexOf(currentTrack);
						if (index == -1) index = newPlaylist.indexOfUri(currentTrack.uri);
					}
					else
					{
						index = -1;
					}
				}
				if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
			}
			// The new playlist takes the service's playback state before the handover.
			newPlaylist.state = audioService.getState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.resumePosition = 0;
	}

	private void updateModeIcons()
	{
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * The pause button shows only while this playlist is playing; otherwise the play button shows.
	 */
	private void updatePlayControls(final boolean isPlaying)
	{
		final boolean playing = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) playButton = findViewById(R.id.play);
		if (playButton != null) playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		if (pauseButton == null) pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}

	/**
	 * OFF and unknown modes show the dimmed inactiveIconColor. ONE_TRACK and ALL_TRACKS are told
	 * apart by drawable, and both end up in activeIconColor.
	 */
	private void updateRepeatIcon(final Playlist.RepeatMode mode)
	{
		final ImageView imageView = findViewById(R.id.indicator_repeat);
		if (imageView == null) return;
		switch (mode)
		{
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and only recolors it to activeIconColor. The other cases
	 * reset the drawable and dim it.
	 */
	private void updateShuffleIcon(final Playlist.ShuffleMode mode)
	{
		final ImageButton imageButton = findViewById(R.id.indicator_shuffle);
		if (imageButton == null) return;
		switch (mode)
		{
			case SEQUENTIAL:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
				break;

			case SHUFFLE:
				imageButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	/**
	 * Reconciles cache records with the playlist off the UI thread; activity must be set before
	 * execute. It returns whether any record changed, and onPostExecute redraws the list only then
	 * and only when not cancelled.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio284588 activity;

		@Override
		protected final Object doInBackground(final Object[] params)
		{
			final Playlist currentPlaylist = activity.playlist;
			boolean changedSomething = false;

			if (currentPlaylist != null && activity.cacheService != null)
			{
				final boolean mediaDownloadingAllowed = CacheSettings.isCachingEnabled();
				final boolean backgroundDownloadingAllowed = CacheSettings.isAutoDownloadEnabled();

				// With the playback service known, each cacheable item is also checked for
				// auto-download and for a stale playing state, and the current track's record is
				// set from the service.
				if (activity.audioService != null)
				{
					// Determine if this is the active playlist.
					final boolean isThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// For another playlist the current track is AudioItem.empty(), so
					// isCurrentTrack comes from comparing each item with it.
					final AudioItem currentTrack = isThisPlaylist ? activity.audioService.getCurrentTrack() : AudioItem.empty();
					final int count = activity.playlist.size();
					for (int loop = 0; loop < count && !isCancelled(); ++loop)
					{
						final AudioItem audioItem = activity.playlist.getItem(loop);
						if (audioItem == null) continue;
						final String uri = audioItem.uri;
						final boolean isCurrentTrack = audioItem.isSameTrack(currentTrack);

						// Check the status of this item in the audio cache.
						if (activity.cacheService.isCacheable(uri))
						{
							final CacheItem cacheItem = activity.cacheService.getItem(uri);
							// A pinned record stays pinned only while caching is enabled and its
							// file exists at the cached path.
							if (cacheItem.pinned)
							{
								if (!(mediaDownloadingAllowed && activity.isCachedFileAvailable(uri)))
								{
									activity.cacheService.setPinned(uri, false);
									changedSomething = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// A downloaded, unpinned record becomes pinned when caching is on
								// and its file exists; otherwise it goes back to READY.
								if (mediaDownloadingAllowed && activity.isCachedFileAvailable(uri))
								{
									activity.cacheService.setPinned(uri, true);
								}
								else
								{
									activity.cacheService.setStatus(uri, CacheItem.CacheState.READY);
								}
								changedSomething = true;
							}
							final CacheItem.CacheState state = cacheItem.state;
							// A QUEUED record starts downloading when auto-download is on and the
							// item is downloadable and not live.
							if (backgroundDownloadingAllowed && state == CacheItem.CacheState.QUEUED)
							{
								if (audioItem.isDownloadable() && !audioItem.source.isLive())
								{
									activity.cacheService.downloadUri(audioItem.uri);
								}
							}
							else if ((state == CacheItem.CacheState.PLAYING ||
									state == CacheItem.CacheState.STREAMING) &&
									(!isThisPlaylist || !isCurrentTrack))
							{
								// PLAYING or STREAMING on anything but the current track of this
								// playlist becomes STOPPED.
								activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
								changedSomething = true;
							}
						}

						// The current track's record mirrors the service: STREAMING or PLAYING
						// while playing, PAUSED while paused; a stopped service leaves it
						// unchanged.
						if (isThisPlaylist && isCurrentTrack)
						{
							if (activity.audioService.isPlaying())
							{
								activity.cacheService.setStatus(uri, activity.audioService.isStreaming() ?
										CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
								changedSomething = true;
							}
							else if (activity.audioService.isPaused())
							{
								activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								changedSomething = true;
							}
						}
					}
				}
				else
				{
					// Without the playback service only the pin and downloaded checks run.
					// changedSomething is set for each item that reaches the end of the loop body,
					// which is exactly one whose pin or status was changed.
					final int count = activity.playlist.size();
					for (int loop = 0; loop < count && !isCancelled(); ++loop)
					{
						final AudioItem audioItem = activity.playlist.getItem(loop);
						if (audioItem == null) continue;
						final String uri = audioItem.uri;

						if (!activity.cacheService.isCacheable(uri)) continue;

						// Check the status of this item in the audio cache.
						final CacheItem cacheItem = activity.cacheService.getItem(uri);
						if (cacheItem.pinned)
						{
							if (mediaDownloadingAllowed && activity.isCachedFileAvailable(uri)) continue;
							activity.cacheService.setPinned(uri, false);
						}
						else
						{
							if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
							if (mediaDownloadingAllowed && activity.isCachedFileAvailable(uri))
							{
								activity.cacheService.setPinned(uri, true);
							}
							else
							{
								activity.cacheService.setStatus(uri, CacheItem.CacheState.READY);
							}
						}
						changedSomething = true;
					}
				}
			}
			return changedSomething;
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * result is the Boolean returned by doInBackground.
		 */
		@Override
		protected final void onPostExecute(final Object result)
		{
			final Boolean changedSomething = (Boolean) result;
			if (!isCancelled() && changedSomething && activity.recyclerView != null)
			{
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * On connect: takes the service from the binder, refreshes the player bar and restarts
	 * blinking if this playlist is paused.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder service)
		{
			final ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			refreshPlayerUi();
			if (audioService != null && isPlayingThisPlaylist() &&
					audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}

			// A non-empty service playlist that is the same playlist replaces the local one, so
			// the list shows the service's order and current track; a different non-empty one is
			// left alone, and an empty or missing one receives the local playlist. A requested
			// auto-play then runs.
			if (playlist != null && audioService != null)
			{
				final Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.resumePosition = 0;
						audioService.setAutoPlay(false);
						final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setAutoPlay(false);
				}
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Mode icons are redrawn from the preferences after every connect.
			updateModeIcons();
		}

		// Only serviceBound is cleared; audioService keeps its reference.
		@Override
		public final void onServiceDisconnected(final ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * Selects the current cache file before asking for this activity's cache file to load. On
	 * disconnect, only the flag and cacheController are cleared. The cacheService reference stays.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder service)
		{
			final ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			cacheService.setCurrent("audio_cache.dat");
			cacheService.requestLoad("Audio284588_cache.dat");
			// syncCache runs right away; the cache's LOADED broadcast runs it again once the
			// requested file is read.
			syncCache();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name)
		{
			cacheBound = false;
			cacheController = null;
		}
	};

	/**
	 * Holds the result of bindService for the cache service; cleared on unbind and on disconnect.
	 */
	private boolean cacheBound;

	/**
	 * Moves the seek bar and current-time label to the service's position and re-posts itself
	 * every 1000 ms while playing; it stops when playback stops, the service is gone or onStop has
	 * cleared seekBar.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService == null) return;
			if (seekBar == null) return;

			String positionLabel;
			final int position = audioService.getCurrentPosition();
			if (position != -1)
			{
				seekBar.setProgress(position);
				positionLabel = TimeFormatter.format(position);
			}
			else
			{
				seekBar.setProgress(position);
				positionLabel = "0:00";
			}
			setCurrentTime(positionLabel);
			if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
		}
	};

	/**
	 * Both ringtone results are received and ignored.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			if ("com.quaririo.masteranburungkacer.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// Do nothing.
			}
			else if ("com.quaririo.masteranburungkacer.SetRingtoneService.ERROR".equals(action))
			{
				// Do nothing.
			}
		}
	}

	/**
	 * Updates the player bar from the playback service's broadcasts, but ignores every broadcast
	 * while the service is not playing this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			if (!Audio284588.this.isPlayingThisPlaylist()) return;
			if ("com.quaririo.masteranburungkacer.broadcast.STATE_CHANGED".equals(action))
			{
				final String stateValue = intent.getStringExtra("com.quaririo.masteranburungkacer.extra.STATE");
				// The STATE extra holds a PlaybackState constant name.
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
				switch (state)
				{
					// Stopped resets the bar and blanks a real title; Playing refreshes
					// everything; Preparing shows the new title, the pause button and zero
					// progress; Paused shows play and blinks the time. The rows are redrawn after
					// any state.
					case Stopped:
						if (seekBar == null) seekBar = findViewById(R.id.seekbar);
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayControls(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;

					case Playing:
						refreshPlayerUi();
						updatePlayControls(true);
						stopBlinking();
						break;

					case Preparing:
						if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
						updatePlayControls(true);
						stopBlinking();
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;

					case Paused:
						updatePlayControls(false);
						startBlinking();
						break;
				}
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("com.quaririo.masteranburungkacer.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The seek position defaults to 0 when the extra is missing.
					final int seekPosition = intent.getIntExtra("com.quaririo.masteranburungkacer.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.quaririo.masteranburungkacer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.quaririo.masteranburungkacer.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track; otherwise, if playback is already stopped while a
				// real title shows, the title is blanked.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else
				{
					if (audioService != null)
					{
						// Blank the text when playback is already stopped and a track title is showing.
						if (audioService.getState() == AudioService.PlaybackState.Stopped &&
								Audio284588.this.statusText != null &&
								!Audio284588.this.statusText.equals(getString(R.string.no_track)))
						{
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.quaririo.masteranburungkacer.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.quaririo.masteranburungkacer.broadcast.ERROR".equals(action))
			{
				// An error message replaces the title.
				final String errorMessage = intent.getStringExtra("com.quaririo.masteranburungkacer.extra.ERROR_MESSAGE");
				if (errorMessage != null) setTrackTitle(errorMessage);
			}
		}
	}

	/**
	 * Receives the manager's results; a loaded or expanded playlist replaces the local one and
	 * keeps the modes from the preferences.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String action = intent.getAction();

			if ("com.quaririo.masteranburungkacer.Audio284588.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Worked out before playlist is replaced: true when the service has no playlist or
				// holds the old local one, in which case the new playlist is handed to the service
				// below.
				final boolean savedPlaylistIsPlaying =
						audioService != null && (audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
				final Playlist readPlaylist = Audio284588_PlaylistManager.getLastPlaylist();
				if (readPlaylist != null)
				{
					playlist = readPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();
					// The loaded playlist is saved back straight away.
					savePlaylist();
					if (savedPlaylistIsPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					refreshPlayerUi();
					if (audioService != null && isPlayingThisPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}
			}
			else if ("com.quaririo.masteranburungkacer.Audio284588.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist could be loaded, so it is built by expanding.
				expandPlaylist();
			}
			else if ("com.quaririo.masteranburungkacer.Audio284588.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same as loading but without the save, since expandPlaylist asks the manager to
				// save after expanding; the refresh animation stops either way.
				final boolean savedPlaylistIsPlaying =
						audioService != null && (audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
				final Playlist readPlaylist = Audio284588_PlaylistManager.getLastPlaylist();
				if (readPlaylist != null)
				{
					playlist = readPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();
					if (savedPlaylistIsPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}
				stopRefreshAnimation();
			}
			else if ("com.quaririo.masteranburungkacer.Audio284588.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.quaririo.masteranburungkacer.Audio284588.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The STATUS extra holds a PlaylistStatus name; only ERROR_EXPANDING has an
				// effect, stopping the refresh animation.
				final String status = intent.getStringExtra("com.quaririo.masteranburungkacer.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
					}
				}
			}
		}
	}

	/**
	 * A loaded cache file is synced with the playlist, an error with a message is shown, and any
	 * other change of a record redraws the list.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			if ("com.quaririo.masteranburungkacer.AudioCache.broadcast.LOADED".equals(action))
			{
				syncCache();
			}
			else if ("com.quaririo.masteranburungkacer.AudioCache.broadcast.ERROR".equals(action))
			{
				final String message = intent.getStringExtra("com.quaririo.masteranburungkacer.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0) Toast.makeText(context, message, Toast.LENGTH_LONG).show();
			}
			else if (recyclerView != null && recyclerView.getAdapter() != null)
			{
				recyclerView.getAdapter().notifyDataSetChanged();
			}
		}
	}
}
