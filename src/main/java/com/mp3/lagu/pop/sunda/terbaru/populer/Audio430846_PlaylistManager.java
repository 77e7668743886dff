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

/**
 * Provides methods for loading, expanding and saving playlists asynchronously.
 *
 */
public class Audio430846_PlaylistManager extends IntentService {

	/**
	 * PKG ends with a dot so that action and broadcast names can be appended directly;
	 * getActionPrefix returns it with that dot.
	 */
	private static final String PKG = "com.mp3.lagu.pop.sunda.terbaru.populer.Audio430846.PlaylistManager.";
	
	// Actions that this service handles
	static final String ACTION_LOAD = PKG + "action.LOAD";
	static final String ACTION_CANCEL = PKG + "action.CANCEL";
	static final String ACTION_EXPAND = PKG + "action.EXPAND";
	static final String ACTION_SAVE = PKG + "action.SAVE";
	
	// Broadcast actions - loading, expanding and saving playlists asynchronously
	// Receivers need to check for these
	public static final String BROADCAST_ERROR = PKG + "broadcast.ERROR";
	static final String BROADCAST_PLAYLIST_LOADED = PKG + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = PKG + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = PKG + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = PKG + "broadcast.PLAYLIST_SAVED";
	
	// Extras sent when initiating one of the actions above
	static final String EXTRA_FILENAME = "com.mp3.lagu.pop.sunda.terbaru.populer.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mp3.lagu.pop.sunda.terbaru.populer.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.mp3.lagu.pop.sunda.terbaru.populer.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.mp3.lagu.pop.sunda.terbaru.populer.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.mp3.lagu.pop.sunda.terbaru.populer.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mp3.lagu.pop.sunda.terbaru.populer.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mp3.lagu.pop.sunda.terbaru.populer.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mp3.lagu.pop.sunda.terbaru.populer.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mp3.lagu.pop.sunda.terbaru.populer.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Default for EXTRA_MAX_AGE_MILLISECS
	static final long MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 24h
	/**
	 * Drops PKG's trailing dot, so preferences are stored under the prefix itself. For example,
	 * "...PlaylistManager." becomes "...PlaylistManager".
	 */
	static final String PREFS_NAME = PKG.substring(0, PKG.length() - 1);
	static final String STATUS_KEY = "STATUS";

    // Set while running
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
    
    // Set if CANCEL is called
    private volatile boolean cancelled;
    
    /**
     * Mirrors the value setStatus writes to shared preferences. Other components only see the
     * persisted copy, through readStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Static, so the playlist outlives this IntentService instance, which stops once its queue is
     * empty.
     */
    private static Playlist currentPlaylist;
    
    private LocalBroadcastManager broadcastManager;
    
	public Audio430846_PlaylistManager() {
		super("Audio430846_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Get LocalBroadcastManager used for broadcasting our actions
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
    	// A loader that is only opening or loading is marked cancelled. While a save is running it
    	// is left alone.
    	if (status != PlaylistStatus.SAVING 
    			&& playlistLoader != null 
    			&& playlistLoader.isLoading()) {
    		playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    	}
    	
    	if (playlistExpander != null 
    			&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
    		playlistExpander.cancel();
    	}
    	
		super.onDestroy();
	}
	
	/**
	 * Store current status. 
	 * @param status
	 */
	private void setStatus(PlaylistStatus status) {
		this.status  = status;
		// The field is set first so that a following broadcastError sends this status in
		// EXTRA_STATUS.
		writeStatus(STATUS_KEY, status);
	}
	
	/**
	 * Write a String-Enum value in the shared preferences.
	 * @param key Preference key
	 * @param status
	 */
	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = 
			getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (prefs == null) return;
		
		SharedPreferences.Editor editor = prefs.edit();
		
		if (editor == null) return;
		
		editor.putString(key, status.name());
		
		// commit writes synchronously on the worker thread, so readStatus sees the new value as
		// soon as setStatus returns.
		editor.commit();
	}
	
	/**
	 * Get status value (see onHandleIntent for values) from SharedPreferences. 
	 * Used for querying the current status.
	 */
	static PlaylistStatus readStatus(ContextWrapper client) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// Get shared preferences
		SharedPreferences prefs = client.getSharedPreferences(PREFS_NAME, 
				Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			// valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf(prefs.getString
					(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	/**
	 * Get intent for loading a playlist from a file, regardless of its age. 
	 * Receiver should register for BROADCAST_PLAYLIST... broadcasts and 
	 * BROADCAST_ERROR. BROADCAST_PLAYLIST_LOADED has EXTRA_PLAYLIST_ID with 
	 * the ID of the loaded playlist.
	 * @param context
	 * @param filename Name of the file to load
	 * @return configured intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				Audio430846_PlaylistManager.ACTION_LOAD, null, 
				context, Audio430846_PlaylistManager.class);
		
		intent.putExtra(Audio430846_PlaylistManager.EXTRA_FILENAME, 
				filename);
		// A maximum age of 0 turns off the age check in loadPlaylist, so a file of any age loads.
		intent.putExtra(Audio430846_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 
				0L);
		
		return intent;
	}
	
	/**
	 * Load playlist from file.
	 * @param filename File name
	 * @return Playlist
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		// Kept in a field so that onStartCommand and onDestroy can cancel it from another thread.
		playlistLoader = new Playlist.PlaylistLoader();
		if (null == playlistLoader) return playlist;
		
		long lastModifiedMillisecs = 0;
		
		try {
			// Record UTC time for comparison with file last modification time
			long currentTimeMillisecs = System.currentTimeMillis();
			
			playlistLoader.load(Audio430846_PlaylistManager.this, filename);
			
			// Returns null and leaves the status unchanged. The caller's cancel check then decides
			// what is broadcast.
			if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) return playlist;
			
			// Check age of file
			lastModifiedMillisecs = playlistLoader.timestamp;
			
			// With the 24h default of 86,400,000 ms, a file modified 25h ago is 90,000,000 ms old
			// and is STALE. A negative age, meaning a modification time in the future, is also
			// STALE.
			long ageMillisecs = currentTimeMillisecs - lastModifiedMillisecs;
			if (maxAgeMillisecs > 0 
					&& (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			
			// Load file
			playlist = playlistLoader.buildPlaylist(Audio430846_PlaylistManager.this);
			
			// Loading finished. Update current playlist.
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told before the caller sets currentPlaylist and sends
			// BROADCAST_PLAYLIST_LOADED.
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			// This must stay ahead of the IOException catch, because FileNotFoundException is a
			// subclass of it.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	/**
	 * Get current playlist that we either loaded or expanded.
	 * @return
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Set current playlist.
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Save playlist on a background thread.
	 * @param playlist
	 * @param filename File name
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Both a null and an empty filename give ERROR_SAVING. broadcastError leaves a null
		// filename out of the intent.
		if (playlist == null 
				|| filename == null || "".equals(filename)) {
			// Play list or filename not set properly, send out SAVE_ERROR 
			// message
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// Try to save playlist
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		// The loader field now holds a saving loader, so a CANCEL during the save marks this one.
		// onDestroy skips it while the status is SAVING.
		if (null == playlistLoader) return;
		
		try {
			playlistLoader.save(Audio430846_PlaylistManager.this, filename);
			
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			// If an exception occurs while saving, send error message with 
			// the file name
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Broadcast saved message.
	 * @param filename File name
	 */
	private void broadcastSaved(String filename) {
		Intent saveIntent = new Intent();
		saveIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
		saveIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(saveIntent);
	}

	/**
	 * Broadcast error message.
	 * @param filename File name if available
	 * @param playlistId Playlist ID if available
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// EXTRA_STATUS carries whatever status was last set, so callers must call setStatus before
		// broadcasting.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(errorIntent);
	}
	
	/**
	 * Handle commands. This method is called on a background thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		
		final String action = intent.getAction();
		
		// LOADING is persisted before the filename is checked.
		if (ACTION_LOAD.equals(action)) {
			// Load playlist file
			setStatus(PlaylistStatus.LOADING);
			
			final String filename = 
				intent.getStringExtra(EXTRA_FILENAME);
			
			// If the extra is missing, the 24h default applies. createLoadIntent passes 0 to load
			// regardless of age.
			final long maxAgeMillisecs = 
				intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
			
			if (filename == null || "".equals(filename)) {
				// Filename not set properly, send out LOAD_ERROR message
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
			
			// The cancelled flag is set by onStartCommand on the main thread. It is checked after
			// loading, so a result finished after CANCEL is discarded.
			if (cancelled // Check cancelled flag or status
					|| (playlistLoader != null && playlistLoader.isCancelled()) 
					|| (playlistExpander != null && playlistExpander.isCancelled())) {
				// if loading/expanding has been cancelled, send out error 
				// message and return without any result
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			if (loadedPlaylist != null) {
				// Send out message with the loaded playlist
				if (loadedPlaylist != null) {
					Intent loadIntent = new Intent();
		
					loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before broadcasting, so receivers that call getCurrentPlaylist get this
					// playlist.
					currentPlaylist = loadedPlaylist;
					loadIntent.putExtra(EXTRA_FILENAME, filename);
					loadIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
					broadcastManager.sendBroadcast(loadIntent);
				}
			} else {
				// Send out message if the file was none found or loaded
				Intent loadIntent = new Intent();
				
				loadIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Here the status is STALE, NOT_FOUND or ERROR_LOADING, or it is still LOADING if
				// the loader stopped early.
				loadIntent.putExtra(EXTRA_STATUS, status.name());
				loadIntent.putExtra(EXTRA_FILENAME, filename);
		
				broadcastManager.sendBroadcast(loadIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
						
			// Expand playlist
			
			// Get currently loaded playlist
			Playlist playlist = currentPlaylist;
			
			if (playlist == null) {
				// Check if playlist not loaded properly
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			// The ID is captured so that error broadcasts name the playlist being expanded.
			final String plId = playlist.id;
			
			// A missing extra gives ID 0, which is never a valid resource, so getStringArray
			// throws Resources.NotFoundException.
			final int filesResId = 
				intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = 
				intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = 
				intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = 
				intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = 
				intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns saving off. A missing filename still reaches savePlaylist,
			// which reports ERROR_SAVING.
			final boolean saveAfterExpanding = 
				"".equals(filename) ? false : 
				intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			Playlist expandedPlaylist = null;
			
			if (cancelled) {
				// Check if expanding should be cancelled
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else {
				Resources res = getResources();
				
				if (res != null) {
					// Stored in a field so that CANCEL and onDestroy can reach it.
					playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					if (playlistExpander != null) {
						// Expand playlist
				    	
				    	// Load resources
				    	String[] fileNames = 
				    		res.getStringArray(filesResId);
				    	String[] titles = 
				    		res.getStringArray(titlesResId);
				    	String[] descriptions = 
				    		res.getStringArray(descriptionsResId);
				    	String[] trackTypes = 
				    		res.getStringArray(trackTypesResId);
				    	
				    	// The constructor takes only the ID and title, so the other metadata is
				    	// copied from the loaded playlist.
				    	playlistExpander.description = playlist.description;
				    	playlistExpander.artist = playlist.artist;
				    	playlistExpander.genre = playlist.genre;
				    	playlistExpander.year = playlist.year;
				    	
				    	expandedPlaylist = playlistExpander.addTracks(fileNames, titles, 
				    			descriptions, trackTypes).build();
					}
				}
			}
			
			// Checked after expand, so a cancel during expansion discards the result.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				// if expanding has been cancelled, send out CANCEL 
				// message and return without any result
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, plId);
				return;
			}
			
			if (expandedPlaylist != null) {
				// Playlist expanded successfully, send out message with
				// results
				setStatus(PlaylistStatus.EXPANDED); 
				
				// Update AudioService data
				AudioService.onPlaylistExpanded(playlist);
				
				if (expandedPlaylist != null) {
					Intent expandIntent = new Intent();
					
					expandIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the current one before the broadcast and
					// before any save.
					currentPlaylist = expandedPlaylist;
					expandIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				
					broadcastManager.sendBroadcast(expandIntent);
				}
				
				// The save runs on the same worker thread. The status moves from EXPANDED to
				// SAVING, then to SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					// Save playlist (with same filename)
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				// Error expanding playlist, send out error message
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, plId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Saves whatever is current. With nothing loaded, this ends in ERROR_SAVING.
			final Playlist playlist = currentPlaylist;
			final String filename = 
				intent.getStringExtra(EXTRA_FILENAME);
			
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}
	
	/**
	 * Sends cancel request to the service. Current processing is interrupted 
	 * and error message is sent out to listeners.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// Check for CANCEL
    	if (intent != null) {
	    	final String action = intent.getAction();
	    	
	    	// CANCEL is acted on here, on the main thread, because a queued intent would only run
	    	// after the current job ends.
	    	if (ACTION_CANCEL.equals(action)) {
	    		cancelled = true;
	    		
	    		// Cancel/interrupt current background process
	    		if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	    		
	    		if (playlistExpander != null) playlistExpander.cancel();
	    		
	    		stopSelf();
	    	}
    	}
    	
    	// Every intent, CANCEL included, is still queued, and onHandleIntent ignores CANCEL.
    	return super.onStartCommand(intent, flags, startId);
    }
	
	/**
	 * True if a playlist is being expanded.
	 * @return
	 */
	static boolean isExpanding(ContextWrapper client) {
		// Reads the persisted status, which stays set if the process ended in the middle of an
		// operation.
		return readStatus(client) == PlaylistStatus.EXPANDING;
	}

	/**
	 * True if a playlist was being loaded or expanded.
	 * @return
	 */
	static boolean isLoading(ContextWrapper client) {
		PlaylistStatus status = readStatus(client);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * True if a playlist was being saved or expanded.
	 * @return
	 */
	static boolean isSaving(ContextWrapper client) {
		PlaylistStatus status = readStatus(client);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	/** 
	 * Gets application-specific prefix for actions so that receivers can hook 
	 * the intents up to the functions sending them out.
	 */
	public static String getActionPrefix() {
		return PKG;
	}
}
