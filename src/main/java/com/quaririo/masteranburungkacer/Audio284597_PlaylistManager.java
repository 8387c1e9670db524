/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread. It can load a saved
 * playlist with an optional age limit, expand the current playlist with tracks taken from
 * string-array resources, and write a playlist to a file. Each job moves a status through
 * setStatus, which stores it both in a field and in shared preferences so that the static is…
 * helpers can poll it from elsewhere. Results go to the static currentPlaylist and to
 * AudioService, and every outcome is announced by a local broadcast. A cancel intent is caught in
 * onStartCommand on the main thread, where it flags the running loader or expander and stops the
 * service.
 */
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

public class Audio284597_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and by the static getters, so a playlist loaded or expanded here
     * stays visible after the service is destroyed.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onDestroy reads it on the main thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Kept in fields so that onStartCommand and onDestroy, running on the main thread, can cancel
     * whichever loader or expander the worker is using. savePlaylist also reuses the loader field
     * for writing.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;

    /**
     * Set on the main thread by a cancel intent and read by the worker between steps.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    // action
    public static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    /**
     * Action and broadcast names are built from getPrefix(), while the extra keys below are full
     * literals with a different prefix, so callers should use these constants rather than rebuild
     * the strings.
     */
    public static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    // broadcast
    public static final String BROADCAST_PLAYLIST_LOADED = getPrefix() +
            "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() +
            "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() +
            "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = getPrefix() +
            "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = getPrefix() +
            "broadcast.ERROR";

    // extra
    public static final String EXTRA_FILENAME =
            "com.quaririo.masteranburungkacer.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID =
            "com.quaririo.masteranburungkacer.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID =
            "com.quaririo.masteranburungkacer.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.quaririo.masteranburungkacer.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.quaririo.masteranburungkacer.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.quaririo.masteranburungkacer.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.quaririo.masteranburungkacer.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.quaririo.masteranburungkacer.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS =
            "com.quaririo.masteranburungkacer.PlaylistManager.extra.STATUS";

    /**
     * Preferences file holding the last status under PREFS_KEY_STATUS, which readStatus reads
     * back.
     */
    private static final String PREFS_NAME =
            "com.quaririo.masteranburungkacer.Audio284597.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * Any max age at or below this value turns off the staleness check in loadPlaylist.
     */
    static final long NO_MAX_AGE = 0L;

    public Audio284597_PlaylistManager() {
        super("Audio284597_PlaylistManager");
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        // A null intent has no action, so it is simply ignored.
        if (workIntent == null)
            return;

                String action =
                        workIntent.getAction();

                if (ACTION_LOAD.equals(action)) {
                    setStatus(PlaylistStatus.LOADING);

                    String filename = workIntent.getStringExtra(EXTRA_FILENAME);
                    // Without the extra, the age limit is 86,400,000 ms, which is 24 hours.
                    long maxAge = workIntent.getLongExtra(
                            EXTRA_MAX_AGE_MILLISECS,
                            86400000L
                    );

                    // Rejected before any loader is created, and broadcast as BROADCAST_ERROR with
                    // status ERROR_LOADING.
                    if (filename == null || "".equals(filename)) {
                        setStatus(PlaylistStatus.ERROR_LOADING);

                        broadcastError(filename, null);
                        return;
                    }

                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // This check runs after the load has finished, so a cancel that arrives
                    // mid-read still throws the result away here. By then
                    // AudioService.onPlaylistLoaded may already have been called inside
                    // loadPlaylist.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || (
                            (expander != null) && expander.isCancelled()
                    )) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                        return;
                    }

                    // EXTRA_STATUS carries whatever status loadPlaylist left behind, for example
                    // STALE, NOT_FOUND or ERROR_LOADING. It stays LOADING when the loader reported
                    // cancellation or failure without throwing.
                    if (playlist == null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra(EXTRA_STATUS, status.name());
                        localIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(localIntent);
                        return;
                    }

                    if (playlist != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast is sent, so receivers that call
                        // getCurrentPlaylist() see the new playlist. The status stays at FRESH, as
                        // set in loadPlaylist.
                        setCurrentPlaylist(playlist);
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(localIntent);
                    }
                } else if (ACTION_EXPAND.equals(action)) {
                    setStatus(PlaylistStatus.EXPANDING);

                    // Expansion builds on the current playlist, so a load or expand must already
                    // have set it. Otherwise the job ends with ERROR_EXPANDING.
                    Playlist playlist = currentPlaylist;
                    Playlist expandedPlaylist = null;
                    if (playlist != null) {
                        String playlistId = playlist.id;
                        Resources resources = getResources();
                        String[] files;
                        String[] titles;
                        String[] descriptions;
                        String[] trackTypes;
                        // Missing resource IDs default to 0.
                        int filesResID = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                        int titlesResID = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                        int descriptionsResID = workIntent.getIntExtra(
                                EXTRA_DESCRIPTIONS_RES_ID,
                                0
                        );
                        int trackTypesResID = workIntent.getIntExtra(
                                EXTRA_TRACK_TYPES_RES_ID,
                                0
                        );

                        String filename = workIntent.getStringExtra(EXTRA_FILENAME);
                        // A null filename passes this test. With the flag set it then reaches
                        // savePlaylist, which rejects it with ERROR_SAVING.
                        boolean saveAfterExpanding = !"".equals(filename) && workIntent.getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING,
                                false
                        );

                        if (cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlist.id);
                        } else if (playlist != null && resources != null) {
                            // Assigned to the field before addTracks runs, so a cancel intent can
                            // reach it while tracks are being added.
                            expander = new Playlist.PlaylistExpander(
                                    playlist.id,
                                    playlist.name
                            );
                            if (expander != null) {
                                files = resources.getStringArray(filesResID);
                                titles = resources.getStringArray(titlesResID);
                                descriptions = resources.getStringArray(
                                        descriptionsResID
                                );
                                trackTypes = resources.getStringArray(
                                        trackTypesResID
                                );
                                // The builder receives only the id and name, so the other
                                // descriptive fields are copied over from the current playlist.
                                expander.description = playlist.description;
                                expander.info = playlist.info;
                                expander.author = playlist.author;
                                expander.notes = playlist.notes;
                                expandedPlaylist = expander.addTracks(
                                        files,
                                        titles,
                                        descriptions,
                                        trackTypes
                                ).build();
                            }
                        }
                        // Catches a cancellation that happened while addTracks or build was
                        // running, using the id captured before expansion began.
                        if (expander != null &&
                                expander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                            return;
                        }

                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            AudioService.onPlaylistExpanded(expandedPlaylist);
                        } else if (cancelled) {
                            return;
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                            return;
                        }

                        if (expandedPlaylist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before receivers are
                            // told, as is done for a load.
                            setCurrentPlaylist(expandedPlaylist);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            broadcastManager.sendBroadcast(localIntent);
                        }

                        // Saving comes after the EXPANDED broadcast, so the status goes from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(
                                    expandedPlaylist,
                                    filename
                            );
                        }

                    } else {
                        // Reached when there is no current playlist. The error broadcast then
                        // carries neither a filename nor an id.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, null);
                        return;
                    }

                } else if (ACTION_SAVE.equals(action)) {
                    // savePlaylist sets SAVING again itself, and its checks handle a null current
                    // playlist or filename.
                    setStatus(PlaylistStatus.SAVING);

                    String filename = workIntent.getStringExtra(EXTRA_FILENAME);

                    savePlaylist(currentPlaylist, filename);
                } else if (ACTION_CANCEL.equals(action)) {
                    // cancelling is handled in onStartCommand
                }
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // onCreate runs before any start command, so this field is set before any handler sends a
        // broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = null;

        if (intent != null) {
            action = intent.getAction();
        }

        // This runs on the main thread as intents arrive, before they are queued, so a cancel
        // reaches the loader or expander while the worker is still busy with an earlier job. The
        // intent is still passed to super, and onHandleIntent ignores it.
        if (intent != null && ACTION_CANCEL.equals(action)) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // Stops the service, which calls onDestroy once the current job returns.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Because savePlaylist also uses the loader for writing, its state is left alone while a
        // save is under way, and only a pending or running read is marked cancelled.
        if (!PlaylistStatus.SAVING.equals(status)
                && loader != null && (
                loader.isPending() || loader.isRunning())
        ) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Every status change passes through here, so the field and the stored copy stay in step.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;

        SharedPreferences prefs = getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE
        );

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY_STATUS, value.name());
                // commit writes synchronously, so the stored status is in place before the
                // following broadcast is sent.
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted status, so callers need only a context and not a service instance. It
     * returns UNKNOWN if no status has ever been written.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus defaultValue = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE
        );

        if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
            // Stored names must match a PlaylistStatus constant, because valueOf throws
            // IllegalArgumentException for any other string. Renaming a constant breaks statuses
            // saved under the old name.
            return PlaylistStatus.valueOf(
                    prefs.getString(PREFS_KEY_STATUS, defaultValue.name())
            );
        }

        return defaultValue;
    }

    public static String getPrefix() {
        return "com.quaririo.masteranburungkacer.Audio284597.PlaylistManager.";
    }

    /**
     * Used both by the save action and after an expand. On success it sends
     * BROADCAST_PLAYLIST_SAVED with the filename; on a bad argument or IOException it sends
     * BROADCAST_ERROR with ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replaces the loader field with a writer wrapping this playlist, so onDestroy's check
        // applies to this write.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader != null) {
            try {
                loader.writeTo(this, filename);
            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_SAVING);

                broadcastError(filename, null);
                return;
            }

            setStatus(PlaylistStatus.SAVED);

            Intent localIntent = new Intent();
            localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localIntent.putExtra(EXTRA_FILENAME, filename);

            broadcastManager.sendBroadcast(localIntent);
        }
    }

    /**
     * Returns null when the loader reports cancellation or failure, when the file is stale or
     * missing, or on an IOException. It sets a status in each case except cancellation and
     * failure, where it leaves the status for onHandleIntent.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before opening, so time spent in open does not count toward
                // the file's age.
                long now = System.currentTimeMillis();

                loader.open(this, filename);

                if ((loader.isCancelled()) || (loader.isFailed())) {
                    return playlist;
                }

                long age = now - loader.timestamp;

                // For example, with maxAge 86,400,000 and a file written 30 hours ago, age is
                // 108,000,000 and exceeds maxAge, so the result is STALE. A negative age, meaning
                // a timestamp ahead of the clock, is also treated as stale.
                if (maxAge > NO_MAX_AGE &&
                        (age < 0L || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);

                    return null;
                }

                playlist = loader.readPlaylist(this);

                setStatus(PlaylistStatus.FRESH);

                // AudioService is notified here, before onHandleIntent checks for cancellation.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);

                return playlist;
            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);

                return playlist;
            }

        }

        return playlist;
    }

    /**
     * Receivers tell causes apart by EXTRA_STATUS, which holds the status set just before the
     * call. Filename and id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(localIntent);
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                ACTION_LOAD,
                null,
                context,
                Audio284597_PlaylistManager.class
        );
        intent.putExtra(EXTRA_FILENAME, filename);
        // Passes NO_MAX_AGE, so loads started through this intent never come back STALE.
        intent.putExtra(
                EXTRA_MAX_AGE_MILLISECS,
                NO_MAX_AGE
        );
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These helpers read the persisted status rather than the field, so they work without a
     * running service. After a job ends they return false, because the last stored status is then
     * a final one such as FRESH or SAVED.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING);
    }
}
