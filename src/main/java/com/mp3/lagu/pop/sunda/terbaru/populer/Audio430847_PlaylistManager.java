/*
 * Loads, expands and saves playlists on the IntentService worker thread, which handles one queued
 * intent at a time in onHandleIntent. Each step records a PlaylistStatus in a volatile field and
 * in private SharedPreferences under "STATUS", so the static helpers can report progress without a
 * service instance. Results go out as local broadcasts. The latest loaded or expanded playlist is
 * kept in a static field that expand and save read, so a load or setCurrentPlaylist must come
 * first. Cancel intents are handled in onStartCommand on the main thread, where they set flags
 * that the worker checks after its work returns.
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

public class Audio430847_PlaylistManager extends IntentService {
	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while the worker
	 * thread replaces it; each load or save creates a new one, so a cancel reaches only the
	 * latest.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Mirrors the last value given to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast send its name as the reason.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled = false;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives a service instance and is shared with getCurrentPlaylist callers; set
	 * only after a successful load or expand, and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Action and broadcast strings start with the getActionPrefix value; the extra keys below use
	 * a prefix without the Audio430847 segment.
	 */
	private static final String ACTION_LOAD = "com.mp3.lagu.pop.sunda.terbaru.populer.Audio430847.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mp3.lagu.pop.sunda.terbaru.populer.Audio430847.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mp3.lagu.pop.sunda.terbaru.populer.Audio430847.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mp3.lagu.pop.sunda.terbaru.populer.Audio430847.PlaylistManager.action.CANCEL";
	
	private static final String EXTRA_FILENAME = "com.mp3.lagu.pop.sunda.terbaru.populer.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE = "com.mp3.lagu.pop.sunda.terbaru.populer.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.mp3.lagu.pop.sunda.terbaru.populer.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mp3.lagu.pop.sunda.terbaru.populer.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.mp3.lagu.pop.sunda.terbaru.populer.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mp3.lagu.pop.sunda.terbaru.populer.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mp3.lagu.pop.sunda.terbaru.populer.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mp3.lagu.pop.sunda.terbaru.populer.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mp3.lagu.pop.sunda.terbaru.populer.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public Audio430847_PlaylistManager() {
		super("Audio430847_PlaylistManager");
	}
	
	/**
	 * Gives receivers the shared prefix of the action and broadcast strings, e.g. prefix plus
	 * "broadcast.PLAYLIST_LOADED".
	 */
	public static String getActionPrefix() {
		return "com.mp3.lagu.pop.sunda.terbaru.populer.Audio430847.PlaylistManager.";
	}
	
	static Playlist getCurrentPlaylist() {
		return Audio430847_PlaylistManager.currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio430847_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Max age 0 turns off the staleness check in loadPlaylist, which tests only maxAge > 0; an
	 * intent without this extra gets the one-day default instead.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio430847_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

	/**
	 * Reads the same preferences file saveStatus writes and returns UNKNOWN when no status is
	 * stored; valueOf throws IllegalArgumentException if the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences store = context.getSharedPreferences("com.mp3.lagu.pop.sunda.terbaru.populer.Audio430847.PlaylistManager", MODE_PRIVATE);
		if ((store != null) && (store.contains("STATUS"))) {
			status = PlaylistStatus.valueOf(store.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Reflects the last stored status, not live work: a LOADING written before the service stopped
	 * stays until the next setStatus.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because onCreate runs before any start command reaches onHandleIntent,
		// which broadcasts through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader is left alone; otherwise a running or pending load is marked
		// cancelled by setting its state directly.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) { 
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Returns null on stale, missing, unreadable, cancelled or failed loads. The time is read
	 * before loading, so load time does not count toward age: with the one-day default of
	 * 86,400,000 ms, a file stamped two days earlier gives 172,800,000 ms, exceeding maxAge, so
	 * STALE. A negative age from a future timestamp is stale too.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long currentTime = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long loadedAge = currentTime - loader.timestamp;
					if (maxAge > 0) {
						if (loadedAge < 0 || loadedAge > maxAge) {
							setStatus(PlaylistStatus.STALE);
							return playlist;
						}
					}
					// On cancel or hasFailed without an exception no status is set here, so it
					// stays LOADING.
					playlist = loader.buildPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent sends PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Invalid arguments and IO failures both end in ERROR_SAVING plus an ERROR broadcast without a
	 * playlist id; success ends in SAVED and PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		
		// check for args
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		
		// do the work
		setStatus(PlaylistStatus.SAVING);
		// Replacing the loader field lets cancel and onDestroy see this save loader.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}

	/**
	 * Updates the field and storage together; callers set the status before broadcastError, which
	 * reads the field.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	private void broadcastPlaylistSaved(String fileName) {
		// broadcast intent to notify save finished
		Intent intentBroadcast = new Intent();
		String action = "com.mp3.lagu.pop.sunda.terbaru.populer.Audio430847.PlaylistManager.broadcast.PLAYLIST_SAVED";
		intentBroadcast.setAction(action);
		intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		intentBroadcast.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intentBroadcast);
	}

	/**
	 * commit() writes synchronously and returns after the write, so the status is stored before
	 * the broadcast that follows it.
	 */
	private void saveStatus(String statusKey, PlaylistStatus status) {
		SharedPreferences store = getSharedPreferences("com.mp3.lagu.pop.sunda.terbaru.populer.Audio430847.PlaylistManager", MODE_PRIVATE);
		if (store != null) {
			SharedPreferences.Editor editor = store.edit();
			if (editor != null) {
				editor.putString(statusKey, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Extras for file name and id are added only when non-null, so receivers must allow either to
	 * be missing.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		String action = "com.mp3.lagu.pop.sunda.terbaru.populer.Audio430847.PlaylistManager.broadcast.ERROR";
		intent.setAction(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the file name is checked, so a bad intent still passes
				// through LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Default when the extra is absent: 1000 × 60 × 60 × 24 = 86,400,000 ms, one day.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 1000L * 60L * 60L * 24L);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				Playlist playlist = loadPlaylist(fileName, maxAge);
				// A cancel flag takes precedence over a result, so a playlist loaded just before
				// cancelling is dropped and not made current.
				if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				} else if (playlist != null) {	// loaded
					if (playlist != null) {
						// broadcast intent to notify load finished
						Intent intentBroadcast = new Intent();
						String actionBroadcast = "com.mp3.lagu.pop.sunda.terbaru.populer.Audio430847.PlaylistManager.broadcast.PLAYLIST_LOADED";
						intentBroadcast.setAction(actionBroadcast);
						intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Made current only here on the load path.
						Audio430847_PlaylistManager.currentPlaylist = playlist;
						intentBroadcast.putExtra(EXTRA_FILENAME, fileName);
						intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(intentBroadcast);
					}
				} else {	// not loaded
					// broadcast intent to notify load unfinished
					Intent intentBroadcast = new Intent();
					String actionBroadcast = "com.mp3.lagu.pop.sunda.terbaru.populer.Audio430847.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
					intentBroadcast.setAction(actionBroadcast);
					intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					intentBroadcast.putExtra(EXTRA_STATUS, status.name());
					intentBroadcast.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(intentBroadcast);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// a playlist and resources to expand must be provided
				Playlist loadedPlaylist = Audio430847_PlaylistManager.currentPlaylist;
				String loadedPlaylistId = null;
				if (loadedPlaylist != null) {
					loadedPlaylistId = loadedPlaylist.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, loadedPlaylistId);
					return;
				}
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// An empty file name forces no save; a null one keeps the extra, and savePlaylist
				// then reports ERROR_SAVING.
				boolean saveAfterExpanding = ("".equals(fileName)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				// create the expanded playlist
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylist.id);
					return;
				} else if (loadedPlaylist != null) {
					// find and use resources
					Context context = this;
					Resources resources = context.getResources();
					if (resources != null) {
						// The expander takes the loaded playlist's id and title, and its tracks
						// come from four parallel string arrays named by the resource ids.
						expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
						if (expander != null) {
							String[] fileStrings = resources.getStringArray(filesResId);
							String[] titleStrings = resources.getStringArray(titlesResId);
							String[] descriptionStrings = resources.getStringArray(descriptionsResId);
							String[] trackTypeStrings = resources.getStringArray(trackTypesResId);
							// Metadata is copied so the expanded playlist keeps the loaded one's
							// artist, info, description and image.
							expander.artist = loadedPlaylist.artist;
							expander.info = loadedPlaylist.info;
							expander.description = loadedPlaylist.description;
							expander.imageUrl = loadedPlaylist.imageUrl;
							expandedPlaylist = expander.addTracks(fileStrings, titleStrings, descriptionStrings, trackTypeStrings).build();
						}
					}
				}

				// handle result
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylistId);
					return;
				} else if (expandedPlaylist != null) {
					// playlist expanded
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the loaded playlist, while currentPlaylist and the
					// broadcast take the expanded one.
					AudioService.onPlaylistExpanded(loadedPlaylist);
				
					// broadcast intent to notify expand finished
					if (expandedPlaylist != null) {
						Intent intentBroadcast = new Intent();
						String actionBroadcast = "com.mp3.lagu.pop.sunda.terbaru.populer.Audio430847.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
						intentBroadcast.setAction(actionBroadcast);
						intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						Audio430847_PlaylistManager.currentPlaylist = expandedPlaylist;
						intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(intentBroadcast);
					}
					// The save runs on the same worker thread, so status goes EXPANDED, SAVING,
					// then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, fileName);
					}
				} else {
					// playlist not expanded, but not cancelled either
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, loadedPlaylistId);
					return;
				}				
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever is current; with none, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlistToSave = Audio430847_PlaylistManager.currentPlaylist;
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				this.savePlaylist(playlistToSave, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
}
