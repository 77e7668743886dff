/*
 * Runs playlist loading, expansion and saving as an IntentService whose worker thread handles one
 * queued intent at a time. Each job passes its result to the next through the static shared
 * playlist: loading sets it, expanding replaces it, and saving writes it out. Every status change
 * is written to SharedPreferences, so other components can query progress through the static
 * helpers without a service instance. Results and failures go out as local broadcasts. A cancel
 * request is acted on in onStartCommand on the main thread, where it flags the running loader or
 * expander.
 */
package com.mp3.lagu.pop.sunda.terbaru.populer;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio430845_PlaylistManager extends IntentService {
    /**
     * Set in onCreate; every broadcast helper depends on it.
     */
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status;
    
    private static final String PLAYLIST_MANAGER_NAME = "com.mp3.lagu.pop.sunda.terbaru.populer.Audio430845.PlaylistManager";
    
    /**
     * Volatile so onStartCommand and onDestroy, on the main thread, can mark the loader running on
     * the worker thread as cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    
    private static final String LOAD_ACTION = "com.mp3.lagu.pop.sunda.terbaru.populer.Audio430845.PlaylistManager.action.LOAD";
    
    private static final String STATUS_SHARED_PREF_NAME = "com.mp3.lagu.pop.sunda.terbaru.populer.Audio430845.PlaylistManager";
    
    private static final String SAVE_AFTER_EXPANDING_EXTRA = "com.mp3.lagu.pop.sunda.terbaru.populer.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Volatile for the same cross-thread cancellation as loader.
     */
    private volatile Playlist.PlaylistExpander expander;
    
    private static final String PLAYLIST_SAVED_BROADCAST = "com.mp3.lagu.pop.sunda.terbaru.populer.Audio430845.PlaylistManager.broadcast.PLAYLIST_SAVED";
    
    /**
     * Carries the status name at the time of the broadcast, so the status must be set before
     * broadcasting.
     */
    private static final String ERROR_EXTRA = "com.mp3.lagu.pop.sunda.terbaru.populer.PlaylistManager.extra.STATUS";
    
    private static final String PLAYLIST_ID_EXTRA = "com.mp3.lagu.pop.sunda.terbaru.populer.PlaylistManager.extra.PLAYLIST_ID";
    
    /**
     * Static, so it outlives each service instance and connects a load to a later expand or save,
     * even in a new instance.
     */
    private static Playlist sharedPlaylist;
    
    private static final String TITLES_RES_ID_EXTRA = "com.mp3.lagu.pop.sunda.terbaru.populer.PlaylistManager.extra.TITLES_RES_ID";
    
    private static final String EXPAND_ACTION = "com.mp3.lagu.pop.sunda.terbaru.populer.Audio430845.PlaylistManager.action.EXPAND";
    
    private static final String SAVE_ACTION = "com.mp3.lagu.pop.sunda.terbaru.populer.Audio430845.PlaylistManager.action.SAVE";
    
    private static final String CANCEL_ACTION = "com.mp3.lagu.pop.sunda.terbaru.populer.Audio430845.PlaylistManager.action.CANCEL";
    
    /**
     * Once set, it stays true for this instance, so a load or expand that checks it afterwards
     * reports as cancelled.
     */
    private volatile boolean cancelled;
    
    private static final String DESCRIPTIONS_RES_ID_EXTRA = "com.mp3.lagu.pop.sunda.terbaru.populer.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    /**
     * Used for loading, expanding and saving failures alike; receivers tell them apart by the
     * ERROR_EXTRA status.
     */
    private static final String ERROR_SAVING_BROADCAST = "com.mp3.lagu.pop.sunda.terbaru.populer.Audio430845.PlaylistManager.broadcast.ERROR";
    
    private static final String FILES_RES_ID_EXTRA = "com.mp3.lagu.pop.sunda.terbaru.populer.PlaylistManager.extra.FILES_RES_ID";
    
    private static final String TRACK_TYPES_RES_ID_EXTRA = "com.mp3.lagu.pop.sunda.terbaru.populer.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    private static final String FILENAME_EXTRA = "com.mp3.lagu.pop.sunda.terbaru.populer.PlaylistManager.extra.FILENAME";
    
    /**
     * When this extra is absent, LOAD falls back to 86400000 ms, which is 24 hours.
     */
    private static final String MAX_AGE_EXTRA = "com.mp3.lagu.pop.sunda.terbaru.populer.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    private static final String PLAYLIST_LOADED_BROADCAST = "com.mp3.lagu.pop.sunda.terbaru.populer.Audio430845.PlaylistManager.broadcast.PLAYLIST_LOADED";
    
    private static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.mp3.lagu.pop.sunda.terbaru.populer.Audio430845.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    
    private static final String PLAYLIST_EXPANDED_BROADCAST = "com.mp3.lagu.pop.sunda.terbaru.populer.Audio430845.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    
    /**
	 * Builds an intent that loads a playlist from the given file.
	**/
    static Intent createLoadIntent(Context context, String path) {
        // Sets the component explicitly, so the intent reaches only this service.
        Intent intent = new Intent(Audio430845_PlaylistManager.LOAD_ACTION, null, context, Audio430845_PlaylistManager.class);
        intent.putExtra(Audio430845_PlaylistManager.FILENAME_EXTRA, path);
        // A max age of 0 fails the max_age > 0 test in loadPlaylist, so files loaded through this
        // intent are never rejected as stale.
        intent.putExtra(Audio430845_PlaylistManager.MAX_AGE_EXTRA, 0L);
        return intent;
    }
    
    /**
	 * Loads a playlist from the given file; a positive max_age rejects older files.
	**/
    private Playlist loadPlaylist(String filename, long max_age) {
        Playlist playlist = null;
        // Stored in the field, not a local, so a cancel arriving on the main thread during load()
        // can reach it.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the load, so a slow read does not add to the computed
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // When the load is cancelled or fails, this returns null and leaves the status as
                // the caller set it.
                if (! loader.isCancelled() &&
                    ! loader.hasFailed()) {
        			long load_time = loader.timestamp;
                    
        			long age = now - load_time;
        			// A timestamp in the future gives a negative age and also counts as stale.
        			// Example: max_age 86400000 and a file saved 90000000 ms ago gives age >
        			// max_age, so STALE and null.
        			if (max_age > 0 && (age < 0 || age > max_age)) {
        			    setStatus(PlaylistStatus.STALE);
        			    return null;
        			}
        			// FRESH is set only after the playlist is built.
        			playlist = loader.buildPlaylist(this);
        			setStatus(PlaylistStatus.FRESH);
        			AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because it is a subclass and must map to the more
                // specific NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e) {
			    e.printStackTrace();
			    setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
        return playlist;
    }
    
    /**
     * Returns UNKNOWN when nothing has been stored yet. Stored values come from saveStatus via
     * name(), so valueOf reads them back as the same constant.
     */
    static PlaylistStatus getSavedStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(Audio430845_PlaylistManager.STATUS_SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS"))
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    public Audio430845_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio430845_PlaylistManager");
        // Only the in-memory field starts at UNKNOWN; the persisted status keeps its last value
        // until setStatus runs.
        status = PlaylistStatus.UNKNOWN;
    }
    
    /**
     * Matches the action and broadcast constants, which all start with PLAYLIST_MANAGER_NAME plus
     * a dot; the extra keys use a different prefix.
     */
    public static String getActionPrefix() {
        return Audio430845_PlaylistManager.PLAYLIST_MANAGER_NAME + ".";
    }
    
    static void setSharedPlaylist(Playlist playlist) {
        Audio430845_PlaylistManager.sharedPlaylist = playlist;
    }
    
    /**
	 * Saves the playlist to the given file.
	**/
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips the save and falls through to
        // ERROR_SAVING and an error broadcast.
        if (playlist != null && filename != null && ! "".equals(filename)) {
            // SAVING is set before the loader is created, so onDestroy, which skips cancellation
            // while the status is SAVING, leaves an active save running.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, filename);
                // The early return keeps a successful save from reaching the error lines below.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * Updates the field that broadcasts read, and the preference that the static query helpers
     * read.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }
    
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(Audio430845_PlaylistManager.PLAYLIST_SAVED_BROADCAST);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(Audio430845_PlaylistManager.FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(intent);
    }
    
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(Audio430845_PlaylistManager.STATUS_SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is readable before the broadcast
                // that follows it.
                editor.commit();
            }
        }
    }
    
    /**
     * Reads the current status for ERROR_EXTRA, so callers call setStatus first. A null filename
     * or null id is left out of the intent.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent intent = new Intent();
        intent.setAction(Audio430845_PlaylistManager.ERROR_SAVING_BROADCAST);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(Audio430845_PlaylistManager.ERROR_EXTRA, status.name());
        if (filename != null)
            intent.putExtra(Audio430845_PlaylistManager.FILENAME_EXTRA, filename);
        if (playlist_id != null)
            intent.putExtra(Audio430845_PlaylistManager.PLAYLIST_ID_EXTRA, playlist_id);
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Holds the last loaded or expanded playlist; receivers of the loaded and expanded broadcasts
     * read it here.
     */
    static Playlist getSharedPlaylist() {
        return Audio430845_PlaylistManager.sharedPlaylist;
    }
    
    /**
     * These checks read the persisted status, so they also work when no service instance exists
     * and show the last recorded state.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return Audio430845_PlaylistManager.getSavedStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio430845_PlaylistManager.getSavedStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio430845_PlaylistManager.getSavedStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate always runs before onStartCommand and onHandleIntent, so the manager is ready
        // before any broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A loader that is loading or saving is marked cancelled unless the status is SAVING, so a
        // save still in progress is not cut off.
        if (status != PlaylistStatus.SAVING &&
            loader != null &&
            (loader.isLoading() ||
             loader.isSaving() ))
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        // The expander is cancelled only while pending or running; one that has finished is left
        // alone.
        if (expander != null &&
            (expander.isPending() ||
             expander.isRunning() ))
            expander.cancel();
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (Audio430845_PlaylistManager.LOAD_ACTION.equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(Audio430845_PlaylistManager.FILENAME_EXTRA);
                // Callers that omit the extra get the 24-hour limit; createLoadIntent sends 0 to
                // turn it off.
                long max_age_millisecs = intent.getLongExtra(Audio430845_PlaylistManager.MAX_AGE_EXTRA, 86400000);
                if (filename != null && ! "".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, max_age_millisecs);
                    // The check covers the flag, this load's loader, and any expander left over
                    // from an earlier expand in the same instance, so any of them turns the
                    // outcome into CANCELLED_LOADING.
                    if (! cancelled &&
                        (loader == null || ! loader.isCancelled()) &&
        			    (expander == null || ! expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent result_intent = new Intent();
                                result_intent.setAction(Audio430845_PlaylistManager.PLAYLIST_LOADED_BROADCAST);
                                result_intent.addCategory("android.intent.category.DEFAULT");
                                // The playlist is published before the broadcast, so a receiver
                                // calling getSharedPlaylist sees it.
                                Audio430845_PlaylistManager.sharedPlaylist = playlist;
                                result_intent.putExtra(Audio430845_PlaylistManager.FILENAME_EXTRA, filename);
                                result_intent.putExtra(Audio430845_PlaylistManager.PLAYLIST_ID_EXTRA, playlist.id);
                                broadcastManager.sendBroadcast(result_intent);
                            }
                        } else {
                            Intent result_intent = new Intent();
                            result_intent.setAction(Audio430845_PlaylistManager.PLAYLIST_NOT_LOADED_BROADCAST);
                            result_intent.addCategory("android.intent.category.DEFAULT");
                            // The status here tells why nothing loaded, for example STALE,
                            // NOT_FOUND or ERROR_LOADING, as set by loadPlaylist.
                            result_intent.putExtra(Audio430845_PlaylistManager.ERROR_EXTRA, status.name());
                            result_intent.putExtra(Audio430845_PlaylistManager.FILENAME_EXTRA, filename);
                            broadcastManager.sendBroadcast(result_intent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename never reaches loadPlaylist.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (Audio430845_PlaylistManager.EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expands whatever an earlier load or expand left in the shared playlist; with
                // none, it goes straight to ERROR_EXPANDING.
                Playlist playlist = Audio430845_PlaylistManager.sharedPlaylist;
                if (playlist != null) {
                    String playlist_id = playlist.id;
                    boolean save_after_expanding = false;
                    // All four resource ids default to 0 when the extra is absent.
                    int files_res_id = intent.getIntExtra(Audio430845_PlaylistManager.FILES_RES_ID_EXTRA, 0);
                    int titles_res_id = intent.getIntExtra(Audio430845_PlaylistManager.TITLES_RES_ID_EXTRA, 0);
                    int descriptions_res_id = intent.getIntExtra(Audio430845_PlaylistManager.DESCRIPTIONS_RES_ID_EXTRA, 0);
                    int track_types_res_id = intent.getIntExtra(Audio430845_PlaylistManager.TRACK_TYPES_RES_ID_EXTRA, 0);
                    String filename = intent.getStringExtra(Audio430845_PlaylistManager.FILENAME_EXTRA);
                    // A null filename passes this test, so saving can be requested with no file;
                    // savePlaylist then reports ERROR_SAVING.
                    if (! "".equals(filename))
                        save_after_expanding = intent.getBooleanExtra(Audio430845_PlaylistManager.SAVE_AFTER_EXPANDING_EXTRA, false);
                    Playlist expanded_playlist = null;
                    // Checks a cancel that arrived before the expander existed, so no expansion
                    // work starts.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(files_res_id);
                                String[] titles = res.getStringArray(titles_res_id);
                                String[] descriptions = res.getStringArray(descriptions_res_id);
                                String[] track_types = res.getStringArray(track_types_res_id);
                                // Album-level fields come from the source playlist; only the
                                // tracks come from the resource arrays.
                                expander.artist = playlist.artist;
                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;
                                expander.baseUrl = playlist.baseUrl;
                                expanded_playlist = expander.addTracks(files, titles, descriptions, track_types).build();
                            }
                        }
                    }
                    // Cancellation is checked before success, so a playlist built after a cancel
                    // is discarded and never shared.
                    if (expander != null &&
                        expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id);
                    } else if (expanded_playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (expanded_playlist != null) {
                            Intent result_intent = new Intent();
                            result_intent.setAction(Audio430845_PlaylistManager.PLAYLIST_EXPANDED_BROADCAST);
                            result_intent.addCategory("android.intent.category.DEFAULT");
                            // The expanded playlist replaces the shared one before the broadcast,
                            // matching the order used in loading.
                            Audio430845_PlaylistManager.sharedPlaylist = expanded_playlist;
                            result_intent.putExtra(Audio430845_PlaylistManager.PLAYLIST_ID_EXTRA, expanded_playlist.id);
                            broadcastManager.sendBroadcast(result_intent);
                        }
                        // The status then moves from EXPANDED to SAVING and ends at SAVED or
                        // ERROR_SAVING, with a separate broadcast for each result.
                        if (save_after_expanding) 
                            savePlaylist(expanded_playlist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist_id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (Audio430845_PlaylistManager.SAVE_ACTION.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the shared playlist holds; null leads to ERROR_SAVING in
                // savePlaylist.
                Playlist playlist = Audio430845_PlaylistManager.sharedPlaylist;
                String filename = intent.getStringExtra(Audio430845_PlaylistManager.FILENAME_EXTRA);
                savePlaylist(playlist, filename);
            } else if (Audio430845_PlaylistManager.CANCEL_ACTION.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as each intent arrives, so a cancel reaches a job
        // the worker thread is running instead of waiting behind it in the queue.
        if (intent != null &&
            Audio430845_PlaylistManager.CANCEL_ACTION.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
        	    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (expander != null)
                expander.cancel();
            // Stopping the service leads to onDestroy, which also cancels any loader or expander
            // still active.
            stopSelf();
        }
        // The cancel intent is still handed to IntentService and queued, where onHandleIntent
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
