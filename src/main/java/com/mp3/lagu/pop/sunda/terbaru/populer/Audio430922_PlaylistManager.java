/*
 * Runs playlist load, save and expand requests one at a time on the worker thread of an
 * IntentService. Each outcome goes out as a local broadcast, and the service records a status in
 * shared preferences that other components read through the static helpers. Load reads a file
 * through PlaylistLoader and publishes it as the static current playlist. Expand rebuilds that
 * playlist with tracks from string-array resources and can then save it, while save writes the
 * current playlist to a file. A cancel intent is handled in onStartCommand on the main thread
 * while work may still be running, which is why the shared fields are volatile.
 */
package com.mp3.lagu.pop.sunda.terbaru.populer;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mp3.lagu.pop.sunda.terbaru.populer.Playlist.PlaylistExpander;
import com.mp3.lagu.pop.sunda.terbaru.populer.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio430922_PlaylistManager extends IntentService {

    /**
     * All action and broadcast strings are built from this prefix, so changing it changes what
     * every receiver must filter on; the extra keys use their own separate prefix.
     */
    public static final String ACTION_PREFIX = "com.mp3.lagu.pop.sunda.terbaru.populer.Audio430922.PlaylistManager.";

    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    // Broadcast if an error occurs loading, saving, or expanding a file.
    public static final String BROADCAST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.mp3.lagu.pop.sunda.terbaru.populer.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID =
            "com.mp3.lagu.pop.sunda.terbaru.populer.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.mp3.lagu.pop.sunda.terbaru.populer.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mp3.lagu.pop.sunda.terbaru.populer.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mp3.lagu.pop.sunda.terbaru.populer.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.mp3.lagu.pop.sunda.terbaru.populer.PlaylistManager.extra.PLAYLIST_ID";

    public static final String EXTRA_STATUS = "com.mp3.lagu.pop.sunda.terbaru.populer.PlaylistManager.extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mp3.lagu.pop.sunda.terbaru.populer.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * File and key under which setStatus persists the status and getStatus reads it back.
     */
    private static class SharedPrefs {
        public static final String FILENAME = "com.mp3.lagu.pop.sunda.terbaru.populer.Audio430922.PlaylistManager";
        public static final String KEY_STATUS = "STATUS";
    }

    /**
     * Used only when a load intent carries no max-age extra: 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 86400000; // 24 hours.

    /**
     * Private key, so outside code cannot set it; createLoadIntent puts 0 here, which turns off
     * the staleness check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mp3.lagu.pop.sunda.terbaru.populer.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Static so it outlives each service instance; callers read it through getCurrentPlaylist, and
     * it is replaced after a successful load or expand.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy write these on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Mirrors the last value given to setStatus and is sent as EXTRA_STATUS in error and
     * not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager localBroadcastManager;

    public Audio430922_PlaylistManager() {
        super("Audio430922_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Builds an explicit intent to this service; a max age of 0 means a saved file is accepted
     * however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio430922_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted value rather than the instance field, so it works with no running
     * service; it returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(SharedPrefs.FILENAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(SharedPrefs.KEY_STATUS)) {
            status = PlaylistStatus.valueOf(sharedPrefs.getString(SharedPrefs.KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained once here; every broadcast goes through it, so only receivers registered in
        // this app's process get them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Don't cancel saving.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isPending() || loader.isRunning())) {
            loader.state = PlaylistLoader.LoadState.CANCELLED;
        }
        // The expander is cancelled even while saving, because a pending or running expansion is
        // not part of the save.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the file name is checked, so observers see LOADING even for a request
                // that fails at once.
                setStatus(PlaylistStatus.LOADING);

                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);

                // A null or empty name ends with ERROR_LOADING; with a null name the error
                // broadcast carries no filename extra.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
                    // A cancel flag from onStartCommand, or a cancelled loader or expander in this
                    // instance, overrides the result, and any playlist that was read is discarded.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist == null) {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                        localBroadcastManager.sendBroadcast(notLoadedIntent);
                    } else {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before the broadcast so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(loadedIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the published playlist; with none, it ends with
                // ERROR_EXPANDING and no playlist id.
                final Playlist oldPlaylist = currentPlaylist;
                String oldId = null;
                if (oldPlaylist != null) {
                    oldId = oldPlaylist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // A missing extra leaves 0, which is not a valid resource id, so getStringArray
                // below throws Resources.NotFoundException.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A null name passes the empty check, so the flag alone decides, and savePlaylist
                // then reports ERROR_SAVING for the null name.
                final boolean saveAfterExpanding = !"".equals(fileName)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // This local shadows the static field; the static is only replaced further down
                // once expansion succeeds.
                Playlist currentPlaylist = null;

                // Cancellation before any work reports CANCELLED_EXPANDING with the old playlist
                // id.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                } else if (oldPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The new expander gets the old id, title and metadata, then the four
                        // resource arrays as tracks; it is kept in the field so onStartCommand and
                        // onDestroy can cancel it mid-build.
                        expander = new PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                        if (expander != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            PlaylistExpander playlistExpander = expander;
                            playlistExpander.description = oldPlaylist.description;
                            playlistExpander.artist = oldPlaylist.artist;
                            playlistExpander.genre = oldPlaylist.genre;
                            playlistExpander.imageUrl = oldPlaylist.imageUrl;
                            Playlist newPlaylist = playlistExpander
                                    .addTracks(files, titles, descriptions, trackTypes).build();
                            currentPlaylist = newPlaylist;
                        }
                    }
                }

                // A cancel during the build wins over a built playlist, which is then dropped.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldId);
                } else if (currentPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told with the old playlist before the static field is
                    // replaced and the broadcast is sent.
                    AudioService.onPlaylistExpanded(oldPlaylist);
                    if (currentPlaylist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio430922_PlaylistManager.currentPlaylist = currentPlaylist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                        localBroadcastManager.sendBroadcast(expandedIntent);
                    }
                    // Saving moves the status on to SAVING and then SAVED or ERROR_SAVING, so
                    // EXPANDED does not remain the stored status.
                    if (saveAfterExpanding) {
                        savePlaylist(currentPlaylist, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is currently published; if none is set, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so it can reach a loader or expander that onHandleIntent is
        // still using; the cancel intent is still passed to super and reaches onHandleIntent,
        // where it does nothing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The start time is taken before reading, and age = start − saved timestamp. With a 86,400,000
     * ms limit and a timestamp 90,000,000 ms old, the status becomes STALE and null is returned. A
     * future timestamp, giving a negative age, is also STALE. A cancelled or failed loader returns
     * null and leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Stored in the field so onDestroy and a cancel intent can mark it CANCELLED during load.
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                final long startTime = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = startTime - loader.timestamp;
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.buildPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only when a fresh playlist was built.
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
        return playlist;
    }

    /**
     * Rejects a null playlist or a null or empty name with ERROR_SAVING. Otherwise it writes
     * through a new loader that wraps the playlist and reports SAVED or ERROR_SAVING with a
     * broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * Status comes from the field, so callers must call setStatus first; the filename and id
     * extras are added only when non-null.
     */
    private void broadcastError(String fileName, String oldId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            errorIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (oldId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, oldId);
        }
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Keeps the status in this service and stores it in the shared preferences.
     * @param status the new status
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set before persisting, so a broadcast sent right after uses the same status
        // that getStatus will return.
        this.status = status;
        saveStatus(SharedPrefs.KEY_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences sharedPrefs = getSharedPreferences(SharedPrefs.FILENAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on this worker thread, so the status is stored
                // before the next step runs.
                editor.commit();
            }
        }
    }
}
