package com.quaririo.masteranburungkacer;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Load, expand, and save Playlists.  Loading is only done if the playlist is not older than
 * the specified maximum age (in milliseconds).
 */
public class Audio284603_PlaylistManager extends IntentService {
    // Allows only one Intent to be processed at a time so that main activity
    // and other callers won't clobber each other.
    // And only one Loader or Expander can be in existence at any one time per this Manager.

    // Shared preference file and key prefix.
    private static final String PREFERENCE_FILE_PREFIX = "com.quaririo.masteranburungkacer.Audio284603";
    private static final String PREFS_NAME = PREFERENCE_FILE_PREFIX
            + ".PlaylistManager";
    /**
     * This prefix is exposed through getPrefsKeyPrefix for keys stored by other components.
     */
    private static final String PREFS_PREFIX = PREFS_NAME + ".";

    private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * Extras use this prefix, while actions and broadcasts use PREFERENCE_FILE_PREFIX; senders and
     * receivers must use these constants rather than literal strings.
     */
    private static final String INTENT_PREFIX = "com.quaririo.masteranburungkacer.PlaylistManager";
    static final String ACTION_LOAD = PREFERENCE_FILE_PREFIX
            + ".PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = PREFERENCE_FILE_PREFIX
            + ".PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = PREFERENCE_FILE_PREFIX
            + ".PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = PREFERENCE_FILE_PREFIX
            + ".PlaylistManager.action.CANCEL";
    static final String EXTRA_FILENAME = INTENT_PREFIX
            + ".extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = INTENT_PREFIX
            + ".extra.PLAYLIST_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = INTENT_PREFIX
            + ".extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = INTENT_PREFIX
            + ".extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = INTENT_PREFIX
            + ".extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = INTENT_PREFIX
            + ".extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = INTENT_PREFIX
            + ".extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = INTENT_PREFIX
            + ".extra.SAVE_AFTER_EXPANDING";

    static final String EXTRA_STATUS = INTENT_PREFIX
            + ".extra.STATUS";

    private static final String BROADCAST_PREFIX = PREFERENCE_FILE_PREFIX
            + ".PlaylistManager.broadcast";
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
            + ".PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
            + ".PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
            + ".PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
            + ".PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX
            + ".ERROR";

    private LocalBroadcastManager broadcastManager;

    // The actual current (loaded from a file or expanded) Playlist.
    private static Playlist currentPlaylist = null;

    // Instance of PlaylistLoader
    private volatile Playlist.PlaylistLoader loader;

    // Instance of PlaylistExpander
    private volatile Playlist.PlaylistExpander expander;

    // True when cancelled, set to true by ACTION_CANCEL.
    private volatile boolean cancelled=false;

    // Current status; for example, loading or expanding the Playlist.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio284603_PlaylistManager() {
        // IntentService uses this name for its single worker thread, which handles intents one at
        // a time in arrival order.
        super("Audio284603_PlaylistManager");
    }

    /**
     * Create an Intent for loading a Playlist file with this Manager.
     *
     * @param context
     *            the context for creating the Intent.
     * @param filename
     *            filename.
     * @return an Intent for loading a Playlist file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component makes sure the intent reaches this service.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio284603_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of zero means the Playlist never goes stale.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return(intent);
    }

    /**
     * Load a Playlist from the specified file.  If the Playlist is stale, then return null.
     * Can be used by a non-Activity.
     *
     * @param filename file from which to read the Playlist.
     * @param maxAgeMilliseconds maximum age of the Playlist, or 0 for no limit.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long nowMilliseconds = System.currentTimeMillis();
                loader.open(this, filename);
                // If the loader reports cancelled or failed, the status is left at LOADING and
                // null is returned, so the caller sends PLAYLIST_NOT_LOADED with status LOADING.
                if ((!loader.isCancelled()) && (!loader.isFailed())) {
                    // Age is measured from the time taken before the load, so time spent reading
                    // the file doesn't count. A saved time later than now also counts as stale.
                    // For example, with a 24-hour limit, a file saved 25 hours ago is stale, and
                    // one saved 1 hour ago is fresh.
                    if ((maxAgeMilliseconds > 0) && ((nowMilliseconds - loader.timestamp < 0)
                            || (nowMilliseconds - loader.timestamp > maxAgeMilliseconds))) {
                        // Don't load a stale Playlist from a local file.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return(playlist);
    }

    /**
     * Restore our status from preferences.  Can be used by a non-Activity.
     *
     * @return stored status, or {@link PlaylistStatus#UNKNOWN} if never stored.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREFS_KEY_STATUS)) {
            // The stored string must match a PlaylistStatus constant name; otherwise Enum.valueOf
            // throws IllegalArgumentException.
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return(status);
    }

    public static String getPrefsKeyPrefix()
    {
        return PREFS_PREFIX;
    }

    /**
     * The current playlist is static, so it outlives a destroyed service instance and is shared
     * with every caller in the process.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Save the specified Playlist to a file with the specified filename.
     * @param playlist Playlist to save.
     * @param filename filename with which to save the Playlist.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // An empty or null filename, or no playlist, is reported as ERROR_SAVING without touching
        // any file.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // Construct a Loader and save the Playlist.
            setStatus(PlaylistStatus.SAVING);
            // The loader built for saving replaces any earlier loader, so a later cancel or
            // onDestroy acts on this one.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.writeTo(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Save our current status in a Preferences file.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Status is kept in shared preferences as well as the field, so the static
        // isExpanding-style helpers can read it from any component without a reference to this
        // service. commit() writes synchronously, so a read right after this call sees the new
        // value.
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Send a broadcast with our error status.  Provide any given
     * filename and playlistID with which to augment the broadcast.
     * @param filename broadcast filename, or <code>null</code>.
     * @param playlistID broadcast playlistID, or <code>null</code>.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status field goes into the broadcast, so setStatus must be called before
        // broadcastError.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Let callers know what the current Playlist is.
     */
    static Playlist getCurrentPlaylist() {
        return(currentPlaylist);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return(getStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStoredStatus(contextWrapper);
        return((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStoredStatus(contextWrapper);
        return((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // This must be set before any intent is handled, since every broadcast goes through it;
        // local broadcasts stay inside this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left to finish so the file isn't cut short; an expander is
        // cancelled regardless of status.
        if (status != PlaylistStatus.SAVING) {
            // Don't stop a PlaylistLoader from saving the current Playlist.
            if ((loader != null) && ((loader.isPending()) || (loader.isRunning()))) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) && ((expander.isPending()) || (expander.isRunning()))) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Service (playlist manager) long-running work goes here.
     *
     * @param intent
     *            the intent to process, with action not <code>null</code> and
     *            action-specific extras.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Load a previously saved Playlist.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A load intent built without this extra falls back to 86400000 ms (24 hours);
                // createLoadIntent always puts 0, which disables the age check.
                long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

                    // Only continue to use the loaded Playlist as the current playlist if not cancelled.
                    if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
                        // Whoops, we were cancelled; so cancel the load ... and don't use what was loaded.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only after a successful, uncancelled
                            // load.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here explains why nothing was loaded, such as STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                // Expand a partially loaded Playlist.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist expandedPlaylist = null;
                // Update the current playlist.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    // The ID is captured before expansion so the error broadcast can name the
                    // playlist even when no expanded playlist was produced.
                    String playlistId = playlist.id;
                    // Missing resource IDs default to 0, and getStringArray(0) throws
                    // Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so saveAfterExpanding can be true with no
                    // filename, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = ((!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // Only process if we should and can
                    if (cancelled) {
                        // Whoops, we were cancelled; so cancel the expansion.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Create an expander for the partially loaded Playlist.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Leave the updating of the playlists to:
                                // (a) this PlaylistManager
                                // (b) the AudioService
                                // Copy the expansion settings from the Playlist to the expander.
                                expander.url = playlist.url;
                                expander.breakFrequency = playlist.breakFrequency;
                                expander.breakFilename = playlist.breakFilename;
                                expander.maxTracks = playlist.maxTracks;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
                                        // Only get the expanded Playlist.
                                        .build();
                            }
                        }
                    }

                    // If been cancelled whilst expanding, then bail out.
                    if ((expander != null) && (expander.isCancelled())) {
                        // Whoops, we were cancelled; so cancel the expansion.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Let the AudioService know the Playlist has been expanded.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // Saving runs on this same worker thread after the EXPANDED broadcast, so
                        // listeners may see EXPANDED before SAVED or ERROR.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Save the current Playlist to the given filename.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }

        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect on the running load or expansion at once instead of waiting behind it in the
        // worker queue.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            // This flag is not cleared anywhere in this class, so later intents handled by this
            // same instance also see it as cancelled.
            cancelled = true;

            // Cancel the loader.
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            // Cancel the current expander.
            if (expander != null) {
                expander.cancel();
            }

            // Stop this service too.
            stopSelf();
        }
        // The cancel intent is still queued through the superclass; onHandleIntent then ignores
        // ACTION_CANCEL.
        return(super.onStartCommand(intent, flags, startId));
    }


}
