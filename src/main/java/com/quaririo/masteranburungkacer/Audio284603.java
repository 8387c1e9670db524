/*
 * Runs one audio playlist screen. It builds or loads a playlist, lists it in a RecyclerView, and
 * drives playback through a bound AudioService while a bound AudioCacheService tracks downloads.
 * onStart binds both services and registers four local broadcast receivers; onStop saves an
 * expandable playlist, cancels the cache sync, unbinds the services and unregisters the receivers,
 * so code that touches audioService or audioCacheService must cope with null between those points.
 * New playlists arrive as PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcasts; the activity then
 * adopts the manager's current playlist, merges it into the service and redraws the list. Buttons
 * and menus mostly send start intents built from the service's action names, and the service's
 * broadcasts update the seek bar, times, title and play/pause buttons.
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
 * Acts as its own click listener for the transport buttons, row-click listener (a row tap plays
 * that row) and row context-menu builder, so the adapter calls straight back into this activity.
 */
@SuppressWarnings("deprecation")
public class Audio284603 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstRun = true;
    /**
     * Keys written by savePlaybackState into the activity's private preferences from
     * getPreferences, not into the named file from getPrefs; refreshPlaylistAdapter reads
     * PREF_LIST_INDEX back to restore the scroll position.
     */
    protected static final String PREF_LIST_INDEX = "listIndex",
            PREF_PLAYER_STATE = "playerState",
            PREF_CURRENT_TRACK = "currentTrack";
    /**
     * Bundle keys shared by onSaveInstanceState and the restore block in onCreate; a key changed
     * in one place but not the other silently loses that value after recreation, because the
     * getters return null, false or 0 for a missing key.
     */
    protected static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo",
            LAST_BAD_KEY = "LastBad7Html",
            GETTING_TRACK_INFO_KEY = "GettingTrackInfo",
            TRACK_INFO_TITLE_KEY = "TrackInfoTitle",
            TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum",
            TRACK_INFO_ARTIST_KEY = "TrackInfoArtist",
            TRACK_INFO_YEAR_KEY = "TrackInfoYear",
            TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast",
            TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription",
            TRACK_INFO_SCROLL_POSITION = "TrackInfoScrollY",
            REFRESH_PROGRESS_KEY = "StartProgressWhenActionReady",
            NEED_REFRESH_ACTION_KEY = "NeedRefreshAction",
            PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable",
            STATUS_TEXT_KEY = "StatusText",
            AUTOPLAY_INTENT_KEY = "fromNotification";
    /**
     * Intent extra read in onCreate into autoPlayTrack; a missing extra gives -1, which every
     * autoplay check treats as no request.
     */
    protected static final String AUTOPLAY_TRACK_KEY = "AutoPlayTrack";

    /**
     * Static, so one checker serves every instance of this screen; isParentReachable asks it with
     * the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Request code for the system write-settings screen, matched in onActivityResult; the storage
     * permission requests use codes 1 to 3 and come back through onRequestPermissionsResult
     * instead.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Dialog ids for the managed-dialog calls: GETTING_TRACK_INFO is the indeterminate progress
     * dialog shown during a lookup, GET_TRACK_INFO the dialog with the result; onCreateDialog and
     * onPrepareDialog switch on them.
     */
    protected static final int GET_TRACK_INFO = 2,
            GETTING_TRACK_INFO = 3;
    /**
     * displayRotation starts at -1 and takes the display rotation in onCreate; toolbarColor takes
     * the swatch colour in onToolbarSwatchReady.
     */
    private int displayRotation = -1, toolbarColor;
    /**
     * -1 means not looked up yet; onCreate fills it once from LabelProvider, and the share actions
     * use its label as fallback text.
     */
    int labelId = -1;
    /**
     * Last text given to setTrackTitle, kept even while no title view exists so it can be saved
     * and compared with the no_track placeholder before a title is replaced.
     */
    private String statusText;

    /**
     * Each receiver field is null while unregistered; onStart creates and registers a receiver
     * only when its field is null and onStop unregisters and nulls it, so none is registered
     * twice.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * At most one sync runs: syncCache cancels the previous task before starting a new one, and
     * onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Pending ringtone request across the write-settings screen or permission dialog:
     * permissionRequestCode holds the menu group (1 ringtone, 2 notification, 3 alarm) and
     * permissionTrackIndex the row. -1 in either means nothing is pending; each outcome resets
     * both.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    private boolean retainingInstance;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused by showToast, so a new mode message replaces the text of the previous
     * one instead of creating another toast.
     */
    private Toast toast = null;
    /**
     * Content view of the track-info dialog, inflated when onCreateDialog builds GET_TRACK_INFO;
     * fillTrackInfoViews writes into it and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * True from the moment a result is posted for display until the dialog is confirmed or
     * cancelled; saved in the bundle so a recreated activity restores the dialog and skips the
     * playlist max age in onCreate.
     */
    boolean showingTrackInfo;
    /**
     * Both tints start at the same value; applyThemeColors replaces them from the toolbar theme or
     * the swatch callback, and the indicator methods pick between them.
     */
    private int activeIconColor = -536870913, inactiveIconColor = -536870913;
    /**
     * Text for the track-info dialog: fillTrackInfo sets them, the bundle carries them across
     * recreation and fillTrackInfoViews hides any section whose text is null or empty; the title
     * alone falls back to a placeholder instead.
     */
    String
            trackInfoTitle,
            trackInfoAlbum,
            trackInfoArtist,
            trackInfoYear,
            trackInfoShoutcast,
            trackInfoDescription;
    /**
     * Track whose info is being looked up. Non-null means a lookup is running or, after
     * recreation, must be started again; it is cleared as soon as a result, an error path or a
     * cancel ends the lookup.
     */
    AudioItem trackInfoItem;
    /**
     * Vertical scroll of the info dialog: captured in onSaveInstanceState, reset to 0 for fresh
     * results, applied after layout in fillTrackInfoViews.
     */
    int trackInfoScrollY;
    /**
     * The running lookup, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    InfoLoadTask trackInfoTask;

    /**
     * Taken from the binder in onServiceConnected; null before the first connection and after
     * onDestroy.
     */
    private AudioService audioService;
    /**
     * serviceBinding stops a second bindService while the first connection is still pending;
     * onStop clears both flags after unbinding, while onServiceDisconnected clears only
     * serviceBound.
     */
    private boolean serviceBound = false, serviceBinding = false;

    /**
     * Gate the context-menu entries and the share action; onContextItemSelected checks the same
     * flags again before acting.
     */
    private boolean ringtoneMenuEnabled = true,
            notificationMenuEnabled = true,
            alarmMenuEnabled = true,
            shareMenuEnabled = true,
            shareActionEnabled = true;

    /**
     * Visibility to apply on the next blink tick; it flips on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted from
     * lookup callbacks run on the UI thread, where dialogs may be shown.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Uri of a live stream whose online lookup is skipped; lookUpTrackInfo compares against it and
     * the bundle carries it across recreation. volatile makes a write from another thread visible
     * to the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist is built by the playlist manager service from resource arrays and a
     * saved file, rather than directly in onCreate; it turns on the refresh action and the save in
     * onStop.
     */
    private boolean playlistIsExpandable;

    /**
     * needRefreshAction keeps the refresh item in the options menu. refreshMenuItem is null until
     * the menu exists or when refresh is removed. refreshAnimating records a spinner request made
     * while no menu item existed, so onCreateOptionsMenu can start it later.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    private boolean refreshAnimating;

    /**
     * autoPlayTrack is a row to play once the service is connected and a playlist exists; -1 means
     * none. Both are cleared after the first attempt so autoplay fires at most once.
     */
    private boolean pendingAutoPlay;
    private int autoPlayTrack = -1;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    private ImageButton pauseButton;
    private ImageButton playButton;
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, titleView;

    /**
     * The activity's playlist; after onServiceConnected it may be the very object the service
     * holds, so changes to one show in the other.
     */
    private Playlist playlist;
    private PlaybackController cacheController;
    private AudioCacheService audioCacheService;

    /**
     * Set from the return value of bindService in onStart, so it is true as soon as the binding is
     * accepted, before onServiceConnected delivers the service.
     */
    private boolean cacheServiceBound;

    /**
     * Connection to the playback service; reconciles the activity's playlist with the service's
     * and runs any autoplay request that waited for the service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder holds a reference to the service; get() may give null, which the checks
            // below allow for even though serviceBound is set regardless.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            // A track already paused in this playlist resumes its blinking time label, which
            // onStop stopped.
            if (audioService != null && isPlaylistActive()) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused)
                    blinkTimer.start();
            }

            // Three cases: a service with no playlist gets this one without autoplay; a service
            // already holding an equal playlist has its copy adopted here so index and state stay
            // shared; a service holding another playlist is left alone and this screen keeps its
            // own list.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Adopting the service's object means later index changes made by the service
                    // show in this list at once, and the adapter is pointed at the same object.
                    playlist = servicePlaylist;
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // An explicit row from the launch intent wins over pendingAutoPlay; both are
                // cleared so reconnecting does not replay the track.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Indicators are drawn from the stored preferences, which setShuffleMode and
            // setRepeatMode write, not from the service's copy.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIndicator(shuffleMode);

            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to the download cache service; once connected it points the service at this
     * screen's record file and reconciles the records with the playlist.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // The service is told which file is current and asked to load this screen's own file;
            // AudioCacheServiceReceiver runs syncCache again whenever a LOADED broadcast arrives.
            audioCacheService.setCurrent("audio_cache.dat");
            audioCacheService.requestLoad("Audio284603_cache.dat");
            // Returns at once if the playlist is not built yet; refreshPlaylistAdapter calls
            // syncCache again once it is.
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // cacheController is dropped together with the cache service it depended on.
            cacheController = null;
        }
    };

    /**
     * Each tick shows or hides the current-time label, so a paused track's time flashes;
     * resetBlink stops the timer and leaves the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
        if (currentTimeView != null) {
            int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
            currentTimeView.setVisibility(visibility);
            blinkVisible = !blinkVisible;
        }
        }
    });

    /**
     * Reconciles each playlist item's cache record with the files on disk and the playback state
     * on a background thread, then redraws the list if any record changed. owner must be set
     * before execute, and the loop reads the owner's fields directly.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio284603 owner;

        @Override
        protected Object doInBackground(Object[] params) {
            // Becomes true whenever a record is changed, telling onPostExecute to redraw the list.
            boolean refresh = false;
            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCachingEnabled();
                boolean preloadEnabled = CacheSettings.isAutoDownloadEnabled();
                // With a playback service, playing states are reconciled as well; without one,
                // only pinned and downloaded records are checked.
                if (owner.audioService != null) {
                    // current is the service's track only when this playlist is the one playing;
                    // every status change for the current item below also requires playing, so
                    // another list's track is never marked here.
                    boolean playing = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem current = playing ? owner.audioService.getCurrentTrack() : AudioItem.empty();

                    int n = owner.playlist.size();
                    // isCancelled is tested before each item, so a cancel from syncCache or onStop
                    // ends the loop between items.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameTrack(current);
                            if (owner.audioCacheService.isCacheable(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                // A pinned record stays pinned only while caching is on and its
                                // file exists; for example, after caching is switched off a pinned
                                // track is unpinned and the list redraws.
                                if (cacheItem.pinned) {
                                    if (!(cacheEnabled && isCachedFile(uri))) {
                                        owner.audioCacheService.setPinned(uri, false);
                                        refresh = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && isCachedFile(uri))
                                        owner.audioCacheService.setPinned(uri, true);
                                    else
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.READY);
                                    refresh = true;
                                }

                                // The state is read from the record fetched above, after any pin
                                // or status change made for it in this pass.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With automatic download on, a queued, downloadable, non-live
                                // item starts its download here.
                                if (preloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive())
                                        owner.audioCacheService.downloadUri(item.uri);
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playing || !isCurrent)) {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    refresh = true;
                                }
                            }

                            // The current track's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; any other service state leaves
                            // the record as it is.
                            if (playing && isCurrent) {
                                CacheItem.CacheState state;
                                if (owner.audioService.isPlaying()) {
                                    state = owner.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING;
                                }
                                else if (owner.audioService.isPaused())
                                    state = CacheItem.CacheState.PAUSED;
                                else
                                    continue;

                                owner.audioCacheService.setStatus(uri, state);
                                refresh = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the pin reconciliation runs; items already in the
                    // right pin state are skipped with continue, so refresh is set only when a
                    // record changes.
                    int n = owner.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.audioCacheService.isCacheable(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (cacheEnabled && isCachedFile(uri))
                                        continue;
                                    owner.audioCacheService.setPinned(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (cacheEnabled && isCachedFile(uri))
                                        owner.audioCacheService.setPinned(uri, true);
                                    else
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.READY);
                                }
                                refresh = true;
                            }
                        }
                    }
                }
            }

            // Returned as a Boolean; onPostExecute unboxes it.
            return refresh;
        }

        /**
         * A null or empty uri counts as not cached. Otherwise its path is resolved through the
         * cache service and checked on disk.
         */
        private boolean isCachedFile(String uri) {
            return owner.audioCacheService != null
                    && uri != null
                    && uri.length() > 0
                    && (new File(owner.audioCacheService.getCachedPath(uri))).exists();
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // The list is redrawn only when a record changed, the task was not cancelled and the
            // list view exists.
            if (!isCancelled() && ((Boolean)result).booleanValue() && owner.playlistView != null) {
                RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Starts a CacheSyncTask once the cache service and the playlist are both there, in place of
     * one still running.
     */
    private void syncCache() {
        // Both the cache service and the playlist are needed; each arrival (service connection,
        // adapter refresh, LOADED broadcast) calls this again, so the last one to arrive starts
        // the sync.
        if (audioCacheService == null || playlist == null)
            return;
        if (cacheSyncTask != null)
            cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.owner = this;
        cacheSyncTask.execute();
    }

    /**
     * Polls the service position into the seek bar and label; it posts itself again after 1000 ms
     * only while the service is playing, so the chain ends on the first tick after playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
        if (audioService == null || seekBar == null)
            return;

        int currentTime = audioService.getCurrentPosition();
        // -1 means the service has no position, and the label then shows 0:00.
        if (currentTime != -1) {
            seekBar.setProgress(currentTime);
            setCurrentTimeText(TimeFormatter.format(currentTime));
        }
        else {
            seekBar.setProgress(currentTime);
            setCurrentTimeText("0:00");
        }

        if (audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000);
        }
    };

    @Override
    public final void onItemClick(int position) {
        if (position < 0)
            return;

        playTrack(position);
    }

    /**
     * True only when the service is connected and holds a playlist equal to this screen's; most
     * controls and broadcasts act only then.
     */
    private boolean isPlaylistActive() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position))
            return;

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Track info is offered only when the row has an item to look up.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (ringtoneMenuEnabled && hasTelephony())
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        if (notificationMenuEnabled)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        if (alarmMenuEnabled)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        if (shareMenuEnabled)
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        // A row without an item stops here, so no download or playback entries can refer to it.
        if (item == null)
            return;

        // Groups 11 to 19: the download and playback entries that apply to this row.
        CacheItem cacheItem = audioCacheService != null ? audioCacheService.getItem(item.uri) : CacheItem.empty();
        // Records come from the bound cache service; without it an empty record is used, which
        // hides download state.
        boolean downloading = cacheItem.state == CacheItem.CacheState.QUEUED
                || cacheItem.state == CacheItem.CacheState.DOWNLOADING;
        // current needs this playlist to be the service's and this row to be its current index;
        // playing and paused follow from it.
        boolean current = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                && playlist.isCurrentIndex(position);
        boolean playing = current && audioService.isPlaying();
        boolean paused = current && audioService.isPaused();
        // Download entries appear only for downloadable, non-live items with caching on that are
        // neither downloading nor already pinned.
        if (item.isDownloadable() && !item.source.isLive() && CacheSettings.isCachingEnabled() && !downloading
                && !cacheItem.pinned) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
        if (downloading)
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        // Play and Pause exclude each other; Stop appears only while this row is playing or
        // paused.
        if (!playing)
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        else
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        if (playing || paused)
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        // Reset position is offered for the current row, or for any row whose record holds saved
        // progress above 0.
        if (audioService != null && (current || cacheItem.progress > 0))
            menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
        if (cacheItem.pinned)
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
    }

    /**
     * Named file holding REPEAT_MODE and PLAYLIST_MODE; it is a different store from the private
     * preferences savePlaybackState writes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.quaririo.masteranburungkacer.AudioActivity", MODE_PRIVATE);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio284603_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * With preferences present, the stored name or OFF goes through valueOf, which returns a
     * constant or throws, so the fallbacks below apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode: the stored name or SEQUENTIAL goes through valueOf, and the
     * fallbacks apply only when there are no preferences.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist state
     * and current index; nothing is written before the layout manager exists. For example, with
     * row 7 at the top, refreshPlaylistAdapter later scrolls back to row 7.
     */
    private void savePlaybackState() {
        int index = 0;

        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, index);

                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.state.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Before API 23 the permission is granted at install, so true is returned; from 23 the system
     * setting decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A missing telephony service counts as telephony; only PHONE_TYPE_NONE reports a device
     * without a phone.
     */
    private boolean hasTelephony() {
        TelephonyManager telManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telManager == null) || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With a menu item the spinner is set as its action view at once; without one,
     * refreshAnimating records the request so onCreateOptionsMenu starts the spinner when the item
     * appears.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.audio_refresh_progress);
        refreshAnimating = refreshMenuItem == null;
    }

    /**
     * Clears the action view and any pending spinner request.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshAnimating = false;
    }

    /**
     * Redraws the controls from the service. The seek bar is looked up again each call because
     * onStop drops it; a layout without one makes this a no-op.
     */
    private void updatePlaybackUi()
    {
        if ((seekBar = findViewById(R.id.seekbar)) == null)
            return;

        boolean playlistActive = (audioService != null) && isPlaylistActive();
        // Active means the service is playing or holding this playlist; otherwise the controls are
        // reset and disabled.
        if (playlistActive) {
            seekBar.setEnabled(true);
            if (audioService.isTrackLoaded()) {
                int duration = audioService.getDuration();
                // The seek bar range is the track duration, so progress and seekTo use the same
                // units as getCurrentPosition.
                seekBar.setMax(duration);
                // The title is rewritten only when no title view is cached, no text exists or the
                // text is the no_track placeholder; playTrack and onStop null titleView to force
                // this rewrite.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());
                int currentTime = audioService.getCurrentPosition();
                String currentTimeText = "0:00";
                // -1 means no position, and the bar and label then show zero.
                if (currentTime != -1) {
                    seekBar.setProgress(currentTime);
                    currentTimeText = TimeFormatter.format(currentTime);
                }
                else
                    seekBar.setProgress(0);
                setCurrentTimeText(currentTimeText);

                // The duration is read again for the label; -1 shows 0:00.
                duration = audioService.getDuration();
                String durationText = "0:00";
                if (duration != -1)
                    durationText = TimeFormatter.format(duration);
                setTotalTimeText(durationText);

                // Polling starts only while playing; the runnable keeps itself going from then on.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
            else {
                seekBar.setProgress(0);
            }

            // The listener is replaced on every call. It seeks only for user drags and only while
            // this playlist is active, but the time label follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar sb) {}
                @Override
                public void onStopTrackingTouch(SeekBar sb) {}
                @Override
                public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlaylistActive())
                            audioService.seekTo(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
        else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlink();

            // The list is redrawn so rows lose any playing or paused marking.
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * The text is stored before the view is looked up, so it survives in statusText even when the
     * layout has no title view.
     */
    private void setTrackTitle(String statusText) {
        this.statusText = statusText;
        if (titleView == null)
            titleView = findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(statusText);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            boolean canWrite = canWriteSettings();
            if (canWrite) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    checkPermissionAndSetRingtone(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Exactly one of Play and Pause is visible; Pause shows only when playing is requested and
     * this playlist is active.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlaylistActive();

        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    /**
     * A null uri counts as not different, so it takes the same path as the stored bad uri.
     */
    private boolean isDifferentFromLastBad(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Marks the row current, hands this playlist to the service and starts it with a PLAY intent
     * for the row. startService keeps the service running after the activity unbinds.
     */
    private void playTrack(final int index) {
        // The current index is set before the checks below, so the list marks the row even if
        // playback cannot start.
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item == null || audioService == null)
            return;

        audioService.setPlaylist(playlist);
        audioService.resumePosition = 0;
        audioService.setAutoPlay(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.quaririo.masteranburungkacer.extra.TRACK_INDEX", index);
        startService(intent);

        // Dropping the cached title view makes the next updatePlaybackUi write the new track's
        // title.
        titleView = null;
        // When not bound, binding is started and onServiceConnected redraws the controls; when
        // bound, they are redrawn now.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else
            updatePlaybackUi();
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(timeText);
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    /**
     * Null or empty messages are ignored; otherwise the shared toast's text is replaced and shown.
     */
    private void showToast(String message) {
        if (message == null || message.length() <= 0)
            return;

        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        int id = v.getId();
        // Play restarts the service on the current row, or row 0 without a playlist, with player
        // type 0.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;

                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startIntent.putExtra("com.quaririo.masteranburungkacer.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                startIntent.putExtra("com.quaririo.masteranburungkacer.extra.PLAYER_TYPE", 0);
                startService(startIntent);
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (id == R.id.prev) {
            // With this playlist active, the service changes track; otherwise only the local
            // current index moves and the list redraws, without starting playback.
            if (isPlaylistActive()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            }
            else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next) {
            if (isPlaylistActive()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast naming the new state.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one step per tap.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * The item id is the row position and the group id is the action, as set in
     * onCreateItemContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId(),
                type = item.getGroupId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        // A case that ends in break still reaches the final return true, so the event counts as
        // handled even when nothing was done; only unknown groups and position -1 go to super.
        switch (type) {
            // Ringtone, notification and alarm share one flow: without write-settings access the
            // system screen is requested first, otherwise the storage permission check follows
            // directly.
            case 1: // ringtone
                if (ringtoneMenuEnabled) {
                    boolean canWrite = canWriteSettings();
                    if (canWrite)
                        checkPermissionAndSetRingtone(1, position);
                    else
                        requestWriteSettingsPermission(1, position);
                    return true;
                }
                break;
            case 2: // notification sound
                if (notificationMenuEnabled) {
                    boolean canWrite = canWriteSettings();
                    if (canWrite)
                        checkPermissionAndSetRingtone(2, position);
                    else
                        requestWriteSettingsPermission(2, position);
                    return true;
                }
                break;
            case 3: // alarm sound
                if (alarmMenuEnabled) {
                    boolean canWrite = canWriteSettings();
                    if (canWrite)
                        checkPermissionAndSetRingtone(3, position);
                    else
                        requestWriteSettingsPermission(3, position);
                    return true;
                }
                break;
            case 4: // share
                if (!shareMenuEnabled)
                    break;

                Intent shareIntent = null;
                // The share text comes from the row's item; a missing playlist or item only shows
                // an error toast.
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(position);
                    if (playlistItem != null) {
                        String shareText = buildNowPlayingText(playlistItem);
                        if (shareText.length() == 0)
                            shareText = getString(R.string.listening_to, LabelProvider.getLabel(this, labelId));

                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    }
                    else
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                if (shareIntent != null) {
                    startActivity(shareIntent);
                    return true;
                }
                break;
            // Showing the progress dialog triggers onPrepareDialog, which starts the lookup for
            // trackInfoItem.
            case 6: // track info
                if (playlist == null)
                    break;

                AudioItem trackItem = playlist.getItem(position);
                if (trackItem != null) {
                    trackInfoItem = trackItem;
                    showDialog(GETTING_TRACK_INFO);
                }

                return true;
            // The track is downloaded and then played through a PLAY intent that the cache service
            // fires when ready; it carries the row, player type, playlist id, manager key prefix,
            // optional title and a PendingIntent that loads the saved playlist file.
            case 11: // download and play
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(position);
                    if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.source.isLive()) {
                        // Each PendingIntent gets its own request code from IdGenerator;
                        // PendingIntents whose intents differ only in extras are otherwise treated
                        // as the same one, and an immutable one would keep the first extras.
                        int requestCode = IdGenerator.nextId();
                        Playlist thisPlaylist = playlist;
                        String title = playlistItem.title;
                        Intent playIntent = new Intent("com.quaririo.masteranburungkacer.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.quaririo.masteranburungkacer.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.quaririo.masteranburungkacer.extra.PLAYER_TYPE", 0);
                        if (thisPlaylist != null)
                            playIntent.putExtra("com.quaririo.masteranburungkacer.extra.PLAYLIST_ID", thisPlaylist.id);
                        playIntent.putExtra("com.quaririo.masteranburungkacer.extra.PLAYLIST_MANAGER_PREFIX", Audio284603_PlaylistManager.getPrefsKeyPrefix());

                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.quaririo.masteranburungkacer.extra.TITLE", title);
                        Intent loadIntent = Audio284603_PlaylistManager.createLoadIntent(this, "Audio284603_playlist.json");
                        playIntent.putExtra("com.quaririo.masteranburungkacer.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                        if (autoPlayIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent carries the same uri and autoplay PendingIntent to the
                            // service.
                            if (audioCacheService != null)
                                audioCacheService.download(playlistItem.uri, false, true, autoPlayIntent);
                            else {
                                Intent cacheServiceIntent = new Intent("com.quaririo.masteranburungkacer.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheServiceIntent.putExtra("com.quaririo.masteranburungkacer.extra.FROM_URI", playlistItem.uri);
                                cacheServiceIntent.putExtra("com.quaririo.masteranburungkacer.extra.AUTOPLAY", true);
                                cacheServiceIntent.putExtra("com.quaririo.masteranburungkacer.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(cacheServiceIntent);
                            }
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                return true;
            // Plain download: like the case above but with autoplay off and no PendingIntent.
            case 12: // download
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(position);
                    if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.source.isLive()) {
                        if (audioCacheService != null)
                            audioCacheService.downloadUri(playlistItem.uri);
                        else {
                            Intent cacheServiceIntent = new Intent("com.quaririo.masteranburungkacer.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheServiceIntent.putExtra("com.quaririo.masteranburungkacer.extra.FROM_URI", playlistItem.uri);
                            cacheServiceIntent.putExtra("com.quaririo.masteranburungkacer.extra.AUTOPLAY", false);
                            startService(cacheServiceIntent);
                        }
                        return true;
                    }
                }
                break;
            // Cancelling needs the bound service; without it the case breaks.
            case 13: // cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem playlistItem = playlist.getItem(position);
                    if (playlistItem != null) {
                        audioCacheService.cancelDownload(playlistItem.uri);
                        return true;
                    }
                }
                break;
            // Both play entries start the row through playTrack.
            case 14: // play
            case 15: // play and reset last track progress
                playTrack(position);
                return true;
            case 16: // pause
                // Pause and Stop act only on the current row of the active playlist, and first
                // clear the resume position and autoplay on the service.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                break;
            case 17: // stop
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
                break;
            // For the current row the service also seeks to 0; for any other row only the stored
            // progress is cleared. The list redraws in both cases.
            case 18: // reset progress
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(position), 0);

                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);

                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Deletes the cached file through the bound service, or through a DELETE intent when
            // the service is not bound.
            case 19: // delete
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(position);
                    if (playlistItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(playlistItem.uri);
                            return true;
                        }
                        else {
                            Intent cacheServiceIntent = new Intent("com.quaririo.masteranburungkacer.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheServiceIntent.putExtra("com.quaririo.masteranburungkacer.extra.FROM_URI", playlistItem.uri);
                            startService(cacheServiceIntent);
                        }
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
     * Records the pending action, then asks for confirmation before opening the system
     * write-settings screen for this app; the result comes back in onActivityResult. Negative or
     * cancel clears the pending action.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        permissionRequestCode = type;
        permissionTrackIndex = index;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.quaririo.masteranburungkacer"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        };
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * The menu group doubles as the permission request code, so onRequestPermissionsResult can map
     * the code back to the sound type. The stored row is used after the grant.
     */
    private void checkPermissionAndSetRingtone(int type, final int index) {
        permissionRequestCode = type;
        permissionTrackIndex = index;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without the grant, a runtime request is needed before the file can be written.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the platform says to explain the request, a confirmation comes first; otherwise
            // the permission is requested at once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // permissionRequestCode still equals type here, as set at the top
                                // of this method.
                                ActivityCompat.requestPermissions(Audio284603.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, listener, cancelListener);
            }
            else
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
        }
        else {
            // menu group / request code -> ringtone type (1 ringtone, 2 notification, 4 alarm)
            switch (type) {
                case 1:
                    setAsRingtoneOrSound(index, 1);
                    break;
                case 2:
                    setAsRingtoneOrSound(index, 2);
                    break;
                case 3:
                    setAsRingtoneOrSound(index, 4);
                    break;
            }

            // The request is complete once the sound is set, so the pending values are cleared.
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtoneOrSound(permissionTrackIndex, 1);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtoneOrSound(permissionTrackIndex, 2);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtoneOrSound(permissionTrackIndex, 4);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Checks storage, playlist, row, live source and, for ringtones, telephony, then asks
     * SetRingtoneService to do the work with the item, playlist folder and sound type; each failed
     * check shows a toast instead.
     */
    private void setAsRingtoneOrSound(int index, int type) {
        // Any state but mounted, such as removed or read-only, stops here with a toast.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // isValidIndex guards getItem, so an out-of-range row gives the could-not-get toast.
        AudioItem playlistItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (playlistItem != null) {
            if (playlistItem.source.isLive()) {
                String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
            else if (!hasTelephony() && type == 1)
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            else {
                Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                setRingtoneIntent.putExtra("com.quaririo.masteranburungkacer.SetRingtoneService.AUDIO_ITEM", playlistItem);
                setRingtoneIntent.putExtra("com.quaririo.masteranburungkacer.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                setRingtoneIntent.putExtra("com.quaririo.masteranburungkacer.SetRingtoneService.RINGTONE_TYPE", type);
                startService(setRingtoneIntent);
            }
        }
        else
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    }

    /**
     * Takes the sound types 1, 2 and 4, not the menu groups 1 to 3; any other value throws. For
     * example, the alarm group 3 has become type 4 by the time it reaches here.
     */
    private String getRingtoneTypeName(int type) {
        int textId;
        switch (type) {
            case 1:
                textId = R.string.ringtone;
                break;
            case 2:
                textId = R.string.notification_sound;
                break;
            case 4:
                textId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(textId);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null)
            outState.putParcelable(GETTING_TRACK_INFO_KEY, trackInfoItem);
        outState.putString(LAST_BAD_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_POSITION, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(REFRESH_PROGRESS_KEY, refreshAnimating);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistIsExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Stops the timer and forces the label visible, so a stop never leaves the time hidden;
     * nothing happens before the label has been looked up.
     */
    private void resetBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Applies the mode to the service and local playlist, redraws the indicator and stores the
     * name, so later getRepeatMode calls return the new mode. A null or empty message skips the
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(newMode);

        if (playlist != null)
            playlist.repeatMode = newMode;

        updateRepeatIndicator(newMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button code; back or a tap
     * outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * SHUFFLE reorders the local playlist; SEQUENTIAL only sets the mode field here, and any
     * reordering is left to Playlist.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // When the activity adopted the service's playlist in onServiceConnected, both
                // references point to one object. That object was just shuffled above, and
                // hasSameOrder lets it skip a second reshuffle. With no local playlist, the
                // service copy is always reshuffled.
                boolean reshuffle = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
                if (reshuffle)
                    servicePlaylist.shuffle();
            }
        }

        // The mode is stored after it is applied, so the indicator, menus and later getShuffleMode
        // calls agree.
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * OFF sets the repeat icon with the inactive tint and returns early; ONE_TRACK uses the
     * repeat-one icon and ALL_TRACKS the repeat icon, both with the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        int tintColor;
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator == null)
            return;

        switch (mode) {
            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                tintColor = activeIconColor;
                break;
            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                tintColor = activeIconColor;
                break;
            case OFF:
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                return;

        }

        indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * SHUFFLE keeps the current drawable and only tints it active; SEQUENTIAL resets the shuffle
     * icon and tints it inactive.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        int tintColor;
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator == null)
            return;

        switch (mode) {
            case SHUFFLE:
                tintColor = activeIconColor;
                break;
            case SEQUENTIAL:
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                tintColor = inactiveIconColor;
                break;

        }

        indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * A stream title is added after a blank line, for example "Song", a blank line, then "Now on
     * air". Artist, album and year are always cleared, so those sections stay hidden.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo trackInfo) {
        String newline = System.getProperty("line.separator");
        trackInfoTitle = trackInfo.getStreamTitle().length() > 0
                ? item.title + newline + newline + trackInfo.getStreamTitle()
                : item.title;
        // Five lines: online or offline from status (any nonzero counts as online), current and
        // unique listeners, peak, maximum and bitrate.
        trackInfoShoutcast = new StringBuilder()
                .append(getString(trackInfo.status != 0
                        ? R.string.metadata_status_online
                        : R.string.metadata_status_offline)).append(newline)
                .append(getString(R.string.metadata_current_listeners,
                        trackInfo.currentListeners, trackInfo.uniqueListeners)).append(newline)
                .append(getString(R.string.metadata_peak_listeners,
                        trackInfo.peakListeners)).append(newline)
                .append(getString(R.string.metadata_max_listeners,
                        trackInfo.maxListeners)).append(newline)
                .append(getString(R.string.metadata_bitrate,
                        trackInfo.bitrate)).toString();
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description comes from the playlist item, not from the lookup result.
        trackInfoDescription = item.description;
    }

    /**
     * May be called from a lookup callback. Task and item are cleared at once so
     * onSaveInstanceState no longer records a running lookup, and the dialog work is posted to the
     * UI handler. TrackInfo.empty() is compared by identity; it and null show the item alone.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
        resetTrackInfo();
        if (uiHandler != null) {
            if (trackInfo == null || trackInfo == TrackInfo.empty()) {
                uiHandler.post(new NoMetadataRunnable(this, item));
                return;
            }
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the progress dialog rather than hiding it, so the next
                    // lookup builds a fresh one.
                    removeDialog(GETTING_TRACK_INFO);
                    fillTrackInfo(item, trackInfo);
                    // A fresh result starts at the top; showingTrackInfo is set before showDialog
                    // because fillTrackInfoViews does nothing while it is false.
                    prepareTrackInfoDialog();
                    showingTrackInfo = true;
                    showDialog(GET_TRACK_INFO);
                }
            });
        }
    }

    /**
     * The lookup has ended: it is no longer running, nor saved to be started again.
     */
    void resetTrackInfo() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * Resets the scroll for new results; a dialog restored after recreation keeps the saved
     * position instead.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == GET_TRACK_INFO)
            fillTrackInfoViews();
        else if (id == GETTING_TRACK_INFO)
            lookUpTrackInfo();
    }

    /**
     * Fills the track-info dialog's view from the fields, while the dialog is to be shown.
     */
    void fillTrackInfoViews() {
        if (!showingTrackInfo || trackInfoView == null)
            return;

        int visibility;
        TextView text;
        View textHeading;
        View textLine;

        text = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (text != null)
            text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

        textHeading = trackInfoView.findViewById(R.id.artist_heading);
        textLine = trackInfoView.findViewById(R.id.artist_line);
        text = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            visibility = View.VISIBLE;
            if (textHeading != null)
                textHeading.setVisibility(visibility);
            if (textLine != null)
                textLine.setVisibility(visibility);
            if (text != null) {
                text.setText(trackInfoArtist);
                text.setVisibility(visibility);
            }
        }
        else {
            visibility = View.GONE;
            if (textHeading != null)
                textHeading.setVisibility(visibility);
            if (textLine != null)
                textLine.setVisibility(visibility);
            if (text != null)
                text.setVisibility(visibility);
        }

        textHeading = trackInfoView.findViewById(R.id.album_heading);
        textLine = trackInfoView.findViewById(R.id.album_line);
        text = (TextView)trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            visibility = View.VISIBLE;
            if (textHeading != null)
                textHeading.setVisibility(visibility);
            if (textLine != null)
                textLine.setVisibility(visibility);
            if (text != null) {
                text.setText(trackInfoAlbum);
                text.setVisibility(visibility);
            }
        }
        else {
            visibility = View.GONE;
            if (textHeading != null)
                textHeading.setVisibility(visibility);
            if (textLine != null)
                textLine.setVisibility(visibility);
            if (text != null)
                text.setVisibility(visibility);
        }

        textHeading = trackInfoView.findViewById(R.id.year_heading);
        textLine = trackInfoView.findViewById(R.id.year_line);
        text = (TextView)trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
            visibility = View.VISIBLE;
            if (textHeading != null)
                textHeading.setVisibility(visibility);
            if (textLine != null)
                textLine.setVisibility(visibility);
            if (text != null) {
                text.setText(trackInfoYear);
                text.setVisibility(visibility);
            }
        }
        else {
            visibility = View.GONE;
            if (textHeading != null)
                textHeading.setVisibility(visibility);
            if (textLine != null)
                textLine.setVisibility(visibility);
            if (text != null)
                text.setVisibility(visibility);
        }

        textHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        textLine = trackInfoView.findViewById(R.id.shoutcast_line);
        text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            visibility = View.VISIBLE;
            if (textHeading != null)
                textHeading.setVisibility(visibility);
            if (textLine != null)
                textLine.setVisibility(visibility);
            if (text != null) {
                text.setText(trackInfoShoutcast);
                text.setVisibility(visibility);
            }
        }
        else {
            visibility = View.GONE;
            if (textHeading != null)
                textHeading.setVisibility(visibility);
            if (textLine != null)
                textLine.setVisibility(visibility);
            if (text != null)
                text.setVisibility(visibility);
        }

        textHeading = trackInfoView.findViewById(R.id.description_heading);
        textLine = trackInfoView.findViewById(R.id.description_line);
        text = (TextView)trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            visibility = View.VISIBLE;
            if (textHeading != null)
                textHeading.setVisibility(visibility);
            if (textLine != null)
                textLine.setVisibility(visibility);
            if (text != null) {
                text.setText(trackInfoDescription);
                text.setVisibility(visibility);
                // The scroll is posted so it runs after the description has been laid out; without
                // a description the saved position is not applied.
                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        }
        else {
            visibility = View.GONE;
            if (textHeading != null)
                textHeading.setVisibility(visibility);
            if (textLine != null)
                textLine.setVisibility(visibility);
            if (text != null)
                text.setVisibility(visibility);
        }
    }

    /**
     * Starts the lookup of trackInfoItem while the progress dialog is shown.
     */
    private void lookUpTrackInfo() {
        final AudioItem item = trackInfoItem;
        // With no item, as when the lookup was cancelled before the dialog came back, only the
        // progress dialog is dropped.
        if (item == null) {
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(GETTING_TRACK_INFO);
                    }
                });
            }
            return;
        }

        // A live stream whose uri equals lastBadHtml skips the online lookup and shows the
        // dialog with TrackInfo.empty(). A null uri also takes this path, because
        // isDifferentFromLastBad returns false for null.
        if (item.source.isLive()) {
            if (isDifferentFromLastBad(item.uri)) {
                trackInfoItem = item;
                // Online lookup for live streams: the listener receives the result for this item,
                // and the error runnable handles failures.
                OnlineInfoTask task = new OnlineInfoTask(new OnlineInfoListener(this, item), new TrackInfoErrorRunnable(this));
                trackInfoTask = task;
                task.execute(new String[] { item.uri });
            }
            else
                showTrackInfo(item, TrackInfo.empty());
        }
        else {
            trackInfoItem = item;
            // Non-live items use a metadata callback, shared by the asset and stream branches
            // below.
            MetadataCallback infoCallback = new TrackMetadataCallback(this, item);
            // Asset paths are relative to the playlist folder; for example, folder "music"
            // and uri "a.mp3" open "music/a.mp3". An empty or null folder leaves the uri
            // as is. A dialog restored while the playlist still loads takes the folder the
            // playlist gets.
            if (item.isAsset()) {
                AssetInfoTask task = new AssetInfoTask(infoCallback, new TrackInfoErrorRunnable(this));
                trackInfoTask = task;
                try {
                    String filename = item.uri;
                    String folder = playlist != null ? playlist.folder : "Audio284603/playlist_771127_633959_284603";
                    if (folder != null && !"".equals(folder))
                        filename = folder + "/" + filename;
                    AssetFileDescriptor descriptor = getAssets().openFd(filename);
                    // The opened descriptor goes to the task, which reads the metadata from the
                    // asset.
                    task.execute(new AssetFileDescriptor[]{descriptor});
                }
                catch (IOException e) {
                    // If the asset cannot be opened, the dialog still appears with the
                    // item title and description alone.
                    e.printStackTrace();

                    // The lookup is cleared at once, as in resetTrackInfo, so it is neither saved
                    // nor restarted.
                    trackInfoTask = null;
                    trackInfoItem = null;
                    if (uiHandler != null)
                        uiHandler.post(new NoMetadataRunnable(this, item));
                }
            }
            else {
                // Any other non-live item is looked up from its uri as a stream.
                StreamInfoTask task = new StreamInfoTask(infoCallback, new TrackInfoErrorRunnable(this));
                trackInfoTask = task;
                task.execute(new String[] { item.uri });
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup and clears the item, so no
                // result is shown later and the lookup is not restarted after recreation.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO);
                        }
                    }
                });
                return progress;
            case GET_TRACK_INFO:
                // The view is inflated anew each time the dialog is created; fillTrackInfoViews
                // writes into this instance.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so the dialog is not
                                // saved as showing.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            default:
                break;
        }

        return super.onCreateDialog(id);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // After the delayed load the content ad is loaded into this screen's ad container.
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
            menu.removeItem(R.id.share);
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
                startRefreshSpinner();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int itemId = item.getItemId();
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        switch (itemId) {
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                // Always reports that there is no current track to go to.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_off:
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_all:
                // No message is passed, so picking a repeat mode from the menu shows no toast;
                // without a playlist nothing changes and the item goes to super.
                String toastMessage = null;
                if (playlist != null) {
                    switch (itemId) {
                        case R.id.repeat_mode_all:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            break;
                        case R.id.repeat_mode_single:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            break;
                        case R.id.repeat_mode_off:
                        default:
                            repeatMode = Playlist.RepeatMode.OFF;
                            break;
                    }

                    setRepeatMode(repeatMode, toastMessage);
                    handled = true;
                }
                break;
            case R.id.refresh:
                // The scroll position is saved first, then the manager rebuilds and saves the
                // playlist; the spinner runs until it reports back.
                handled = true;
                savePlaybackState();
                expandPlaylist();
                break;
            case R.id.share:
                handled = true;
                String shareText = "";
                // While a track is loaded, the share text is the service's now-playing text plus a
                // shareable uri; otherwise it is built from the playlist's current item. With
                // nothing found, the screen label is used.
                if (audioService != null && audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, title);
                    AudioItem playlistItem = audioService.getCurrentTrack();
                    if (playlistItem != null && playlistItem.hasShareableUri()) {
                        if (shareText.length() > 0)
                            shareText = shareText + " ";
                        shareText = shareText + playlistItem.uri;
                    }
                }
                else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem playlistItem = playlist.getCurrentItem();
                        shareText = buildNowPlayingText(playlistItem);
                    }
                }
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, LabelProvider.getLabel(this, labelId));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;
        }

        if (!handled) {
            if (!super.onOptionsItemSelected(item))
                return false;
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)  {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int itemId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = submenu.findItem(itemId);
                if (subItem != null)
                    subItem.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem subItem = submenu.findItem(itemId);
                if (subItem != null)
                    subItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Appends artist, album and year in brackets, then a shareable uri. For example, title
     * "Intro", artist "Band" and album "Live" give "Intro (Band, Live)". An item without a title
     * uses its uri, and the text is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem lastPlayedItem) {
        String nowPlaying = "";
        if (lastPlayedItem != null) {
            String title = lastPlayedItem.title;
            if (title != null && title.length() > 0) {
                String album = lastPlayedItem.album;
                String artist = lastPlayedItem.artist;
                String year = lastPlayedItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String tickerText = title + " (";
                    if (hasArtist) {
                        tickerText += artist;
                        if (hasAlbum) {
                            tickerText += ", ";
                            tickerText += album;
                        }

                        if (hasYear) {
                            tickerText += ", ";
                            tickerText += year;
                        }
                    }
                    else if (hasAlbum) {
                        tickerText += album;
                        if (hasYear) {
                            tickerText += ", ";
                            tickerText += year;
                        }
                    }
                    else if (hasYear) {
                        tickerText += year;
                    }

                    title = tickerText + ")";
                }

                if (lastPlayedItem.hasShareableUri()) {
                    if (title.length() > 0)
                        title += " ";
                    title += lastPlayedItem.uri;
                }

                nowPlaying = title;
            }
            else {
                String uri = lastPlayedItem.uri;
                if (uri != null && uri.length() > 0)
                    nowPlaying = lastPlayedItem.uri;
            }
        }

        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio284603_activity_title);

        ViewStub controlsStub = findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id rather than replacing it.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null)
                controlsStub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton stopButton = findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        playlistView = findViewById(R.id.recycler);
        // Row changes do not resize the list view, so setHasFixedSize lets RecyclerView skip
        // re-measuring it.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (labelId == -1)
            labelId = LabelProvider.getLabelId(this);

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // A track-info dialog is being restored when it was showing or when a lookup was still
            // pending at save time.
            restoringTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_KEY);
            trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (trackInfoItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_POSITION, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // The saved title is shown again before the service reconnects.
            if (statusText != null)
                setTrackTitle(statusText);
            refreshAnimating = savedInstanceState.getBoolean(REFRESH_PROGRESS_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistIsExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }
        else
            restoringTrackInfo = false;

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK_KEY, -1);
        }
        pendingAutoPlay = false;

        if (!Audio284603_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio284603_track_types, R.array.Audio284603_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // A saved playlist up to 86400000 ms (24 hours) old is loaded; while a track-info
                // dialog is being restored, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else {
                // A fixed playlist is built here from the four resource arrays with the stored
                // modes; its id is the class name, as in expandPlaylist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio284603/playlist_771127_633959_284603";
                Playlist.PlaylistExpander loaded = expander.addTracks(this,
                        R.array.Audio284603_track_files,
                        R.array.Audio284603_track_titles,
                        R.array.Audio284603_track_descriptions,
                        R.array.Audio284603_track_types);
                loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.id = this.getClass().getName();
                playlist = loaded.build();
                refreshPlaylistAdapter();
            }
        }
        else {
            // The manager is already loading or expanding, so the playlist will arrive by
            // broadcast; a fresh start works out the flags, and a restored one keeps the saved
            // flags.
            if (savedInstanceState == null)
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio284603_track_types, R.array.Audio284603_track_files);
            if (Audio284603_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
        // -1 tells applyThemeColors to take the icon colour from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio284603_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action binds without choosing a track, with player type 0.
            Intent intent = new Intent("com.quaririo.masteranburungkacer.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.quaririo.masteranburungkacer.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound) {
            Intent intent = new Intent("com.quaririo.masteranburungkacer.AudioCache.action.START", null, this, AudioCacheService.class);
            // The flag follows the bind result, so a refused binding is tried again on the next
            // start.
            cacheServiceBound = bindService(intent, cacheServiceConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quaririo.masteranburungkacer.broadcast.STATE_CHANGED");
            filter.addAction("com.quaririo.masteranburungkacer.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.quaririo.masteranburungkacer.broadcast.POSITION_CHANGED");
            filter.addAction("com.quaririo.masteranburungkacer.broadcast.TRACK_CHANGED");
            filter.addAction("com.quaririo.masteranburungkacer.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quaririo.masteranburungkacer.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.quaririo.masteranburungkacer.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quaririo.masteranburungkacer.Audio284603.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.quaririo.masteranburungkacer.Audio284603.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.quaririo.masteranburungkacer.Audio284603.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.quaririo.masteranburungkacer.Audio284603.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.quaririo.masteranburungkacer.Audio284603.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quaririo.masteranburungkacer.AudioCache.broadcast.LOADED");
            filter.addAction("com.quaririo.masteranburungkacer.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.quaririo.masteranburungkacer.AudioCache.broadcast.DELETED");
            filter.addAction("com.quaririo.masteranburungkacer.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // With no service yet the idle state shows; onServiceConnected redraws once the service
        // arrives.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Binding again on start restarts the blinking of a paused track.
        resetBlink();

        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistIsExpandable) {
            if (!Audio284603_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        // The sync task is cancelled before the cache service is unbound, since it reads the
        // service's records.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again and rewrites the title.
        titleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * -1 derives the active colour from the toolbar theme; a theme id of 0 leaves the current
     * colour. The inactive colour always comes from the active one via the theme when there is
     * one. Transport controls and texts take the active tint, the mode indicators the inactive
     * one.
     */
    private void applyThemeColors(int defaultIconColor) {
        if (defaultIconColor == -1) {
            int theme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                defaultIconColor = ThemeAttrs.getIconColor(ThemeAttrs.createThemedContext(this, theme));
                activeIconColor = defaultIconColor;
            }
        }
        else
            activeIconColor = defaultIconColor;

        inactiveIconColor = activeIconColor;
        int theme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveIconColor = ThemeAttrs.getInactiveColor(ThemeAttrs.createThemedContext(this, theme), activeIconColor);
        }

        ImageView play = findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

        TextView title = findViewById(R.id.track_title);
        if (title != null)
            title.setTextColor(activeIconColor);
        TextView time = findViewById(R.id.time_current);
        if (time != null)
            time.setTextColor(activeIconColor);

        ImageView prev = findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        ImageView next = findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);

        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);

        TextView duration = findViewById(R.id.time_total);
        if (duration != null)
            duration.setTextColor(activeIconColor);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int defaultIconColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(defaultIconColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Hands the manager an empty playlist with this screen's path, modes and id, then asks it to
     * expand the resource arrays into it and save the result to the playlist file; the spinner
     * runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.quaririo.masteranburungkacer.Audio284603.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio284603_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio284603/playlist_771127_633959_284603";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = this.getClass().getName();
        Audio284603_PlaylistManager.setCurrentPlaylist(expander.build());
        serviceIntent.putExtra("com.quaririo.masteranburungkacer.PlaylistManager.extra.FILES_RES_ID", R.array.Audio284603_track_files);
        serviceIntent.putExtra("com.quaririo.masteranburungkacer.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio284603_track_titles);
        serviceIntent.putExtra("com.quaririo.masteranburungkacer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio284603_track_descriptions);
        serviceIntent.putExtra("com.quaririo.masteranburungkacer.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio284603_track_types);
        serviceIntent.putExtra("com.quaririo.masteranburungkacer.PlaylistManager.extra.FILENAME", "Audio284603_playlist.json");
        serviceIntent.putExtra("com.quaririo.masteranburungkacer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        startRefreshSpinner();
    }

    /**
     * The playlist is handed over as the manager's current one before the SAVE intent starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.quaririo.masteranburungkacer.Audio284603.PlaylistManager.action.SAVE", null, this, Audio284603_PlaylistManager.class);
        intent.putExtra("com.quaririo.masteranburungkacer.PlaylistManager.extra.FILENAME", "Audio284603_playlist.json");
        Audio284603_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
     * receiver expand the playlist instead.
     */
    private void loadPlaylist(long validMilliseconds) {
        Intent serviceIntent = new Intent("com.quaririo.masteranburungkacer.Audio284603.PlaylistManager.action.LOAD", null, this, Audio284603_PlaylistManager.class);
        serviceIntent.putExtra("com.quaririo.masteranburungkacer.PlaylistManager.extra.FILENAME", "Audio284603_playlist.json");
        serviceIntent.putExtra("com.quaririo.masteranburungkacer.PlaylistManager.extra.MAX_AGE_MILLISECS", validMilliseconds);
        startService(serviceIntent);
    }

    /**
     * Creates the adapter on first use or swaps in the new playlist, syncs the cache records,
     * restores the saved scroll row, then runs a waiting autoplay request.
     */
    private void refreshPlaylistAdapter() {
        if (playlistView == null)
            return;

        if (playlistView.getAdapter() == null)
            playlistView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio284603));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        syncCache();

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay starts only when the service is stopped, or paused on a different
                // playlist; a track paused in this playlist is left paused. The request is dropped
                // either way.
                boolean canPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
                if (canPlay)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else if (pendingAutoPlay) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean canPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
                if (canPlay)
                    playTrack(0);
            }
            else
                return;

            pendingAutoPlay = false;
        }
    }

    // Hands a freshly loaded playlist to the audio service, keeping the current track position.
    private void mergeWithNowPlaying(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // The service's list is compared with the activity's previous playlist, which
                // callers have not replaced yet in the service.
                Playlist.ensureInitialized();
                // When the service holds a different list that is still the same playlist as the
                // new one, its current track is located in the new list; a list that is not the
                // same playlist is left alone.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    int index = servicePlaylist.getCurrentIndex();
                    // The service index is kept when it still points at the playing track;
                    // otherwise the track is searched by item, then by uri. For example, a track
                    // at index 2 in the old list found at 5 in the new one sets index 5.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentTrack())) {
                        AudioItem current = audioService.getCurrentTrack();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(current.uri);
                        }
                        else
                            index = -1;
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new playlist takes the service's playback state, and the service takes the
                // new list with its resume position cleared.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Handles the playlist manager's replies: a loaded or expanded playlist replaces the current
     * one, and a failure to load triggers an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.quaririo.masteranburungkacer.Audio284603.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean mergeChanges = true;
                // mergeChanges is worked out before the playlist is replaced: false when there is
                // no service, or when the service holds a different playlist from the old local
                // one.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    mergeChanges = false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio284603_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded playlist takes the stored modes, since preferences are the source
                    // of truth for shuffle and repeat.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeWithNowPlaying(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist is saved back at once through the manager.
                    savePlaylist();

                    if (mergeChanges) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    updatePlaybackUi();

                    // A paused track in the newly adopted playlist starts its time label blinking.
                    if (audioService != null && isPlaylistActive()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused)
                            blinkTimer.start();
                    }
                }
            }
            else if ("com.quaririo.masteranburungkacer.Audio284603.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.quaririo.masteranburungkacer.Audio284603.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED but without saving, since expandPlaylist asks
                // the manager to save after expanding; the spinner stops afterwards even when no
                // playlist came back.
                boolean mergeChanges = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    mergeChanges = false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio284603_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeWithNowPlaying(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (mergeChanges) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                stopRefreshSpinner();
            }
            else if ("com.quaririo.masteranburungkacer.Audio284603.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.quaririo.masteranburungkacer.Audio284603.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws on an unknown status name. Only ERROR_EXPANDING stops the
                // spinner; other errors are ignored here.
                String stringPlaylistStatus = intent.getStringExtra("com.quaririo.masteranburungkacer.PlaylistManager.extra.STATUS");
                if (stringPlaylistStatus != null) {
                    PlaylistStatus playlistStatusExtra = PlaylistStatus.valueOf(stringPlaylistStatus);
                    switch (playlistStatusExtra) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            return;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.quaririo.masteranburungkacer.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.quaririo.masteranburungkacer.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * A loaded cache file is synced with the playlist, an error with a message is shown, and any
     * other change of a record redraws the list.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.quaririo.masteranburungkacer.AudioCache.broadcast.LOADED".equals(action))
                syncCache();
            else if ("com.quaririo.masteranburungkacer.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.quaririo.masteranburungkacer.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0)
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
            else if (playlistView != null && playlistView.getAdapter() != null)
                playlistView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Ignores every broadcast while this playlist is not the service's, so another screen's
     * playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playlistActive = isPlaylistActive();
            if (!playlistActive)
                return;

            if ("com.quaririo.masteranburungkacer.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.quaririo.masteranburungkacer.extra.STATE");
                // valueOf throws if the extra is missing or not a state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Playing redraws everything, which also restarts position polling, and stops
                    // the blink.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    case Stopped:
                        // The seek bar is looked up again because onStop drops it.
                        if (seekBar == null)
                            seekBar = findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();
                        // The title is blanked on stop unless it already shows the placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Preparing:
                        // While preparing, the service's now-playing text is shown and Pause
                        // appears before the track has loaded.
                        if (audioService != null) {
                            String currentTitle = audioService.getNowPlayingText();
                            setTrackTitle(currentTitle);
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows so their state icons follow.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.quaririo.masteranburungkacer.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra moves the bar and label to 0.
                    int position = intent.getIntExtra("com.quaririo.masteranburungkacer.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.quaririo.masteranburungkacer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.quaririo.masteranburungkacer.extra.NOW_PLAYING_TEXT");
                // An empty text shows the placeholder; when the service is stopped and a real
                // title is already showing, the title is blanked instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    nowPlayingText = "";
                setTrackTitle(nowPlayingText);
            }
            else if ("com.quaririo.masteranburungkacer.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.quaririo.masteranburungkacer.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.quaririo.masteranburungkacer.extra.ERROR_MESSAGE");
                // Errors from the service appear in the title line; a null message leaves it
                // unchanged.
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

}
