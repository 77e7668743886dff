/*
 * Runs a playlist screen for audio tracks. It has a RecyclerView of tracks, transport controls, a
 * per-track context menu and a track-info dialog, and it works through a bound AudioService and a
 * bound AudioCacheService. onCreate either builds the playlist directly from resource arrays or
 * asks Audio430846_PlaylistManager to load or expand it; PlaylistManagerReceiver then takes the
 * result from the manager's static current playlist and syncs it into the audio service and the
 * adapter. onStart binds both services and registers three local broadcast receivers, and onStop
 * undoes all of that and saves the playlist, so service calls here are guarded by null checks.
 * Playback changes come back through AudioServiceReceiver, a one-second progress runnable and a
 * blink timer for the paused state. Shuffle and repeat modes live in shared preferences, and
 * ringtone setting goes through a write-settings step and then a storage permission step, tracked
 * by pendingType and pendingPosition.
 */
package com.mp3.lagu.pop.sunda.terbaru.populer;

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

public class Audio430846 extends AndromoActivity
		implements View.OnClickListener,
		PlaylistAdapter.PlaylistItemClickListener,
		PlaylistAdapter.PlaylistContextMenuListener {

	private static boolean enabled = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether a parent activity can be reached
	 * under the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Scrim color from the toolbar swatch; onToolbarSwatchReady paints it behind the music control
	 * bar.
	 */
	private int toolbarColor;
	/**
	 * Last text handed to setTrackTitle, kept even when the title view is missing, so it can be
	 * saved in the instance state and compared with the no_track placeholder.
	 */
	private String statusText;
	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy; every use below checks
	 * it for null first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True from the cache service's onServiceConnected until onStop or a disconnect; the playlist
	 * receiver only restarts the cache update while this is set.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * At most one update task is kept; startCacheUpdate and onStop cancel the previous one before
	 * replacing or dropping it.
	 */
	private CacheUpdateTask cacheUpdateTask;
	/**
	 * View of the track-info dialog (id 2), inflated when the dialog is created; onPrepareDialog
	 * fills it and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * The trackInfo fields hold what dialog 2 displays; showTrackInfo fills them and they go
	 * through the saved instance state so a recreated dialog can be drawn again.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while the progress dialog (id 3) is up; it is saved as a
	 * Parcelable so a recreated activity can restart the fetch.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * The running fetch; showTrackInfo, the progress dialog's cancel listener and onDestroy set it
	 * back to null, and the cancel listener only acts while it is non-null.
	 */
	MetadataTask metadataTask;
	volatile String lastBad7Html;
	/**
	 * True when the resource arrays say the playlist has to be expanded by the playlist manager;
	 * it decides whether onCreate loads, onRestart reloads and onStop saves.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to play from track 0 once both the playlist and the service are there;
	 * onServiceConnected and refreshList clear it after acting on it.
	 */
	private boolean autoPlay;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Remembers a refresh-animation request made before the options menu existed;
	 * onCreateOptionsMenu replays it once the refresh item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; it is only needed for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog is meant to be visible; its OK and cancel handlers clear
	 * it, and onCreate uses it to force a fresh playlist load.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCacheController audioCacheController;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means not resolved yet; onCreate fills it, and the share paths use it for the fallback
	 * title.
	 */
	int defaultTitleRes = -1;
	/**
	 * pendingType and pendingPosition hold the sound-setting request waiting for a permission
	 * answer. Type 1 is ringtone, 2 notification and 3 alarm, the same numbers used as
	 * context-menu group ids and permission request codes, and -1 means no request is waiting.
	 */
	private int pendingType = -1;
	private int pendingPosition = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is reused, so each new message replaces the text of the previous one instead of
	 * creating another toast.
	 */
	private Toast toast = null;
	/**
	 * primaryColor tints the transport buttons and time and title texts, and secondaryColor tints
	 * the idle shuffle and repeat indicators; applyColors replaces both initial values.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * bindRequested is set as soon as bindService is called, so onStart does not bind twice and
	 * onStop unbinds only what was bound; serviceBound turns true only once the connection
	 * arrives.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;    // true if we should show Share action in list options menu
	/**
	 * Blink phase, flipped on each tick of blinkTimer.
	 */
	private boolean blinkOn = false;
	/**
	 * The no-argument Handler is tied to the looper of the thread that builds the activity (the
	 * main thread), so metadata callbacks post their dialog work through it.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra on a fresh start, with -1
	 * meaning none; it is consumed once by onServiceConnected or refreshList.
	 */
	private int autoPlayTrack = -1;

	/**
	 * When the service connects, the activity refreshes its controls, starts blinking if this
	 * playlist is paused, and reconciles its playlist with the service's. The activity adopts the
	 * service's list when both are the same playlist, and hands the service its own list when the
	 * service has none or an empty one; it then handles any pending auto-play.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((AudioBinder) service).serviceReference.get();
			serviceBound = true;

			// The controls are updated before the playlist reconciliation below, so they reflect
			// the service as it was when it connected.
			updateControls();

			// Blink the elapsed time while this playlist is paused
			if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			// Nothing is reconciled until the playlist has arrived; the playlist receiver repeats
			// the sync later through syncServicePlaylist.
			if (playlist != null && audioService != null) {
				Playlist playlist = audioService.getPlaylist();

				// A non-empty service list that belongs to a different playlist is left alone, so
				// whatever the service is playing keeps going.
				if (playlist != null && playlist.size() != 0) {
					if (Audio430846.this.playlist.isSamePlaylist(playlist)) {
						// Adopting the service's instance makes the list show the service's
						// current index and state instead of a fresh copy.
						Audio430846.this.playlist = playlist;
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);

						// Refresh the list
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playlist);
						}
					}
				} else {
					audioService.setPlaylist(Audio430846.this.playlist);
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
				}

				// autoPlayTrack wins over autoPlay. Both are cleared after one playTrack, so the
				// launch request starts playback at most once even if the service reconnects
				// later.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);

					autoPlayTrack = -1;
					autoPlay = false;
				} else if (autoPlay) {
					// Automatically start playback
					playTrack(0);

					autoPlay = false;
				}
			}

			// Icons are redrawn from the stored preferences, which take precedence over the modes
			// carried by either playlist.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Once the cache service is available it selects the shared cache record file, folds this
	 * screen's own cache file into it, and starts a cache update pass.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((AudioBinder) service).serviceReference.get();
			cacheBound = true;

			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio430846_cache.dat");

			startCacheUpdate();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The flag is cleared so the playlist receiver stops starting cache updates against a
			// service that is gone.
			cacheBound = false;

			Audio430846.this.audioCacheController = null;
		}
	};

	/**
	 * The update task needs both the bound cache service and the playlist, so it starts when
	 * either of them arrives; a running one is cancelled first.
	 */
	private void startCacheUpdate() {
		if (cacheUpdateTask != null) {
			cacheUpdateTask.cancel(true);
		}
		cacheUpdateTask = new CacheUpdateTask();
		cacheUpdateTask.activity = Audio430846.this;
		cacheUpdateTask.execute();
	}

	/**
	 * Each tick shows the elapsed-time label when blinkOn is true and hides it otherwise, then
	 * flips the phase, so the label appears on every second tick; stopBlinking stops the timer and
	 * leaves the label visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility((blinkOn) ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Refreshes the seek bar and the elapsed time, then reposts itself after 1000 ms for as long
	 * as the service reports playing. It ends on its own when playback stops, and onStop nulls
	 * seekBar, which also ends the loop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null || seekBar == null) {
				return;
			}

			int seekPosition = audioService.getCurrentPosition();
			// A position of -1 is written to the bar unchanged, and the label is set to 0:00
			// instead of a formatted time.
			if (seekPosition != -1) {
				seekBar.setProgress((int) seekPosition);
				setCurrentTime(TimeFormatter.format(seekPosition));
			} else {
				seekBar.setProgress((int) seekPosition);
				setCurrentTime("0:00");
			}

			if (audioService.isPlaying()) {  // Still playing?
				seekBar.postDelayed(this, 1000); // Repeat this runnable code block again every second
			}
		}
	};

	/**
	 * Example: title "Song", artist "A", no album, year "1990" gives "Song (A, 1990)", followed
	 * by " <uri>" when the item has a web link. With no title, only the uri is used. The result is
	 * always wrapped in R.string.listening_to, even for a null item.
	 */
	private String buildTrackText(AudioItem item) {
		String trackText = "";
		if (item != null) {
			String mainText = item.title;
			// With no title the uri alone becomes the text, and the remote-link suffix further
			// down is skipped, so the uri does not appear twice.
			if (mainText == null || mainText.length() <= 0) {
				mainText = item.uri;
				if (mainText != null && mainText.length() > 0) {
					trackText = item.uri;
				}
			} else {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				// Parentheses appear only when artist, album or year is present; for example, no
				// artist, album "B" and year "1990" give "Song (B, 1990)".
				if (hasArtist || hasAlbum || hasYear) {
					trackText = mainText;
					trackText += " (";
					if (hasArtist) {
						trackText += artist;
						if (hasAlbum) {
							trackText += (", " + album);
						}
						if (hasYear) {
							trackText += (", " + year);
						}
					} else if (hasAlbum) {
						trackText += album;

						if (hasYear) {
							trackText += (", " + year);
						}
					} else if (hasYear) {
						trackText += year;
					}

					trackText += ")";
				} else {
					trackText = mainText;
				}

				if (item.isRemote()) {
					if (trackText.length() > 0) {
						trackText += " ";
					}

					trackText += item.uri;
				}
			}
		}

		return getString(R.string.listening_to, trackText);
	}

	/**
	 * Records the request first so that the rationale dialog and the permission callback can pick
	 * it up later. When storage permission is missing it either shows a rationale dialog whose OK
	 * sends the request, or sends it at once; pendingType doubles as the request code that
	 * onRequestPermissionsResult switches on. When permission is already granted it sets the sound
	 * immediately and clears the pending request.
	 */
	private void setSoundWithPermission(int type, int position) {
		pendingType = type;
		pendingPosition = position;

		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				String rationaleText = this.getString(R.string.file_save_permission_request);

				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							// -1 is DialogInterface.BUTTON_POSITIVE and -2 is BUTTON_NEGATIVE;
							// every answer other than OK drops the pending request.
							case -1:
								ActivityCompat.requestPermissions(Audio430846.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
								break;

							case -2:
								pendingType = -1;
								pendingPosition = -1;
								break;

							default:
								pendingType = -1;
								pendingPosition = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingPosition = -1;
					}
				};

				showPermissionDialog(rationaleText, listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		} else {
			// We have permission to write to external storage, so just perform the action
			switch (type) {
				// Maps the shared type numbers onto RingtoneManager kinds; any other type does
				// nothing here and is still cleared below.
				case 1:
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingType = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, and cacheMillis is passed
	 * as its maximum age. onCreate passes 0 when track info has to be restored and 86,400,000 ms
	 * (one day) otherwise. PlaylistManagerReceiver takes the outcome: a loaded list is adopted,
	 * and the not-loaded case falls back to expandPlaylist.
	 */
	private void loadPlaylist(long cacheMillis) {
		Intent intent = new Intent("com.mp3.lagu.pop.sunda.terbaru.populer.Audio430846.PlaylistManager.action.LOAD", null, this, Audio430846_PlaylistManager.class);

		intent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.PlaylistManager.extra.FILENAME", "Audio430846_playlist.json");
		intent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheMillis);

		this.startService(intent);
	}

	/**
	 * Both task fields are cleared first, so a late cancel of the progress dialog no longer finds
	 * a task to cancel. The dialog swap is posted to the handler, where the progress dialog is
	 * removed, the dialog-2 fields are filled and the info dialog is shown.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		metadataTask = null;
		gettingTrackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					String shoutcast = "";
					// With real metadata the song title goes two line breaks under the item title;
					// for example, item "Radio" with song "Tune" gives "Radio", a blank line, then
					// "Tune", and the status lines are built from the listener and bitrate
					// numbers.
					if (metadata != null && metadata != StreamMetadata.empty()) {
						String eol = System.getProperty("line.separator");

						trackInfoTitle = item.title;
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle += (eol + eol + metadata.getSongTitle());
						}

						shoutcast = getString((metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
						shoutcast += (eol + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
						shoutcast += (eol + getString(R.string.metadata_peak_listeners, metadata.peakListeners));
						shoutcast += (eol + getString(R.string.metadata_max_listeners, metadata.maxListeners));
						shoutcast += (eol + getString(R.string.metadata_bitrate, metadata.bitrate));
					} else {
						trackInfoTitle = item.title;
					}

					trackInfoShoutcast = shoutcast;
					// Artist, album and year are always blanked here, so onPrepareDialog hides
					// those sections for every track-info dialog shown through this path.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// The scroll offset is reset so new info starts at the top instead of at a
					// position saved for an earlier dialog.
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Applies the mode to this screen's list and to the service's list, stores it under
	 * "PLAYLIST_MODE" with a synchronous commit, and shows a toast only when a message is given.
	 * Button clicks pass a message; the menu entries pass null.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
		if (serviceList != null) {
			serviceList.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service list is reshuffled only when it does not already have the same order
				// as this screen's freshly shuffled list, which keeps both in step when they are
				// the same list.
				if (playlist == null || !serviceList.hasSameOrder(playlist)) {
					serviceList.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		// Remember the playlist mode as a Preference
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			// SHUFFLE keeps whatever drawable is set and only tints it primary; SEQUENTIAL and any
			// other value reset the drawable and tint it secondary.
			switch (mode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					shuffleButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Pushes the mode to the service and to this screen's list, redraws the indicator, stores it
	 * under "REPEAT_MODE" and shows a toast only when a message is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		// Remember the repeat mode as a Preference
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatButton = this.findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			// OFF and unknown values use the plain repeat icon in the secondary color, ALL_TRACKS
			// uses the same icon in the primary color, and ONE_TRACK switches to the repeat-one
			// icon.
			switch (mode) {
				case OFF:
					repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void showPermissionDialog(String message,
	                                  DialogInterface.OnClickListener listener,
	                                  DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells OK from Cancel by the button code; a back
		// press or outside touch goes to cancelListener.
		new AlertDialog.Builder(this).
				setMessage(message).
				setPositiveButton(android.R.string.ok, listener).
				setNegativeButton(android.R.string.cancel, listener).
				setOnCancelListener(cancelListener).
				create().
				show();
	}

	/**
	 * Exactly one of play and pause ends up visible; pause shows only when the caller reports
	 * playing and the service is playing this playlist. Both views are looked up lazily and kept.
	 */
	private void updatePlayButtons(boolean isPlaying) {
		boolean mediaIsPlaying = (isPlaying && isPlayingPlaylist());

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}

		if (playButton != null) {
			if (mediaIsPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (mediaIsPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A null url gives false; any other url that differs from lastBad7Html gives true. For live
	 * streams, onPrepareDialog fetches stream metadata on true and shows the info right away with
	 * empty metadata on false.
	 */
	private boolean isNewBadHtml(String url) {
		boolean newBadHtml = false;
		if (url != null && !url.equals(lastBad7Html)) {
			newBadHtml = true;
		}
		return newBadHtml;
	}

	/**
	 * First step of the sound-setting chain. OK opens the system write-settings screen for this
	 * package with request code 50; onActivityResult checks the permission again and, if it was
	 * granted, moves on to the storage permission step in setSoundWithPermission.
	 */
	private void requestWriteSettings(int type, int position) {
		pendingType = type;
		pendingPosition = position;

		String rationaleText = this.getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case -1:
						Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						permissionIntent.setData(Uri.parse("package:com.mp3.lagu.pop.sunda.terbaru.populer"));
						startActivityForResult(permissionIntent, 50);
						break;

					case -2:
						pendingType = -1;
						pendingPosition = -1;
						break;

					default:
						pendingType = -1;
						pendingPosition = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingPosition = -1;
			}
		};

		showPermissionDialog(rationaleText, listener, cancelListener);
	}

	// Hands the loaded playlist to the service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist playlist) {
		if (audioService != null && playlist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.checkState();

				// Identical lists need no index repair. A list that is not the same playlist makes
				// the method return before setPlaylist, so the service keeps the list it is
				// playing.
				if (!serviceList.isIdentical(playlist)) {
					if (!serviceList.isSamePlaylist(playlist)) {
						return;
					}

					// The service's own index is used only while its item still matches the item
					// the service reports as current. Otherwise the current item is searched in
					// the loaded list by identity and then by uri; for example, a current item
					// whose uri U sits at index 2 of the loaded list gives position 2.
					int position = serviceList.getCurrentIndex();
					if (position == -1 || !AudioItem.areSame(serviceList.getItem(position), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							position = playlist.indexOf(currentItem);
							if (position == -1) {
								position = playlist.indexOfUri(currentItem.uri);
							}
						} else {
							position = -1;
						}
					}

					// A -1 or out-of-range position leaves the loaded list's current index as it
					// was.
					if (playlist.isValidIndex(position)) {
						playlist.setCurrentIndex(position);
					}
				}

				// ...and the state
				playlist.playerState = audioService.getPlaybackState();
			}

			// This also runs when the service had no playlist at all, so the service always ends
			// up holding the loaded list unless the early return above was taken.
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
		}
	}

	private void showToast(String message) {
		// Empty or null messages are ignored, so callers can pass an optional message without
		// checking it.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * themeColor -1 means no color was given. The primary color is then read from the toolbar
	 * theme, and if that theme cannot be resolved the earlier primaryColor stays. The secondary
	 * color is derived from the toolbar theme and the primary color and is equal to primary when
	 * the theme is missing. Primary tints play, pause, prev, next and the three texts; secondary
	 * tints the shuffle and repeat indicators.
	 */
	private void applyColors(int themeColor) {
		if (themeColor == -1) {
			int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				themeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, resId));
				primaryColor = themeColor;
			}
		} else {
			primaryColor = themeColor;
		}
		secondaryColor = primaryColor;

		int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, resId), primaryColor);
		}

		ImageView image;

		image = this.findViewById(R.id.play);
		if (image != null) {
			image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		image = this.findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView text;
		text = this.findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(primaryColor);
		}
		text = this.findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(primaryColor);
		}

		image = this.findViewById(R.id.prev);
		if (image != null) {
			image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		image = this.findViewById(R.id.next);
		if (image != null) {
			image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		image = this.findViewById(R.id.indicator_shuffle);
		if (image != null) {
			image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		image = this.findViewById(R.id.indicator_repeat);
		if (image != null) {
			image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		text = this.findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(primaryColor);
		}
	}

	/**
	 * Checks in this order: storage mounted, playlist present, valid index, not a live stream, and
	 * a cellular radio for the ringtone type; each failure gives a long toast. Only when all pass
	 * does it start SetRingtoneService with the item, the playlist folder and the type as extras,
	 * and that service's broadcasts reach SetRingtoneReceiver.
	 */
	private void setRingtone(int position, int type) {
		if (!isStorageMounted()) {
			String message = this.getString(R.string.unable_to_set_no_external_storage, getTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		} else {
			if (playlist != null) {
				AudioItem item = null;

				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						String message = this.getString(R.string.unable_to_set_live_stream, getTypeName(type));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else {
						if (!hasCellular() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							// Initiate service to set ringtone
							Intent intent = new Intent(this, SetRingtoneService.class);

							// Communicate with the service through extras
							intent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.SetRingtoneService.RINGTONE_TYPE", type);

							this.startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
	}

	private void setTotalTime(String timeString) {
		// Set total time
		if (totalTimeView == null) {
			totalTimeView = this.findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeString);
		}
	}

	/**
	 * The current index is set on this screen's list before the item is looked up in the adapter,
	 * and a position with no adapter item stops there. With a service reference it hands over the
	 * list, starts the play action with the index, and either rebinds (if the connection has
	 * dropped) or refreshes the controls; without a service reference nothing is sent.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		// Get current item
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem currentItem = null;
		if (adapter != null) {
			currentItem = adapter.getItem(position);
		}
		// A position the adapter cannot resolve returns here, after the playlist's current index
		// has already been changed.
		if (currentItem == null) {
			return;
		}

		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setResumePlayback(false);

			// Start the service directly
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.TRACK_INDEX", position);
			this.startService(intent);

			// Forget the cached titleView
			titleView = null;

			// Update the UI
			if (!serviceBound) {
				// Rebinding with the play intent lets onServiceConnected redraw the controls once
				// the connection comes back.
				bindRequested = true;
				this.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateControls();
			}
		}
	}

	private void setCurrentTime(String timeString) {
		// Set current time
		if (currentTimeView == null) {
			currentTimeView = this.findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

	/**
	 * Gives "audio_event".
	 */
	private static String getEventName() {
		return ("Audio".toLowerCase() + "_event");
	}

	/**
	 * Only the three RingtoneManager kinds map to a name; any other value throws
	 * IllegalArgumentException, so callers must pass one of those kinds.
	 */
	private String getTypeName(int type) {
		int resId;

		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resId);
	}

	/**
	 * statusText is stored even when the view cannot be found, so the text survives into the saved
	 * state and into the no_track comparisons.
	 */
	private void setTrackTitle(String text) {
		// Set title
		statusText = text;
		if (titleView == null) {
			titleView = this.findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(statusText);
		}
	}

	/**
	 * Puts an empty playlist with this screen's id, source and stored modes into the manager's
	 * static slot, then asks the manager to fill it from the four resource arrays and save it
	 * afterwards. The refresh animation starts here and is stopped by the receiver's expanded or
	 * expand-error branch.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mp3.lagu.pop.sunda.terbaru.populer.Audio430846.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio430846_PlaylistManager.class);

		Playlist.Builder builder = new Playlist.Builder(this);
		builder.id = "Audio430846/playlist_3";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.activityClassName = this.getClass().getName();

		Audio430846_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.PlaylistManager.extra.FILES_RES_ID", R.array.Audio430846_track_files);
		intent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio430846_track_titles);
		intent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio430846_track_descriptions);
		intent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio430846_track_types);
		intent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.PlaylistManager.extra.FILENAME", "Audio430846_playlist.json");
		intent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		this.startService(intent);

		startRefreshAnimation();
	}

	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		// The adapter is created once with this activity as its item-click and context-menu
		// listener; later calls only swap the playlist in.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio430846));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreScroll();

		// Pending auto-play requests run only when the service is stopped, or paused on some other
		// playlist, so an active session is never interrupted. autoPlayTrack is always consumed
		// here, while autoPlay is cleared at the bottom only when that branch ran.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playingList = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !playingList)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;   // Finish responding to the autoPlayTrack request
			} else if (autoPlay) {
				boolean playingList = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !playingList)) {
					playTrack(0);
				}
			} else {
				// With no pending request the method returns early.
				return;
			}

			autoPlay = false;   // Finish responding to the autoPlay event
		}
	}

	/**
	 * The shuffle and repeat preferences live in this named file and are read back by
	 * getShuffleMode and getRepeatMode on each use.
	 */
	private SharedPreferences getPlayerPrefs() {
		return this.getSharedPreferences("com.mp3.lagu.pop.sunda.terbaru.populer.AudioActivity", Context.MODE_PRIVATE);
	}

	// Get the repeat mode stored in the preferences (or the current value if the preferences are unavailable)
	private Playlist.RepeatMode getRepeatMode() {
		// The fallback chain applies only when the preferences cannot be obtained, because
		// readRepeatMode otherwise returns the stored name or OFF.
		Playlist.RepeatMode mode = readRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	// Get the shuffle mode stored in the preferences (or the current value if the preferences are unavailable)
	private Playlist.ShuffleMode getShuffleMode() {
		// As with repeat, the playlist and the service are consulted only when the preferences
		// cannot be obtained; otherwise the stored mode or SEQUENTIAL is returned.
		Playlist.ShuffleMode mode = readShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	// Get the repeat mode stored in the preferences or null if the preferences are unavailable
	private Playlist.RepeatMode readRepeatMode() {
		Playlist.RepeatMode mode = null;

		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null) {
			String playlistModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			// valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
			mode = Playlist.RepeatMode.valueOf(playlistModeName);
		}

		return mode;
	}

	// Get the shuffle mode stored in the preferences or null if the preferences are unavailable
	private Playlist.ShuffleMode readShuffleMode() {
		Playlist.ShuffleMode mode = null;

		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null) {
			String playlistModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			// valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode
			// name.
			mode = Playlist.ShuffleMode.valueOf(playlistModeName);
		}

		return mode;
	}

	/**
	 * Reads the first-row index that saveScroll wrote to this activity's private preferences,
	 * defaulting to 0, and scrolls there.
	 */
	private void restoreScroll() {
		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveScroll() {
		if (layoutManager != null) {
			// Save scroll position
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}

			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);

					if (playlist != null) {
						// Along with the scroll index, the playlist's state name and current index
						// are written in the same commit.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * This gate decides whether service broadcasts and transport actions apply to this screen: the
	 * service must be known, the playlist loaded, and the service's list the same playlist.
	 */
	private boolean isPlayingPlaylist() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private boolean canWriteSettings() {
		// Before API 23 there is no separate write-settings grant, so it counts as granted.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private boolean hasCellular() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager counts as cellular; only a phone type of NONE disables the
		// ringtone option.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions such as RecyclerView.NO_POSITION are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry uses its group id as the action code and its item id as the row position;
	 * onContextItemSelected reads both back. Sound and share entries depend on the enabled flags,
	 * playback entries depend on the service state for this row, and download entries depend on
	 * the cache record.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasCellular()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
			// Playback entries; pause and stop only for the track the service holds.
			if (item != null) {
				boolean serviceTrack = isPlayingPlaylist() && playlist.isCurrentIndex(position);
				// Both group 14 (live stream) and group 15 (other) start playback through the same
				// handler.
				menu.add(item.type.isLiveStream() ? 14 : 15, position, 0, R.string.audio_context_menu_play);
				if (serviceTrack && audioService.isPlaying()) {
					menu.add(16, position, 0, R.string.audio_context_menu_pause);
				}
				if (serviceTrack && !audioService.isStopped()) {
					menu.add(17, position, 0, R.string.audio_context_menu_stop);
				}
				if (!item.type.isLiveStream()) {
					menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
				}
			}
			// Download entries follow the cache record: download, cancel while queued or
			// downloading, delete once downloaded.
			if (item != null && item.isRemote() && !item.type.isLiveStream()) {
				// Without a bound cache service the empty cache item decides which download
				// entries appear.
				CacheItem cacheItem = cacheService != null ? cacheService.getItem(item.uri) : CacheItem.emptyItem();
				if (!cacheItem.downloaded) {
					menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
					menu.add(12, position, 0, R.string.audio_context_menu_download);
				}
				if (cacheItem.state == CacheItem.CacheItemState.QUEUED || cacheItem.state == CacheItem.CacheItemState.DOWNLOADING) {
					menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				}
				if (cacheItem.downloaded) {
					menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
			case 50:
				// Request code 50 comes back from the write-settings screen; a grant continues the
				// pending request with the storage permission step, and a refusal drops it.
				boolean permissionGranted = canWriteSettings();
				if (permissionGranted) {
					if (pendingType != -1 && pendingPosition != -1) {
						setSoundWithPermission(pendingType, pendingPosition);
					}
				} else {
					pendingType = -1;
					pendingPosition = -1;
				}
				break;

			default:
				break;
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int buttonId = view.getId();
		Intent intent;

		// Play sends the service the current list, the list's current index (0 without a list) and
		// player type 0.
		if (buttonId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;

				intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.PLAYER_TYPE", 0);

				this.startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (buttonId == R.id.pause) {
			if (audioService != null) {
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				this.startService(intent);
			}
		} else if (buttonId == R.id.stop) {
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				this.startService(intent);
			}
		} else if (buttonId == R.id.prev) {
			// While the service plays this list, prev and next go to the service; otherwise only
			// the local selection moves and the list is redrawn.
			if (this.isPlayingPlaylist()) {
				intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				this.startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();

					// Refresh the list
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (buttonId == R.id.next) {
			if (this.isPlayingPlaylist()) {
				intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				this.startService(intent);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);

					// Refresh the list
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (buttonId == R.id.indicator_shuffle) {
			Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (buttonId == R.id.indicator_repeat) {
			Playlist.RepeatMode mode = getRepeatMode();

			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, each step with
			// its own toast.
			switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the row position, and -1 marks entries not created by
		// onCreateItemContextMenu.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		int menuId = item.getGroupId();

		Intent intent;

		switch (menuId) {
			// Remembers the item and opens the progress dialog; onPrepareDialog for id 3 starts
			// the actual metadata fetch.
			case 6:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						gettingTrackInfoItem = selectedItem;
						showDialog(3);
					}
				}
				break;

			case 1:
				if (ringtoneEnabled) {
					// Each sound type needs the write-settings grant first; with it,
					// setSoundWithPermission handles the storage permission, and without it
					// requestWriteSettings asks for it.
					boolean permissionGranted = canWriteSettings();
					if (permissionGranted) {
						setSoundWithPermission(1, position);
					} else {
						this.requestWriteSettings(1, position);
					}
				}
				break;

			case 2:
				if (notificationEnabled) {
					boolean permissionGranted = canWriteSettings();
					if (permissionGranted) {
						setSoundWithPermission(2, position);
					} else {
						this.requestWriteSettings(2, position);
					}
				}
				break;

			case 3:
				if (alarmEnabled) {
					boolean permissionGranted = canWriteSettings();
					if (permissionGranted) {
						setSoundWithPermission(3, position);
					} else {
						this.requestWriteSettings(3, position);
					}
				}
				break;

			case 4:
				if (shareEnabled) {
					intent = null;

					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							String trackText = buildTrackText(selectedItem);
							// buildTrackText never returns an empty string, because it always
							// formats listening_to, so this fallback is for an empty formatted
							// result.
							if (trackText.length() == 0) {
								trackText = getString(R.string.listening_to, AppInfo.getDefaultTitle(this, defaultTitleRes));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, trackText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						// A fresh request code per PendingIntent keeps each download's play action
						// from being matched to, and overwriting, an earlier one.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;

						// Intent that plays the track once its download has finished
						Intent playIntent = new Intent("com.mp3.lagu.pop.sunda.terbaru.populer.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.PLAYLIST_MANAGER_PREFIX", Audio430846_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.TITLE", title);
						}

						Intent loadIntent = Audio430846_PlaylistManager.createLoadIntent(this, "Audio430846_playlist.json");
						playIntent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent != null) {
							// A bound cache service gets the download directly; otherwise the same
							// request goes to AudioCacheService as a DOWNLOAD intent carrying the
							// autoplay PendingIntent.
							if (cacheService != null) {
								cacheService.queueDownload(audioItem.uri, false, true, autoplayIntent);
							} else {
								intent = new Intent("com.mp3.lagu.pop.sunda.terbaru.populer.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.AUTOPLAY", true);
								intent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.AUTOPLAY_INTENT", autoplayIntent);

								this.startService(intent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						// Without a bound cache service the download is started through an intent
						// with AUTOPLAY false.
						if (cacheService == null) {
							intent = new Intent("com.mp3.lagu.pop.sunda.terbaru.populer.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.AUTOPLAY", false);

							this.startService(intent);
						} else {
							cacheService.downloadFile(audioItem.uri);
						}
					}
				}
				break;

			case 13:
				// Cancelling needs the bound cache service; when it is not bound, the entry does
				// nothing.
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			case 14:
			case 15:
				playTrack(position);

				getEventName();
				getActivityTitleForAnalytics();
				break;

			case 16:
			case 17:
				if (audioService != null && playlist != null) {
					// The service state is checked again, because it may have moved on since the
					// menu was built.
					boolean serviceIsPlayingSelectedItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (serviceIsPlayingSelectedItem) {
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);

						if (menuId == 16) {
							intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						} else {
							intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						}
						this.startService(intent);
					}
				}
				break;

			case 18:
				if (audioService != null && playlist != null) {
					boolean changed = false;

					boolean isPlayingThisTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					// For the track that is playing, it rewinds to 0 and resets its saved position.
					// For any other track, only the saved position is reset, and only when the
					// cache service is bound.
					if (isPlayingThisTrack) {
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
						audioService.seekTo(0);

						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getItemUri(position), 0);
						}
						changed = true;
					} else if (cacheService != null) {
						cacheService.setItemProgress(playlist.getItemUri(position), 0);
						changed = true;
					}

					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// Deleting goes straight to the bound cache service, or through a DELETE
						// intent when the service is not bound.
						if (cacheService == null) {
							intent = new Intent("com.mp3.lagu.pop.sunda.terbaru.populer.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.FROM_URI", audioItem.uri);

							this.startService(intent);
						} else {
							cacheService.deleteCachedFile(audioItem.uri);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Builds the controls and list, restores the track-info and menu state, and takes any
	 * auto-play track from a fresh launch intent. A non-expandable playlist is then built from
	 * resources right away. An expandable one is requested from the manager unless a load is
	 * already in progress, in which case only the flags and the refresh animation are restored.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio430846_activity_title);

		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// -1 (View.NO_ID) keeps the stub's inflated layout under its own root id instead of
			// giving it a new one.
			stub.setInflatedId(-1);

			View stubView = stub.inflate();
			if (stubView == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultTitleRes == -1) {
			defaultTitleRes = AppInfo.getDefaultTitleRes(this);
		}

		boolean needToGetTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// A dialog that was visible before recreation forces a fresh load (maximum age 0)
			// below, just as a fetch in progress does.
			needToGetTrackInfo = showingTrackInfo;
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfoItem != null) {
				needToGetTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// The launch extras are read only on a fresh start, so a configuration change does not
		// start playback again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlay = false;

		// While the manager is still loading, the result will arrive through the receiver, so no
		// second load is sent.
		if (!Audio430846_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio430846_track_types, R.array.Audio430846_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;

				if (showingTrackInfo || needToGetTrackInfo) {
					loadPlaylist(0);
				} else {
					// A saved playlist up to one day old (86,400,000 ms) is accepted when no track
					// info has to be restored.
					loadPlaylist(86400000);
				}
			} else {
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.id = "Audio430846/playlist_3";

				Playlist.Builder resourceBuilder = builder.fromResources(this, R.array.Audio430846_track_files, R.array.Audio430846_track_titles, R.array.Audio430846_track_descriptions, R.array.Audio430846_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = this.getShuffleMode();
				resourceBuilder.repeatMode = this.getRepeatMode();
				resourceBuilder.activityClassName = this.getClass().getName();

				playlist = resourceBuilder.build();

				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				// After a restore these flags come from the saved state; only a fresh start reads
				// them from the resources again.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio430846_track_types, R.array.Audio430846_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio430846_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, layout);

		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		Display defaultDisplay = wm.getDefaultDisplay();
		if (defaultDisplay != null) {
			lastRotation = defaultDisplay.getRotation();
		}

		applyColors(-1);
	}

	/**
	 * Both dialogs are managed dialogs, so the activity recreates them after a configuration
	 * change by calling this method and onPrepareDialog again; that is why their content is kept
	 * in fields and in the saved state. Id 2 is the info dialog and id 3 the progress dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder builder = new AlertDialog.Builder(this).
						setTitle(R.string.track_info_dialog_title).
						setView(trackInfoView).
						setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						}).
						setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						});

				dialog = builder.create();
				break;

			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the fetch; once showTrackInfo has cleared
				// metadataTask, the listener does nothing.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;

							gettingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh entry is kept only for expandable playlists, and an animation requested
		// before the menu existed starts now that refreshItem is known.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout layout = findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, layout);
	}

	@Override
	public void onDestroy() {
		// The fetch is cancelled so its callback does not post dialog work for an activity that is
		// gone.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}

		gettingTrackInfoItem = null;
		audioService = null;
		stopBlinking();

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean recognized = false;
		Intent intent;
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;

		switch (item.getItemId()) {
			// This entry only ever shows the no_current_track toast.
			case R.id.goto_current_track:
				recognized = true;

				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.refresh:
				recognized = true;

				// The scroll position is saved before expanding, so refreshList can restore it
				// when the new list arrives.
				saveScroll();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				break;

			case R.id.share:
				recognized = true;

				intent = null;

				String trackText = "";
				// A prepared service supplies the now-playing text, leaving out the no_track
				// placeholder and adding the uri for remote items. Otherwise the selected track of
				// this list is used, and an empty result falls back to the app's default title.
				if (audioService != null && audioService.isPrepared()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
						trackText = getString(R.string.listening_to, trackTitle);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (trackText.length() > 0) {
							trackText += " ";
						}

						trackText += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem selectedItem = playlist.getCurrentItem();
					trackText = buildTrackText(selectedItem);
				}

				if (trackText.length() == 0) {
					trackText = getString(R.string.listening_to, AppInfo.getDefaultTitle(this, defaultTitleRes));
				}

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, trackText);

				startActivity(intent);
				break;

			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;

			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;

			case R.id.repeat_mode_off:
				// The repeat entries count as handled only when a playlist exists; otherwise the
				// base class gets them.
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					recognized = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					recognized = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					recognized = true;
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					this.startService(intent);
				}
				recognized = true;
				break;

			default:
				break;
		}

		if (recognized) {
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Saving here stores the scroll position and playlist state before the activity can be
		// stopped or destroyed.
		saveScroll();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2:
				// Nothing is filled unless the dialog should be visible and its view exists.
				if (!showingTrackInfo || trackInfoView == null) {
					return;
				}

				TextView textView;
				View view;

				textView = trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// An empty title falls back to the track_has_no_title text.
					textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : this.getString(R.string.track_has_no_title));
				}

				view = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = trackInfoView.findViewById(R.id.artist_text);
				// Each section (artist, album, year, status, description) shows its heading, rule
				// and text only when its field is non-empty, and hides all three otherwise.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				view = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				view = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				view = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				view = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the new text has been laid
							// out; scrolling at once would use the old content height.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				break;

			case 3:
				// A final copy is needed for the callbacks, because gettingTrackInfoItem can
				// change before they run.
				final AudioItem item = gettingTrackInfoItem;
				if (item != null) {
					// Live streams fetch stream metadata only when isNewBadHtml allows it;
					// otherwise the info is shown right away with empty metadata.
					if (item.type.isLiveStream()) {
						if (this.isNewBadHtml(item.uri)) {
							gettingTrackInfoItem = item;

							MetadataTask.MetadataTaskListener streamMetadataCallback = new MetadataTask.MetadataTaskListener() {
								@Override
								public void onGetStreamMetadataFinished(StreamMetadata metadata, String url) {
									showTrackInfo(item, metadata);
								}

								@Override
								public void onGetMetadataFinished(TrackInfo info, String url) {
								}
							};

							metadataTask = new StreamInfoTask(streamMetadataCallback);

							((StreamInfoTask) metadataTask).execute(item.uri);
						} else {
							showTrackInfo(item, StreamMetadata.empty());
						}
					} else {
						gettingTrackInfoItem = item;

						// For files and assets the TrackInfo result is ignored, and the dialog is
						// shown with empty metadata, so it shows the item's title and description.
						MetadataTask.MetadataTaskListener streamMetadataCallback = new MetadataTask.MetadataTaskListener() {
							@Override
							public void onGetMetadataFinished(TrackInfo info, String url) {
								showTrackInfo(item, StreamMetadata.empty());
							}

							@Override
							public void onGetStreamMetadataFinished(StreamMetadata metadata, String url) {
							}
						};

						if (item.isAsset()) {
							metadataTask = new AssetInfoTask(streamMetadataCallback);
							try {
								String audioUri = item.uri;
								String mediaFolder = playlist.folder;
								// Asset uris are relative to the playlist folder when one is set;
								// for example, folder "music" and uri "a.mp3" open "music/a.mp3".
								if (mediaFolder != null && !"".equals(mediaFolder)) {
									audioUri = mediaFolder + "/" + audioUri;
								}

								AssetFileDescriptor afd = getAssets().openFd(audioUri);

								((AssetInfoTask) metadataTask).execute(afd);
							} catch (IOException e) {
								e.printStackTrace();

								// A failed asset open clears the fetch state, then the posted
								// runnable removes the progress dialog and shows an error toast.
								metadataTask = null;

								gettingTrackInfoItem = null;

								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);

											Toast.makeText(Audio430846.this, R.string.error_could_not_get_track_info, Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						} else {
							metadataTask = new FileInfoTask(streamMetadataCallback);

							((FileInfoTask) metadataTask).execute(item.uri);
						}
					}
				} else {
					// No item (for example a dialog restored without a saved item) closes the
					// progress dialog and reports the error.
					final Context context = this;

					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
								Toast.makeText(context, R.string.error_could_not_get_track_info, Toast.LENGTH_LONG).show();
							}
						});
					}
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entry that matches the stored mode; any value other than SEQUENTIAL
		// checks the shuffle-on entry, and anything other than ONE_TRACK or ALL_TRACKS checks
		// repeat off.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int shuffleItemId = R.id.shuffle_mode_on;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleItemId = R.id.shuffle_mode_off;
				}

				MenuItem shuffleItem = subMenu.findItem(shuffleItemId);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int repeatItemId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case ONE_TRACK:
						repeatItemId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						repeatItemId = R.id.repeat_mode_all;
						break;

					default:
						break;
				}

				MenuItem repeatItem = subMenu.findItem(repeatItemId);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// The request code is the pendingType sent by setSoundWithPermission. A grant sets the
		// sound for pendingPosition, a denial does nothing, and in both cases the pending request
		// is cleared afterwards.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingType = -1;
		pendingPosition = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed here: a status of EXPANDED expands again, SAVED
		// reloads with the one-day limit, and any other status does nothing.
		if (playlistExpandable) {
			AdHelper.reset();

			PlaylistStatus playlistStatus = Audio430846_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (gettingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBad7Html);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog scroll offset is read from the live view only while the dialog is visible;
		// the other fields are always written.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();

				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The player type preference is read again each time the screen starts.
		playerType = PodcastPreferences.getPlayerType(this);

		// The service is started with the START action and player type 0, and bound only when no
		// bind is outstanding; onServiceConnected continues the setup.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;

			Intent intent = new Intent("com.mp3.lagu.pop.sunda.terbaru.populer.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.PLAYER_TYPE", 0);

			this.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			this.bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when it is not already registered, and onStop
		// unregisters it and sets it back to null, so starting again registers it afresh.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mp3.lagu.pop.sunda.terbaru.populer.broadcast.STATE_CHANGED");
			filter.addAction("com.mp3.lagu.pop.sunda.terbaru.populer.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mp3.lagu.pop.sunda.terbaru.populer.broadcast.POSITION_CHANGED");
			filter.addAction("com.mp3.lagu.pop.sunda.terbaru.populer.broadcast.TRACK_CHANGED");
			filter.addAction("com.mp3.lagu.pop.sunda.terbaru.populer.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				// Register the broadcast receiver
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mp3.lagu.pop.sunda.terbaru.populer.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mp3.lagu.pop.sunda.terbaru.populer.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				// Register the broadcast receiver
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mp3.lagu.pop.sunda.terbaru.populer.Audio430846.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mp3.lagu.pop.sunda.terbaru.populer.Audio430846.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mp3.lagu.pop.sunda.terbaru.populer.Audio430846.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mp3.lagu.pop.sunda.terbaru.populer.Audio430846.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mp3.lagu.pop.sunda.terbaru.populer.Audio430846.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				// Register the broadcast receiver
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Updated right away from whatever service reference is left; the connection callback
		// updates the controls again.
		updateControls();
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving it.
		if (playlistExpandable) {
			if (!Audio430846_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		if (cacheUpdateTask != null) {
			cacheUpdateTask.cancel(true);

			cacheUpdateTask = null;
		}

		// Unbind from the service
		if (bindRequested) {
			// Unbinding happens only after a bind was requested, which keeps a second unbind from
			// running.
			this.unbindService(serviceConnection);

			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			this.unbindService(cacheServiceConnection);

			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);

			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);

			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);

			playlistManagerReceiver = null;
		}

		// Cached views are dropped here; a null seekBar also stops the progress loop from
		// reposting.
		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected void onToolbarSwatchReady(int scrimColor, int titleTextColor) {
		// -1 means no scrim color was found, so the control bar background keeps its current
		// color.
		if (scrimColor != -1) {
			toolbarColor = scrimColor;

			LinearLayout controls = this.findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyColors(titleTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio430846_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	// ----- Receivers -----

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Handles the manager's results. Loaded and expanded lists are taken from the manager's
		 * static slot, get the stored modes, are synced into the service and shown, and start a
		 * cache pass. A list that was not loaded falls back to expanding, and an expansion error
		 * stops the refresh animation.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mp3.lagu.pop.sunda.terbaru.populer.Audio430846.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Is the service already playing the current list?
				boolean same = true;
				// same is computed before the playlist field is replaced, so it compares the
				// service with the old list; a service with no list counts as same.
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
					same = false;
				}

				Playlist.RepeatMode repeatMode = Audio430846.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio430846.this.getShuffleMode();

				// Retrieve the current playlist if it's still available
				Playlist loadedPlaylist = Audio430846_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					// The stored modes override whatever modes the loaded list carries.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIcon(Audio430846.this.getShuffleMode());
					updateRepeatIcon(Audio430846.this.getRepeatMode());

					// A loaded list is saved back through the manager; the expanded case relies on
					// the manager's own save-after-expanding flag instead.
					Audio430846.this.savePlaylist();

					if (same) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updateControls();

					// Blink the elapsed time while this playlist is paused
					if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}

					if (cacheBound) {
						startCacheUpdate();
					}
				}
			} else if ("com.mp3.lagu.pop.sunda.terbaru.populer.Audio430846.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mp3.lagu.pop.sunda.terbaru.populer.Audio430846.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Is the service already playing the current list?
				boolean same = true;
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
					same = false;
				}

				Playlist.RepeatMode repeatMode = Audio430846.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio430846.this.getShuffleMode();

				// Retrieve the current playlist if it's still available
				Playlist loadedPlaylist = Audio430846_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIcon(Audio430846.this.getShuffleMode());
					updateRepeatIcon(Audio430846.this.getRepeatMode());

					if (same) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					if (cacheBound) {
						startCacheUpdate();
					}
				}

				stopRefreshAnimation();
			} else if ("com.mp3.lagu.pop.sunda.terbaru.populer.Audio430846.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Do nothing
			} else if ("com.mp3.lagu.pop.sunda.terbaru.populer.Audio430846.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("com.mp3.lagu.pop.sunda.terbaru.populer.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// valueOf throws IllegalArgumentException for a status text that is not a
					// PlaylistStatus name; only ERROR_EXPANDING is acted on.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusText);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mp3.lagu.pop.sunda.terbaru.populer.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mp3.lagu.pop.sunda.terbaru.populer.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Updates the controls for the service's broadcasts, and only while the service is
			// playing this same playlist. After any state change the list is redrawn so row states
			// follow the service.
			String action = intent.getAction();

			// Ignore broadcasts while the service is not playing this playlist
			if (Audio430846.this.isPlayingPlaylist()) {
				if ("com.mp3.lagu.pop.sunda.terbaru.populer.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.STATE");
					intent.getIntExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.PLAYER_TYPE", 0);

					// The state extra must be a PlaybackState name; valueOf throws on anything
					// else.
					switch (AudioService.PlaybackState.valueOf(stateName)) {
						case Preparing:
							if (audioService != null) {
								Audio430846.this.setTrackTitle(audioService.getNowPlayingText());
							}

							Audio430846.this.updatePlayButtons(true);
							// stopBlinking leaves the time visible; only Paused starts blinking.
							Audio430846.this.stopBlinking();

							// Set current time and seek bar
							if (Audio430846.this.seekBar != null) {
								Audio430846.this.seekBar.setProgress(0);
							}

							setCurrentTime("0:00");
							break;

						case Playing:
							// updateControls also restarts the one-second progress loop for the
							// new playback.
							Audio430846.this.updateControls();
							Audio430846.this.updatePlayButtons(true);
							Audio430846.this.stopBlinking();
							break;

						case Paused:
							Audio430846.this.updatePlayButtons(false);
							if (blinkTimer != null) {
								blinkTimer.start();
							}
							break;

						case Stopped:
							if (Audio430846.this.seekBar == null) {
								Audio430846.this.seekBar = Audio430846.this.findViewById(R.id.seekbar);
							}
							if (Audio430846.this.seekBar != null) {
								Audio430846.this.seekBar.setProgress(0);
							}
							setCurrentTime("0:00");

							Audio430846.this.updatePlayButtons(false);
							Audio430846.this.stopBlinking();

							// When stopped, the title is cleared unless it already shows the
							// no_track placeholder.
							if (statusText != null && !statusText.equals(Audio430846.this.getString(R.string.no_track))) {
								Audio430846.this.setTrackTitle("");
							}
							break;

						default:
							break;
					}

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mp3.lagu.pop.sunda.terbaru.populer.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.SEEK_POSITION", 0);

						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
				} else if ("com.mp3.lagu.pop.sunda.terbaru.populer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.NOW_PLAYING_TEXT");

					// An empty text becomes the no_track placeholder. While the service is
					// stopped, a non-placeholder title is blanked instead of showing the new text.
					if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
						nowPlayingText = Audio430846.this.getString(R.string.no_track);
					} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(Audio430846.this.getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}

					Audio430846.this.setTrackTitle(nowPlayingText);
				} else if ("com.mp3.lagu.pop.sunda.terbaru.populer.broadcast.TRACK_CHANGED".equals(action)) {
					// Nothing to do here
				} else if ("com.mp3.lagu.pop.sunda.terbaru.populer.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						Audio430846.this.setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Runs one background pass over the playlist that brings cache records into line with the
	 * files on disk and with playback, and returns whether the list needs redrawing. The activity
	 * must be set before execute, and cancellation is checked on each item and again before the
	 * redraw.
	 */
	final class CacheUpdateTask extends AsyncTask {
		Audio430846 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean refreshList = false;

			// With no playlist or no cache service there is nothing to reconcile, and false is
			// returned.
			if (activity.playlist == null || activity.cacheService == null) {
				return refreshList;
			}

			boolean cacheEnabled = DownloadPreferences.isCachingEnabled();
			boolean autoDownload = DownloadPreferences.isDownloadQueueEnabled();

			AudioCacheService cacheService = activity.cacheService;

			if (activity.audioService != null) {
				AudioService audioService = activity.audioService;

				boolean isPlayingPlaylist = activity.playlist.isSamePlaylist(audioService.getPlaylist());

				// When the service is on another playlist, the empty item stands in for the
				// current one in the isCurrent comparison.
				AudioItem currentItem = (isPlayingPlaylist) ? audioService.getCurrentItem() : AudioItem.empty();

				int count = activity.playlist.size();
				for (int i = 0; (i < count) && !isCancelled(); i++) {
					AudioItem audioItem = activity.playlist.getItem(i);

					if (audioItem == null) {
						continue;
					}

					String audioUri = audioItem.uri;
					boolean isCurrent = audioItem.isSameAs(currentItem);

					if (cacheService.hasCachedFile(audioUri)) {
						CacheItem cacheItem = cacheService.getItem(audioUri);
						if (cacheItem.downloaded) { // Is cache item saved?
							// A downloaded record loses its flag when caching is off, the file
							// name is empty, or the file is gone from the cache folder.
							if (!cacheEnabled || activity.cacheService == null || (cacheItem.fileName == null || cacheItem.fileName.length() <= 0) || !(new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists())) {
								cacheService.setItemFlag(audioUri, false);
								refreshList = true;
							}
						} else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
							if (!cacheEnabled || activity.cacheService == null || (cacheItem.fileName == null || cacheItem.fileName.length() <= 0) || !(new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists())) {
								cacheService.setItemState(audioUri, CacheItem.CacheItemState.NONE);
							} else {
								cacheService.setItemFlag(audioUri, true);
							}
							refreshList = true;
						}

						CacheItem.CacheItemState state = cacheItem.state;

						// With auto-download on, a queued remote non-live item is downloaded now;
						// a PLAYING or STREAMING record that is not the service's current item is
						// set to STOPPED.
						if (autoDownload && (state == CacheItem.CacheItemState.QUEUED)) {
							if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
								cacheService.downloadFile(audioItem.uri);
							}
						} else if ((state == CacheItem.CacheItemState.PLAYING) ||
								(state == CacheItem.CacheItemState.STREAMING)) {
							if (!isPlayingPlaylist || !isCurrent) {
								cacheService.setItemState(audioUri, CacheItem.CacheItemState.STOPPED);
								refreshList = true;
							}
						}
					}

					// The current item of the playing list gets STREAMING or PLAYING depending on
					// the source, or PAUSED; a stopped service leaves its record unchanged.
					if (isPlayingPlaylist && isCurrent) {
						if (audioService.isPlaying()) {
							if (audioService.isStreaming()) {    // Is the player streaming?
								cacheService.setItemState(audioUri, CacheItem.CacheItemState.STREAMING);
								refreshList = true;
							} else {                            // Player is playing from the cache
								cacheService.setItemState(audioUri, CacheItem.CacheItemState.PLAYING);
								refreshList = true;
							}
						} else if (audioService.isPaused()) {
							cacheService.setItemState(audioUri, CacheItem.CacheItemState.PAUSED);
							refreshList = true;
						}
					}
				}
			} else {
				// Without the audio service only the download reconciliation runs, with no queue
				// or playback state changes.
				int count = activity.playlist.size();
				for (int i = 0; (i < count) && !isCancelled(); i++) {
					AudioItem audioItem = activity.playlist.getItem(i);
					if (audioItem == null) {
						continue;
					}

					String audioUri = audioItem.uri;

					if (cacheService.hasCachedFile(audioUri)) {
						CacheItem cacheItem = cacheService.getItem(audioUri);
						if (cacheItem.downloaded) { // Is the cache item saved?
							if (!cacheEnabled || activity.cacheService == null || (cacheItem.fileName == null || cacheItem.fileName.length() <= 0) || !(new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists())) {
								cacheService.setItemFlag(audioUri, false);
								refreshList = true;
							}
						} else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
							if (!cacheEnabled || activity.cacheService == null || (cacheItem.fileName == null || cacheItem.fileName.length() <= 0) || !(new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists())) {
								cacheService.setItemState(audioUri, CacheItem.CacheItemState.NONE);
							} else {
								cacheService.setItemFlag(audioUri, true);
							}
							refreshList = true;
						}
					}
				}
			}

			return refreshList;
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean refreshList = (Boolean) result;

			// A cancelled task does not touch the list, even if its pass found changes.
			if (!isCancelled() && refreshList) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {

		}
	}

	// Stop the blink timer and show the current time.
	private void stopBlinking() {
		// Stopping needs the time view; when it has not been looked up yet, the timer is left
		// running.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Looks up the seek bar again each time. When this playlist is not the one playing, it resets
	 * the bar, times, buttons and title to defaults and redraws the list. Otherwise it sets the
	 * bar range and position from the prepared service, sets the title only when none or the
	 * placeholder is shown, and starts the progress loop while playing.
	 */
	private void updateControls() {
		seekBar = this.findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(this.getString(R.string.no_track));
				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}

			seekBar.setEnabled(true);

			if (audioService.isPrepared()) {
				// The bar range is the track duration, so progress values are the same units as
				// getCurrentPosition and seekTo.
				seekBar.setMax((int) audioService.getDuration());

				if (titleView == null || statusText == null || statusText.equals(this.getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int seekPosition = audioService.getCurrentPosition();
				if (seekPosition != -1) {
					seekBar.setProgress((int) seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				int duration = audioService.getDuration();
				if (duration != -1) {
					setTotalTime(TimeFormatter.format(duration));
				} else {
					setTotalTime("0:00");
				}

				if (audioService.isPlaying()) {  // Still playing?
					seekBar.postDelayed(progressUpdater, 1000); // Update seek bar every second
				}
			} else {
				seekBar.setProgress(0);
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags count; they seek the service only while it plays this
					// playlist, but the time label follows the drag either way.
					if (fromUser && audioService != null) {
						if (Audio430846.this.isPlayingPlaylist()) {
							audioService.seekTo(progress);
						}

						setCurrentTime(TimeFormatter.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {    // Nothing to do here
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {    // Nothing to do here
				}
			});

			updatePlayButtons(audioService.isPlaying());
		}
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.mp3.lagu.pop.sunda.terbaru.populer.Audio430846.PlaylistManager.action.SAVE", null, this, Audio430846_PlaylistManager.class);

		intent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.PlaylistManager.extra.FILENAME", "Audio430846_playlist.json");
		// The manager reads the playlist to save from its static slot, so it is set before the
		// SAVE intent is sent.
		Audio430846_PlaylistManager.setCurrentPlaylist(playlist);

		this.startService(intent);
	}

	/**
	 * When the menu's refresh item exists, its action view is expanded now; otherwise the request
	 * is remembered in startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		boolean shouldStartProgress = true;

		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			shouldStartProgress = false;
		}

		startProgressWhenReady = shouldStartProgress;
	}

	private void stopRefreshAnimation() {
		// Collapses the refresh action view and also drops any remembered start request.
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}

		startProgressWhenReady = false;
	}
}
