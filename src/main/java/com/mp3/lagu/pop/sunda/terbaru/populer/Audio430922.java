/*
 * Shows one audio playlist as a scrolling list with a play/pause/seek control bar, and keeps it in
 * step with a bound AudioService for playback and a bound AudioCacheService for downloads. The
 * playlist is either built at once from resource arrays or loaded and expanded by
 * Audio430922_PlaylistManager, which reports back through local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds both services and registers the receivers, and onStop
 * undoes all of it. Most control paths first check isPlayingThisPlaylist, so the service is
 * steered directly only while it holds this screen's playlist; otherwise only the local playlist
 * and list rows change. Context-menu actions carry the track position as the menu item id and the
 * action as the group id.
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
 * Audio list screen for the "Audio430922" collection.
 */
public class Audio430922 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.PlaylistItemClickListener,
        PlaylistAdapter.PlaylistContextMenuListener {

    private static boolean autoStart = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it about
     * the "material" key.
     */
    private static AndromoActivity.ParentChecker parentResolver =
            new AndromoActivity.ParentChecker();
    /**
     * Holds -1 until onCreate replaces it with AppInfo.getDefaultTitleRes; the share actions pass
     * it to AppInfo.getDefaultTitle to build a fallback text when no track can be described.
     */
    int defaultTitleRes = -1;
    /**
     * Set by onToolbarSwatchReady whenever the swatch background is not -1, then painted behind
     * the music control bar.
     */
    private int toolbarColor;
    /**
     * Whether the playlist can be expanded.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both the playlist and the service are available, in
     * onServiceConnected or refreshPlaylistView; each place clears it after one use, and onCreate
     * starts it at false.
     */
    private boolean autoPlayPending;
    /**
     * Whether the activity is being retained across configuration changes.
     */
    private boolean isRetaining;
    /**
     * The main playlist view.
     */
    protected RecyclerView playlistView;
    /**
     * The layout manager for the RecyclerView.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The Refresh action item.
     */
    private MenuItem refreshItem;
    /**
     * Whether to start the refresh progress animations.
     */
    private boolean progressPending;
    /**
     * Whether Refresh action is required.
     */
    private boolean refreshNeeded;
    /**
     * Whether the track info dialog is being shown.
     */
    boolean showingTrackInfo;
    /**
     * The playlist displayed by the app.
     */
    private Playlist playlist;
    private AudioCacheController cacheHandle;
    /**
     * The audio player service.
     */
    private AudioService audioService;
    /**
     * Flag indicating if the audio player service is bound.
     */
    private boolean serviceBound = false;
    /**
     * Flag indicating if binding to the audio player service is in progress.
     */
    private boolean bindRequested = false;
    /**
     * Class to receive broadcasts from AudioService.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Class to receive broadcasts from SetRingtoneService.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Non-null only between onStart and onStop; the null check in onStart keeps it from being
     * registered twice.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Taken from the binder in cacheConnection and null until then; several context actions fall
     * back to sending an intent to AudioCacheService while it is null.
     */
    private AudioCacheService cacheService;
    /**
     * True from cacheConnection's connect callback until onStop unbinds or the service
     * disconnects; it guards a second bindService in onStart and lets playlist broadcasts start a
     * cache sync only when the service is there.
     */
    private boolean cacheBound;
    /**
     * Manager used to register the local broadcast receivers.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Requested track index to set as ringtone, notification sound, or alarm sound.
     */
    private int pendingTrackIndex = -1;
    /**
     * Requested action (ringtone, notification sound, or alarm sound).
     */
    private int pendingRequestCode = -1;
    /**
     * Seek bar.
     */
    private SeekBar seekBar;
    /**
     * Text view to display the current track's elapsed time.
     */
    private TextView currentTimeView;
    /**
     * Looked up lazily by setTotalTimeText on first use.
     */
    private TextView totalTimeView;
    /**
     * Text view to display the current track's name.
     */
    private TextView trackTitleView;
    /**
     * Temporary pointer to item being fetched for Track Info dialog.
     */
    AudioItem pendingItem;
    /**
     * Play button.
     */
    private ImageButton playButton;
    /**
     * Pause button.
     */
    private ImageButton pauseButton;
    /**
     * The displayed status text.
     */
    private String statusText;
    /**
     * The type of player to use.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Toast used to display ephemeral messages.
     */
    private Toast toast = null;
    /**
     * The primary dynamic theme color.
     */
    private int primaryColor = -536870913;
    /**
     * The secondary dynamic theme color.
     */
    private int secondaryColor = -536870913;
    /**
     * Should we enable Set As Ringtone menu item.
     */
    private boolean ringtoneMenuEnabled = true;
    /**
     * Should we enable Set As Notification Sound menu item.
     */
    private boolean notificationMenuEnabled = true;
    /**
     * Should we enable Set As Alarm Sound menu item.
     */
    private boolean alarmMenuEnabled = true;
    /**
     * Should we enable Share Link menu item.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Whether the Share action item is shown.
     */
    private boolean showShareAction = true;
    /**
     * The blink state.
     */
    private boolean blinkVisible = false;
    /**
     * The main handler for scheduling work on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * The display rotation when the activity was created.
     */
    private int displayRotation = -1;
    /**
     * The "AutoPlayTrack" intent extra, read only on a fresh start so a rotation does not replay
     * it; -1 means no request. The first of onServiceConnected or refreshPlaylistView that has
     * both playlist and service consumes it and resets it to -1.
     */
    private int autoPlayIndex = -1;
    /**
     * Connects to the audio player service.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder only carries a reference to the service; the result of get() is checked
            // for null below before use.
            audioService = (AudioService) ((AudioBinder) binder).serviceReference.get();
            serviceBound = true;
            // The controls are synced with the service before any playlist exchange, so the seek
            // bar and buttons show the service's state at once.
            refreshPlaybackUi();
            // A service left paused on this playlist resumes the blinking elapsed time, matching
            // the Paused branch of AudioServiceReceiver.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            // Hand our playlist to the service, or adopt the service's one if it is the same.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks simply adopts this screen's playlist, set to start from
                // position 0 without resuming the saved position.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A specific requested track wins over the generic play-first request; both flags
                // are cleared so the autoplay happens only once per launch.
                if (autoPlayIndex >= 0) {
                    playTrackAt(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Both indicators are redrawn now because applyThemeColors painted them in the neutral
            // color regardless of mode.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; bindRequested stays true so onStop still calls
            // unbindService for this connection.
            serviceBound = false;
        }
    };
    /**
     * Connects to the audio cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Like the audio connection, the binder wraps a reference to the service.
            cacheService = (AudioCacheService) ((AudioBinder) binder).serviceReference.get();
            cacheBound = true;
            // The cache file is selected and this screen's own cache file merged before
            // startCacheSync runs, so the sync task works against the service after both calls.
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio430922_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The controller handle is dropped with the binding so nothing keeps using it after
            // disconnect.
            cacheHandle = null;
        }
    };

    /**
     * The sync task needs both the bound cache service and the playlist, so it starts when either
     * of them arrives; a running one is cancelled first.
     */
    private void startCacheSync() {
        // cancel(true) may interrupt the running scan; its onPostExecute then skips the list
        // refresh because isCancelled() is true.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        // A fresh task is built each time because an AsyncTask instance can be executed only once.
        cacheSyncTask = new CacheSyncTask();
        // The task reads the playlist and both services through this reference from its background
        // thread.
        cacheSyncTask.activity = Audio430922.this;
        cacheSyncTask.execute();
    }
    /**
     * Task fetching the details shown in the Track Info dialog.
     */
    /*package*/ MetadataTask pendingTask;
    /**
     * Stream address compared before fetching stream metadata again.
     */
    /*package*/ volatile String lastFetchedHtml;
    // Track Info dialog
    /*package*/ String trackInfoTitle;
    /*package*/ String trackInfoShoutcast;
    /*package*/ String trackInfoDescription;
    /**
     * Cancelled and cleared in onStop so no scan outlives the screen's visible period.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated by onCreateDialog for the track info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Saved from the dialog's scroll view in onSaveInstanceState and reapplied by a posted
     * scrollTo in onPrepareDialog, so a rotated dialog keeps its place; showTrackInfo resets it to
     * 0 for new content.
     */
    int trackInfoScrollY;
    /**
     * showTrackInfo sets the artist, album and year to empty strings, so their rows stay hidden
     * unless a saved state restores other values.
     */
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    /**
     * The runnable that executes to make the current elapsed time string blink.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Each tick flips visibility, so the elapsed time shows and hides on alternate
                // ticks; stopBlinking forces it back to visible.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * The runnable that periodically updates elapsed time and seek bar position.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Reads the service position each run; a position of -1 means none is known, and the
            // text then shows 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    // The runnable reposts itself every 1000 ms only while playing, so pausing or
                    // stopping ends the loop; refreshPlaybackUi starts it again, and onStop clears
                    // seekBar so a queued run does nothing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Tries to get a string representation of an audio track.
     * @param item the audio item with details to use.
     * @return the string describing the track.
     */
    private String describeTrack(AudioItem item) {
        // Example: title "Song", artist "A", no album, year "1990" gives "Song (A, 1990)". A
        // shareable URI is appended after a space. With no title, only the URI is used. The result
        // is always wrapped in the listening_to string.
        String result = "";
        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when some detail exists; without an artist the album
                // leads, so album "B" and year "1990" give "Song (B, 1990)", and only a year gives
                // "Song (1990)".
                if (hasArtist || hasAlbum || hasYear) {
                    name += " (";
                    if (hasArtist) {
                        name += artist + (hasAlbum ? ", " + album : "") + (hasYear ? ", " + year : "");
                    } else {
                        if (hasAlbum) {
                            name += album + (hasYear ? ", " + year : "");
                        } else {
                            if (hasYear) {
                                name += year;
                            }
                        }
                    }
                    name += ")";
                }
                result = name;
                // Remote items append their address so a shared text lets the receiver find the
                // track; local items get only the description.
                if (item.isRemote()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            } else {
                // An untitled item falls back to its address, and with neither title nor address
                // the result stays empty before being wrapped.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    result = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Checks for permission to set a ringtone, notification, or alarm and shows UI for requesting
     * permission if necessary.
     * @param requestCode  the requested action
     * @param trackIndex   the index of the selected track in the playlist
     */
    private void checkStoragePermissionThenSet(int requestCode, int trackIndex) {
        // The request is remembered so the asynchronous permission callbacks can finish it; the
        // codes 1, 2 and 3 are the same values used as context-menu group ids and permission
        // request codes.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // With permission already granted, each code maps straight to its RingtoneManager type
            // and any other code does nothing.
            switch (requestCode) {
                case 1:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Nothing is left pending once the request has run immediately.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        } else {
            // When the platform says a rationale should be shown, an explanation dialog comes
            // first, and only its OK button triggers the real permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // User clicked OK button
                                        ActivityCompat.requestPermissions(Audio430922.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    // Cancel falls through into default, so any button other than
                                    // OK drops the pending request.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // User cancelled the dialog;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // Show the standard permission request dialog UI
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
    }

    /**
     * Starts a service to load the playlist from its JSON file.
     * @param maxAgeInMilliseconds the maximum age of cached file to use.
     */
    private void loadPlaylist(long maxAgeInMilliseconds) {
        // The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast;
        // PlaylistManagerReceiver handles the second by calling expandPlaylist.
        Intent serviceIntent =
                new Intent("com.mp3.lagu.pop.sunda.terbaru.populer.Audio430922.PlaylistManager.action.LOAD", null, this, Audio430922_PlaylistManager.class);
        serviceIntent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.PlaylistManager.extra.FILENAME",
                "Audio430922_playlist.json");
        // The age limit is sent in milliseconds; onCreate and onRestart pass 24 hours, and
        // onCreate passes 0 when a track info dialog was open or pending.
        serviceIntent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeInMilliseconds);
        startService(serviceIntent);
    }

    /**
     * Shows the Track Info dialog for the given track.
     * @param item the track which is the subject of the dialog.
     * @param metadata the already-fetched metadata (only needed for streaming tracks).
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // Clearing these first means the progress dialog's cancel listener and onSaveInstanceState
        // no longer see a fetch in progress.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            // The handler was created with the activity on the main thread, so the dialog work
            // runs there whichever thread the metadata callback arrives on.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The "getting track info" progress dialog is removed before the result dialog
                    // is shown.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String trackTitle = "";
                    String siteTitle = "";
                    String shoutcastDescription = "";
                    // StreamMetadata.empty() is compared by identity as the "no metadata" marker.
                    // Only real metadata adds the song title and the listener figures.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        siteTitle = metadata.getSongTitle();
                        // With a song title the dialog heading becomes the track title, a blank
                        // line, then the song title, as in "Radio" plus "Artist - Song" giving
                        // "Radio", an empty line and "Artist - Song".
                        if (siteTitle.length() > 0) {
                            trackTitle = item.title + lineSeparator + lineSeparator + siteTitle;
                        } else {
                            trackTitle = item.title;
                        }
                        int status = metadata.status;
                        // A nonzero status selects the online label, zero the offline one; the
                        // listener, peak, maximum and bitrate lines follow, each separated by the
                        // platform line separator.
                        shoutcastDescription = getString(
                                status != 0 ? R.string.metadata_status_online :
                                        R.string.metadata_status_offline) +
                                lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                lineSeparator +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                lineSeparator +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackTitle = item.title;
                    }
                    // The content is kept in fields rather than passed to the dialog, because
                    // onPrepareDialog reads them and onSaveInstanceState stores them across a
                    // restart.
                    trackInfoTitle = trackTitle;
                    trackInfoShoutcast = shoutcastDescription;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Set before showDialog so onPrepareDialog fills the view instead of leaving
                    // it as is.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewContent(item.uri);
                }
            });
        }
    }

    /**
     * Sets the shuffle mode and updates the playlists.
     * This is called from an event handler for the shuffle toggle.
     * @param shuffleMode the new shuffle mode.
     * @param message an optional message to show in a Toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // The local playlist is reshuffled only when turning shuffle on; switching to sequential
        // only changes the mode field.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service may hold a different playlist object from this screen's, so its mode is
        // updated separately.
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // Reshuffle the service playlist unless it already shares our sequence.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    ((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        // Save the state to preferences
        final SharedPreferences settings = getPrefs();
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // Stored as the enum name so loadSavedShuffleMode can turn it back with valueOf;
                // commit writes synchronously before the toast.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Menu callers pass null to change the mode silently, while the indicator button passes a
        // message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    /**
     * Updates the shuffle indicator.
     * @param mode the shuffle mode.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (mode) {
                // Shuffle on keeps the current icon and only tints it with the primary color; the
                // off and default cases also reset the icon before using the secondary color.
                case SHUFFLE:
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * Updates the repeat indicator.
     * @param mode the repeat mode.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // OFF and any unknown mode use the plain repeat icon in the secondary color,
            // ALL_TRACKS the same icon in the primary color, and ONE_TRACK the repeat-one icon in
            // the primary color.
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * Sets the repeat mode and updates the playlists.
     * This is called from an event handler for the repeat toggle.
     * @param mode the new repeat mode.
     * @param message an optional message to show in a Toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service and the local playlist are updated separately because the service may hold
        // another playlist instance.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        // Save the state to preferences
        final SharedPreferences settings = getPrefs();
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // Saved by enum name for loadSavedRepeatMode, which is what getRepeatMode reads
                // first.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showPermissionDialog(String statement,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by the which argument; the
        // cancel listener covers back and outside touches.
        new AlertDialog.Builder(this)
                .setMessage(statement)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Updates the state of the play and pause buttons
     * @param playing whether an item in this playlist is playing.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // A playing service only counts when it holds this screen's playlist, so playback of
        // another playlist shows the play button here.
        playing = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            // Exactly one of the two buttons is visible at a time; the lazy lookups cover calls
            // made before the views were found.
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isNewContent(String key) {
        // True only for a non-null address different from lastFetchedHtml, which stores a stream
        // address whose metadata fetch came back empty; a null address gives false, so
        // onPrepareDialog skips the fetch and shows the dialog without metadata.
        return key != null && !key.equals(lastFetchedHtml);
    }

    /**
     * Requests permission to modify system settings for setting a ringtone, notification, or
     * alarm.
     * @param requestCode the requested action
     * @param trackIndex the requested track
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // The pending values survive the trip to the system settings screen and are read again in
        // onActivityResult.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // User clicked OK button
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Opens this app's own "modify system settings" page; request code
                                // 50 identifies the result in onActivityResult.
                                intent.setData(Uri.parse("package:com.mp3.lagu.pop.sunda.terbaru.populer"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // User cancelled the dialog;
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Shows an ephemeral message to the user. Empty messages are ignored.
     * @param message the message to show.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is created lazily and reused, so a new message replaces the one on screen
            // instead of queuing behind it.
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
     * Initializes theme colors from a swatch color and applies them to the playback controls.
     * @param swatchColor the foreground color, or -1 to use the toolbar theme's color.
     */
    private void applyThemeColors(int swatchColor) {
        // -1 means no swatch color was given; the primary color then comes from the toolbar
        // theme's text color, and if that theme attribute does not resolve the previous
        // primaryColor is kept.
        if (swatchColor == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                primaryColor =
                        ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeResId));
            }
        } else {
            primaryColor = swatchColor;
        }
        // Use the same color for secondary as primary.
        secondaryColor = primaryColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            // Derive the secondary color from the toolbar theme and the primary color.
            secondaryColor =
                    ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeResId), primaryColor);
        }
        // Playback buttons, title and times use the primary color; the shuffle and repeat
        // indicators get the secondary color here, and updateShuffleIndicator and
        // updateRepeatIndicator later recolor them by mode.
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView labelView = findViewById(R.id.track_title);
        if (labelView != null) {
            labelView.setTextColor(primaryColor);
        }
        labelView = findViewById(R.id.time_current);
        if (labelView != null) {
            labelView.setTextColor(primaryColor);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        labelView = findViewById(R.id.time_total);
        if (labelView != null) {
            labelView.setTextColor(primaryColor);
        }
    }

    /**
     * Starts the service to set the system ringtone, notification sound, or alarm sound.
     * @param trackIndex the playlist index of the track
     * @param requestCode the requested sound type
     */
    private void startSetRingtoneService(int trackIndex, int requestCode) {
        // The checks run in order: external storage, playlist, valid index, not a live stream,
        // then telephony for ringtones; each failure shows its own long toast and nothing is
        // started.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = (playlist != null && playlist.isValidIndex(trackIndex)) ?
                        playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // Only the ringtone type needs telephony, so notification and alarm sounds
                        // can still be set on a device without a phone.
                        if (hasTelephonyService() || requestCode != RingtoneManager.TYPE_RINGTONE) {
                            Intent ringtoneIntent =
                                    new Intent(this, SetRingtoneService.class);
                            // The service receives the whole item, the playlist's folder and the
                            // RingtoneManager type.
                            ringtoneIntent.putExtra(
                                    "com.mp3.lagu.pop.sunda.terbaru.populer.SetRingtoneService.AUDIO_ITEM", item);
                            ringtoneIntent.putExtra(
                                    "com.mp3.lagu.pop.sunda.terbaru.populer.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra(
                                    "com.mp3.lagu.pop.sunda.terbaru.populer.SetRingtoneService.RINGTONE_TYPE", requestCode);
                            startService(ringtoneIntent);
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // requestCode here is already a RingtoneManager type, which
                        // getSoundTypeLabel accepts.
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeLabel(requestCode)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeLabel(requestCode)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Displays a new total time string.
     * @param timeText the formatted time
     */
    private void setTotalTimeText(String timeText) {
        // Looked up lazily and kept, like the other cached control views.
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }
    /**
     * Plays the track at the given list position from the beginning.
     * @param position the track list position
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            // The current index is set first so the adapter and the service see the newly chosen
            // track.
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        // The track comes from the adapter; with no adapter or no item at that position nothing is
        // started.
        AudioItem track = (adapter != null) ? adapter.getItem(position) : null;
        if (track != null) {
            if (audioService != null) {
                // The service is given this playlist from the start without resuming the saved
                // position, and the play intent names the track index.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setResumePlayback(false);
                Intent audioIntent = new Intent(
                        audioService.getPlayAction(),
                        null, this, audioService.getClass());
                audioIntent.putExtra(
                        "com.mp3.lagu.pop.sunda.terbaru.populer.extra.TRACK_INDEX",
                        position);
                // startService is used alongside binding so playback continues after this screen
                // unbinds in onStop.
                startService(audioIntent);
                // Dropping the cached title view makes setTrackTitle look it up again on the next
                // update.
                trackTitleView = null;
                // When not yet bound, binding now lets onServiceConnected refresh the controls;
                // when bound, they are refreshed at once.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }
    /**
     * Displays a new elapsed time string.
     * @param timeText the formatted time
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }
    /**
     * Lower-cases and appends the name of the activity type to build an Analytics event name.
     * @return the resulting event name
     */
    private static String getEventName() {
        // Lower-casing "Audio" gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }
    /**
     * Gets the localized label for the requested sound type (ringtone, notification sound, or
     * alarm sound).
     * @param soundType one of RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     *                  Other types are not accepted.
     * @return the label for the specified sound type
     */
    private String getSoundTypeLabel(int soundType) {
        int stringResId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringResId = R.string.alarm_sound;
                break;
            default:
                // Any value other than the three RingtoneManager types throws
                // IllegalArgumentException, so callers must pass a RingtoneManager type, not the 1
                // to 3 request codes.
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(stringResId);
    }

    /**
     * Sets the displayed track title text.
     * @param title the new track title
     */
    private void setTrackTitle(String title) {
        // The text is kept even when the view is not found, because onSaveInstanceState saves it
        // and other code compares it with the no_track string.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Starts the playlist expansion service and the refresh progress indicator.
     */
    private void expandPlaylist() {
        // The EXPAND action rebuilds the playlist from resource arrays; its result arrives as
        // PLAYLIST_EXPANDED, or as ERROR with status ERROR_EXPANDING, both of which stop the
        // refresh progress.
        Intent serviceIntent = new Intent(
                "com.mp3.lagu.pop.sunda.terbaru.populer.Audio430922.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio430922_PlaylistManager.class);
        // A playlist carrying only the id, source, current modes and this activity's class name is
        // handed to the manager as its current playlist before the service starts.
        Playlist.Builder playlistBuilder = new Playlist.Builder(this);
        {
            playlistBuilder.id = "Audio430922/playlist_5";
            playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
            playlistBuilder.shuffleMode = getShuffleMode();
            playlistBuilder.repeatMode = getRepeatMode();
            playlistBuilder.activityClassName = getClass().getName();
            Playlist playlist = playlistBuilder.build();
            Audio430922_PlaylistManager.setCurrentPlaylist(playlist);
        }
        // The four resource arrays describe the tracks; the file name and SAVE_AFTER_EXPANDING
        // tell the manager to store the result in the same JSON file that loadPlaylist reads.
        serviceIntent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.PlaylistManager.extra.FILES_RES_ID", R.array.Audio430922_track_files);
        serviceIntent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio430922_track_titles);
        serviceIntent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio430922_track_descriptions);
        serviceIntent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio430922_track_types);
        serviceIntent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.PlaylistManager.extra.FILENAME",
                "Audio430922_playlist.json");
        serviceIntent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        // Shows the refresh animation until a matching broadcast calls stopRefreshProgress.
        startRefreshProgress();
    }

    /**
     * Refreshes the displayed playlist and scrolls to the last position recorded by
     * saveScrollPosition().
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }
        // The adapter is created once with this activity as click and context-menu listener; later
        // calls only swap its playlist.
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio430922));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restores the position stored by saveScrollPosition, which the Refresh menu action saves
        // before expanding.
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                // Autoplay only happens when the service is stopped, or paused on a different
                // playlist, so a paused track of this playlist is not replaced; the request is
                // cleared either way.
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(autoPlayIndex);
                }
                autoPlayIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Gets app-private shared preferences.
     * @return a SharedPreference
     */
    private SharedPreferences getPrefs() {
        // The file name is fixed and does not include this screen's name, unlike the playlist and
        // cache file names, so the repeat and shuffle modes live in it.
        return getSharedPreferences("com.mp3.lagu.pop.sunda.terbaru.populer.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Gets the current repeat setting.
     * @return the repeat mode
     * @see Playlist
     */
    private Playlist.RepeatMode getRepeatMode() {
        // loadSavedRepeatMode returns OFF by default whenever preferences exist, so the playlist
        // and service fallbacks below are only reached when getPrefs returns null.
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * Gets the current shuffle setting.
     * @return the shuffle mode
     * @see Playlist
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode: saved preference, then the local playlist, then the
        // service, then SEQUENTIAL; the default of SEQUENTIAL in loadSavedShuffleMode means the
        // saved value normally decides.
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Gets the repeat setting from shared preferences.
     * @return the repeat mode
     * @see Playlist
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String mode =
                    prefs.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException for a name that is not a constant;
            // setRepeatMode writes only constant names.
            result = Playlist.RepeatMode.valueOf(mode);
        }
        return result;
    }

    /**
     * Gets the shuffle setting from shared preferences.
     * @return the shuffle mode
     * @see Playlist
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String mode =
                    prefs.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name());
            // Same rule as for the repeat mode: setShuffleMode stores name() and valueOf reads it
            // back.
            result = Playlist.ShuffleMode.valueOf(mode);
        }
        return result;
    }

    /**
     * Scrolls to the last saved list position, or to the top if none was saved.
     */
    private void restoreScrollPosition() {
        // getPreferences(MODE_PRIVATE) is the activity's own private file, separate from the shared file that
        // holds the repeat and shuffle modes.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // With no saved index the list scrolls to position 0, the top.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the current list position and the playlist's player state and current track.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            // NO_POSITION comes back when no row is fully visible, for example an empty list, and
            // is saved as 0 so restoring scrolls to the top.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The player state and current track are stored with the list index in the
                        // activity's private preferences.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only when the service and the local playlist both exist and describe the same
        // playlist; many controls use it to decide between steering the service and changing only
        // the local list.
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Android 6.0 (API 23) and later require the user-granted "modify system settings"
        // permission; earlier versions always allow writing.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * Checks whether this device provides telephony service.
     * We assume a device without a telephony service is WiFi-only.
     * If there is no telephony service, don't show the Set As Ringtone menu item.
     * @return whether the device provides telephony service.
     */
    private boolean hasTelephonyService() {
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE marks a
        // device without it, which hides and refuses Set As Ringtone.
        return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED passes; a read-only or missing volume counts as not mounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Start the animated refresh icon and show that data is loading.
     * @see #stopRefreshProgress()
     */
    private void startRefreshProgress() {
        // Before the menu exists the request is remembered in progressPending, which
        // onCreateOptionsMenu replays and onSaveInstanceState keeps across restarts.
        progressPending = refreshItem == null;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    /**
     * Stop the refresh progress indicator and show that data is done loading.
     * @see #startRefreshProgress()
     */
    private void stopRefreshProgress() {
        // Collapsing the action view ends the animation; the pending flag is cleared so a later
        // menu creation does not start it again.
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Updates the playback UI components to sync with the current state of the audio player
     * service.
     */
    private void refreshPlaybackUi() {
        // The seek bar is looked up on every call because onStop clears the field.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                // The duration becomes the seek bar's maximum, so progress and positions from
                // getCurrentPosition share the same units.
                if (audioService.isPrepared()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The title is only replaced when nothing or the no_track text is shown, so an
                    // error message or other status already on screen stays.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // A duration of -1 means none is known and shows as 0:00.
                    duration = audioService.getDuration();
                    setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");
                    // Starts the progressUpdater loop, which reposts itself while the service
                    // keeps playing.
                    if (audioService.isPlaying()) {
                        // Update progress after one second and every second thereafter.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A fresh listener is set on each call; only changes made by the user seek, and
                // only when the service holds this playlist, while the time text follows the thumb
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Without this playlist in the service, the controls reset to an idle state: seek
                // disabled, zero times, no_track title, no blinking, and rows redrawn to drop
                // their playing marks.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the service's current track
     * selected in it when the service was playing an equivalent playlist.
     * @param newPlaylist the loaded playlist
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens unless both the service and the new playlist exist; a service without a
        // playlist simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service's playlist is neither identical to the current field nor the
                // same playlist as the new one, the service keeps what it has and this method
                // returns early.
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if it still points at the service's
                    // current item; otherwise the item is searched in the new playlist, first as
                    // an item and then by address, so a track that moved from index 3 to 5 is
                    // found at 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Only a valid index is applied, so a track missing from the new playlist
                    // leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state, so row marks stay
                // correct after the swap.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            // The service gets the new playlist from the start position 0.
            audioService.startPosition = 0;
        }
    }

    @Override
    public void onItemClick(int itemPosition) {
        // Negative positions, such as a row no longer in the adapter, are ignored.
        if (itemPosition < 0) {
            return;
        }
        playTrackAt(itemPosition);
        // Log an Analytics event
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemPosition) {
        // Each entry uses its action code as group id and the row position as item id;
        // onContextItemSelected reads both back, so the two methods must use the same codes.
        if (playlist != null && playlist.isValidIndex(itemPosition)) {
            AudioItem item = playlist.getItem(itemPosition);
            // Set context menu header
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemPosition, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Set As Ringtone needs both the menu switch and telephony, matching the check in
            // startSetRingtoneService.
            if (ringtoneMenuEnabled && hasTelephonyService()) {
                menu.add(1, itemPosition, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, itemPosition, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, itemPosition, 0, R.string.audio_context_menu_share);
            }
            // Playback entries; pause and stop only for the track the service holds.
            if (item != null) {
                // Pause and stop are offered only for the row the service is playing from this
                // playlist; group 14 marks Play for live streams and 15 for other tracks, and both
                // are handled alike.
                boolean serviceTrack = isPlayingThisPlaylist() && playlist.isCurrentIndex(itemPosition);
                menu.add(item.type.isLiveStream() ? 14 : 15, itemPosition, 0, R.string.audio_context_menu_play);
                if (serviceTrack && audioService.isPlaying()) {
                    menu.add(16, itemPosition, 0, R.string.audio_context_menu_pause);
                }
                if (serviceTrack && !audioService.isStopped()) {
                    menu.add(17, itemPosition, 0, R.string.audio_context_menu_stop);
                }
                // Reset position is meaningless for a live stream, so it is offered only for other
                // tracks.
                if (!item.type.isLiveStream()) {
                    menu.add(18, itemPosition, 0, R.string.audio_context_menu_reset_position);
                }
            }
            // Download entries follow the cache record: download, cancel while queued or
            // downloading, delete once downloaded.
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                // Without the cache service an empty cache item stands in, and its fields decide
                // which download entries appear.
                CacheItem cacheItem = cacheService != null ? cacheService.getItem(item.uri) : CacheItem.emptyItem();
                if (!cacheItem.downloaded) {
                    menu.add(11, itemPosition, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, itemPosition, 0, R.string.audio_context_menu_download);
                }
                // Cancel is offered only while the item is queued or downloading.
                if (cacheItem.state == CacheItem.CacheItemState.QUEUED || cacheItem.state == CacheItem.CacheItemState.DOWNLOADING) {
                    menu.add(13, itemPosition, 0, R.string.audio_context_menu_cancel_download);
                }
                if (cacheItem.downloaded) {
                    menu.add(19, itemPosition, 0, R.string.audio_context_menu_delete_download);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The title string resource for this screen is returned for the analytics hooks.
        return getString(R.string.Audio430922_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    // Methods for AndromoActivity to determine which UI features to include
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent screen class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The static checker decides, for the "material" key, whether a parent screen can be
        // reached.
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen opened by requestWriteSettingsPermission; if the
        // permission now holds, the flow continues to the storage-permission step, otherwise the
        // request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1) {
                    // Both pending values must be set; either being -1 means the request was
                    // already dropped.
                    if (pendingTrackIndex != -1) {
                        checkStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
                    }
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play restarts the service on this playlist at its current index, or at 0 without a
            // playlist, with player type 0.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent =
                            new Intent(audioService.getPlayAction(), null, this,
                                    audioService.getClass());
                    playIntent.putExtra(
                            "com.mp3.lagu.pop.sunda.terbaru.populer.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    // Log an Analytics event
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else {
                if (id == R.id.pause) {
                    if (audioService != null) {
                        Intent pauseIntent =
                                new Intent(audioService.getPauseAction(), null, this,
                                        audioService.getClass());
                        startService(pauseIntent);
                    }
                } else {
                    if (id == R.id.stop) {
                        if (audioService != null) {
                            Intent stopIntent =
                                    new Intent(audioService.getStopAction(),
                                            null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    } else {
                        // With the service on this playlist, Previous and Next are sent to it;
                        // otherwise only the local current index moves and the rows redraw,
                        // without starting playback.
                        if (id == R.id.prev) {
                            if (isPlayingThisPlaylist()) {
                                Intent prevIntent =
                                        new Intent(audioService.getPreviousAction(),
                                                null, this, audioService.getClass());
                                startService(prevIntent);
                            } else if (playlist != null) {
                                playlist.previous();
                                RecyclerView.Adapter adapter = playlistView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            if (id == R.id.next) {
                                if (isPlayingThisPlaylist()) {
                                    Intent nextIntent =
                                            new Intent(audioService.getNextAction(),
                                                    null, this, audioService.getClass());
                                    startService(nextIntent);
                                } else if (playlist != null) {
                                    playlist.next(Playlist.AdvanceReason.MANUAL);
                                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                            .show();
                                }
                            } else {
                                // The shuffle button toggles between the two modes and shows a
                                // toast with the new state.
                                if (id == R.id.indicator_shuffle) {
                                    Playlist.ShuffleMode mode = getShuffleMode();
                                    String message;
                                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                                        mode = Playlist.ShuffleMode.SHUFFLE;
                                        message = getString(R.string.audio_shuffle_is_on);
                                    } else {
                                        mode = Playlist.ShuffleMode.SEQUENTIAL;
                                        message = getString(R.string.audio_shuffle_is_off);
                                    }
                                    setShuffleMode(mode, message);
                                } else if (id == R.id.indicator_repeat) {
                                    // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and
                                    // back to OFF, each step with its own toast.
                                    Playlist.RepeatMode mode = getRepeatMode();
                                    switch (mode) {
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
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position; -1 marks an item that was not added by
        // onCreateItemContextMenu, so the superclass handles it.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 6: // Track info
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        // Storing the item and showing the progress dialog starts the fetch,
                        // because onPrepareDialog for that dialog launches the metadata task.
                        pendingItem = trackItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case 1: // Set as ringtone
                if (ringtoneMenuEnabled) {
                    // The write-settings permission is checked first and the storage permission
                    // second; either missing step is requested and resumed from its callback.
                    if (canWriteSettings()) {
                        checkStoragePermissionThenSet(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2: // Set as notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionThenSet(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3: // Set as alarm sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionThenSet(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4: // Share
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    {
                        int resId = R.string.error_no_playlist;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(position);
                            if (track != null) {
                                // The share text comes from describeTrack; only an empty result
                                // falls back to the app's default title.
                                String description = describeTrack(track);
                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to,
                                            AppInfo.getDefaultTitle(
                                                    this, defaultTitleRes));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                            } else {
                                resId = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                }
                break;
            case 11: // Download and play
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Separate request codes from RequestCodes.next() keep this pending intent
                        // and the nested load intent from matching and replacing each other.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = track.title;
                        // The play intent names the track, the playlist id, the manager's action
                        // prefix, the title and a pending load intent for this screen's playlist
                        // file, and is wrapped in a pending intent passed with the download
                        // request.
                        Intent playIntent = new Intent("com.mp3.lagu.pop.sunda.terbaru.populer.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio430922_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio430922_PlaylistManager.createLoadIntent(this,
                                "Audio430922_playlist.json");
                        playIntent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service queues the download directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY true carries the same pending intent
                            // to the service.
                            if (cacheService != null) {
                                cacheService.queueDownload(track.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent =
                                        new Intent("com.mp3.lagu.pop.sunda.terbaru.populer.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService(downloadIntent);
                            }
                            // Log an Analytics event
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12: // Download
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Without a binding the download goes through an intent with AUTOPLAY
                        // false; with one, the service is called directly.
                        if (cacheService == null) {
                            Intent downloadIntent =
                                    new Intent("com.mp3.lagu.pop.sunda.terbaru.populer.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            downloadIntent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.downloadFile(track.uri);
                        }
                    }
                }
                break;
            case 13: // Cancel download
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                    }
                }
                break;
            case 14:
            case 15: // Play
                playTrackAt(position);
                // Log an Analytics event
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16: // Pause
                // Pause and stop act only when the service holds this playlist and this row is its
                // current track, matching the checks that decided to show these entries.
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    Intent pauseIntent =
                            new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case 17: // Stop
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    Intent stopIntent =
                            new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case 18: // Restart
                if (audioService != null &&
                        playlist != null) {
                    boolean isChanged = false;
                    // For the current track, playback seeks to 0 and the saved progress is reset;
                    // for other tracks only the cache service's saved progress is reset, and the
                    // rows redraw only when something changed.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        // If this is the currently playing track, restart it.
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(position), 0);
                        }
                        isChanged = true;
                    } else {
                        // Otherwise only reset the saved progress.
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(position), 0);
                            isChanged = true;
                        }
                    }
                    if (isChanged) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // Delete download
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        // Like downloading, deletion uses an intent when unbound and a direct call
                        // when bound.
                        if (cacheService == null) {
                            Intent deleteIntent =
                                    new Intent("com.mp3.lagu.pop.sunda.terbaru.populer.AudioCache.action.DELETE", null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            deleteIntent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.FROM_URI", track.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteCachedFile(track.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group reports true so the menu stops dispatching.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The broadcast manager is needed before onStart registers the three receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio430922_activity_title);
        // The app only needs to inflate this once:
        ViewStub stubView = findViewById(R.id.music_controls);
        if (stubView != null) {
            stubView.setLayoutResource(R.layout.music_controls);
            stubView.setInflatedId(View.NO_ID);
            View inflatedView = stubView.inflate();
            if (inflatedView == null) {
                stubView.setVisibility(View.GONE);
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
        ImageButton imageButton = findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        // The list view must exist before refreshPlaylistView or any playlist load callback
        // touches it.
        playlistView = findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        if (defaultTitleRes == -1) {
            defaultTitleRes = AppInfo.getDefaultTitleRes(this);
        }
        // Whether track info was shown or being fetched before the restart.
        boolean trackInfoPending;
        // On a restart, track info state, status text and refresh flags come back from the bundle
        // written by onSaveInstanceState.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastFetchedHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A track whose info was still being fetched also counts as pending, so the dialog
            // flow resumes.
            if (pendingItem != null) {
                trackInfoPending = true;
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
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        // Autoplay is read only on a fresh start, so a rotation does not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // While the manager is idle, a playlist that needs expanding is loaded from its saved JSON
        // file; any other playlist is built at once from the resource arrays.
        if (!Audio430922_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio430922_track_types,
                            R.array.Audio430922_track_files);
            if (!playlistExpandable) {
                Playlist.Builder playlistBuilder = new Playlist.Builder(this);
                {
                    playlistBuilder.id = "Audio430922/playlist_5";
                    // fromResources returns the builder that carries the tracks, and the remaining
                    // fields are set on that one before building.
                    Playlist.Builder trackBuilder = playlistBuilder.fromResources(this, R.array.Audio430922_track_files, R.array.Audio430922_track_titles, R.array.Audio430922_track_descriptions, R.array.Audio430922_track_types);
                    trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                    trackBuilder.shuffleMode = getShuffleMode();
                    trackBuilder.repeatMode = getRepeatMode();
                    trackBuilder.activityClassName = getClass().getName();
                    playlist = trackBuilder.build();
                    refreshPlaylistView();
                }
            } else {
                refreshNeeded = true;
                // 24 * 60 * 60 * 1000 is 86,400,000 ms; with a track info dialog open or pending,
                // 0 is passed instead.
                long maxAgeInMilliseconds = 24 * 60 * 60 * 1000; // 24 hours
                if (showingTrackInfo || trackInfoPending) {
                    maxAgeInMilliseconds = 0;
                }
                loadPlaylist(maxAgeInMilliseconds);
            }
        } else {
            // While the manager is already loading or expanding, no new request is sent;
            // refreshNeeded is recomputed only on a fresh start, and the progress animation is
            // shown if an expansion is under way.
            if (savedInstanceState == null) {
                refreshNeeded =
                        Playlist.isExpandable(this, R.array.Audio430922_track_types,
                                R.array.Audio430922_track_files);
                playlistExpandable = refreshNeeded;
            }
            if (Audio430922_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Set volume control stream type to music.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));
        // The current rotation is stored at creation time.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 takes the colors from the toolbar theme until onToolbarSwatchReady supplies a swatch.
        applyThemeColors(-1);
    }

    /**
     * These ids are passed to showDialog and removeDialog and dispatched in onCreateDialog and
     * onPrepareDialog.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    static final int DIALOG_TRACK_INFO = 2;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running fetch and forgets its item; with no task running
                // the dialog is only dismissed.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            case DIALOG_TRACK_INFO:
                // The view is kept in a field because onPrepareDialog fills it on each show and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on OK or cancel keeps a restart from reopening
                                // the dialog.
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
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is either pinned to the toolbar with its icon or removed.
        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for a playlist that needs expanding; a progress request
        // made before the menu existed is started now.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        stopBlinking();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first so refreshPlaylistView returns to it after
                // the expanded playlist arrives.
                saveScrollPosition();
                expandPlaylist();
                // Log an Analytics event
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // The repeat menu items only count as handled when a playlist exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
                {
                    // If there's a current track, describe it in the recommendation text,
                    // otherwise send a generic recommendation.
                    String description = "";
                    // With a prepared service, the share text uses its now-playing text (unless
                    // that is no_track) plus the address of a remote current item; otherwise it
                    // describes the local current track, and an empty result falls back to the
                    // app's default title.
                    if (audioService != null && audioService.isPrepared()) {
                        String currentTitle = audioService.getNowPlayingText();
                        if (currentTitle != null && currentTitle.length() > 0) {
                            if (!currentTitle.equals(getString(R.string.no_track))) {
                                description = getString(R.string.listening_to, currentTitle);
                            }
                        }
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null && currentTrack.isRemote()) {
                            if (description.length() > 0) {
                                description += " ";
                            }
                            description += currentTrack.uri;
                        }
                    } else {
                        if (playlist != null && playlist.getCurrentIndex() != -1) {
                            description = describeTrack(playlist.getCurrentItem());
                        }
                    }
                    if (description.length() == 0) {
                        description = getString(R.string.listening_to,
                                AppInfo.getDefaultTitle(this, defaultTitleRes));
                    }
                    final Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, description);
                    startActivity(intent);
                }
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                // Both shuffle menu items apply the mode without a toast and then let the
                // superclass see the item.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent =
                            new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is stored each time the screen leaves the foreground.
        saveScrollPosition();
        isRetaining = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each optional section of the dialog shows its heading, rule and text only when
                // its field is non-empty; the title falls back to track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    View headingView;
                    View lineView;
                    textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title);
                        textView.setText(title);
                    }
                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scrolling is posted so it runs after the text has been laid out
                                // and the offset can be reached.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                {
                    final AudioItem item = pendingItem;
                    if (item != null) {
                        // A live stream is fetched only when its address differs from the one
                        // recorded in lastFetchedHtml; a known address shows the dialog at once
                        // without metadata.
                        if (item.type.isLiveStream()) {
                            if (isNewContent(item.uri)) {
                                pendingItem = item;
                                MetadataTask.MetadataTaskListener listener =
                                        new MetadataTask.MetadataTaskListener() {
                                            @Override
                                            public void onGetMetadataFinished(TrackInfo
                                                    info, String url) {
                                            }

                                            @Override
                                            public void onGetStreamMetadataFinished(
                                                    StreamMetadata metadata, String url) {
                                                // An empty or missing result records the address so
                                                // the next request for this stream skips the fetch.
                                                if (metadata == null || metadata == StreamMetadata.empty()) {
                                                    // Remember the address so it is not fetched again.
                                                    lastFetchedHtml = url;
                                                }
                                                showTrackInfo(item, metadata);
                                            }
                                        };
                                StreamInfoTask task = new StreamInfoTask(listener);
                                pendingTask = task;
                                task.execute(item.uri);
                            } else {
                                // The stream's metadata could not be fetched before.
                                showTrackInfo(item, StreamMetadata.empty());
                            }
                        } else {
                            // For files and assets the fetched track info is not used; when the
                            // task finishes the dialog opens with the item's title and description
                            // and no stream section.
                            pendingItem = item;
                            MetadataTask.MetadataTaskListener listener =
                                    new MetadataTask.MetadataTaskListener() {
                                        @Override
                                        public void onGetMetadataFinished(TrackInfo info,
                                                                          String url) {
                                            showTrackInfo(item, StreamMetadata.empty());
                                        }

                                        @Override
                                        public void onGetStreamMetadataFinished(StreamMetadata
                                                metadata, String url) {
                                        }
                                    };
                            if (item.isAsset()) {
                                AssetInfoTask task = new AssetInfoTask(listener);
                                pendingTask = task;
                                try {
                                    String asset = item.uri;
                                    String media = playlist.folder;
                                    // A folder "audio" and asset "a.mp3" give "audio/a.mp3"; a
                                    // null or empty folder uses the asset name alone.
                                    String path = media != null && !"".equals(media) ? media + "/" + asset : asset;
                                    task.execute(getAssets().openFd(path));
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    pendingTask = null;
                                    pendingItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                showTrackInfo(item, StreamMetadata.empty());
                                            }
                                        });
                                    }
                                }
                            } else {
                                FileInfoTask task = new FileInfoTask(listener);
                                pendingTask = task;
                                task.execute(item.uri);
                            }
                        }
                    } else {
                        // With no pending item, for example after a restart with no saved fetch,
                        // the progress dialog is simply removed.
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            });
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = null;
        SubMenu subMenu = null;
        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // The checked submenu entries follow the saved modes each time the menu opens.
                menuItem = subMenu.findItem(getShuffleMode()
                        == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int menuId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                menuItem = subMenu.findItem(menuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // The request codes 1 to 3 come from checkStoragePermissionThenSet and its rationale
            // dialog; a denied or cancelled request, with empty results, starts nothing.
            case 1:
                // If the request is canceled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If the request is canceled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If the request is canceled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Let superclass handle it.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is always dropped once the result arrives, granted or not.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is refreshed on return: an expanded one is expanded again,
        // and a saved one is reloaded with the 24-hour age limit.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio430922_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    loadPlaylist(24 * 60 * 60 * 1000);
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a retained configuration change; onPause resets the flag.
        isRetaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        // Every dialog field and flag read back in onCreate is written here, keyed by the same
        // strings.
        outState.putString("LastBad7Html", lastFetchedHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read from the dialog only while it is showing; otherwise the
        // stored value is kept in the field.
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Bind to the audio player service unless already bound or binding.
        playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested blocks a second bind while one is in progress, not just after it
        // completes.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            final Intent intent = new Intent("com.mp3.lagu.pop.sunda.terbaru.populer.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra(
                    "com.mp3.lagu.pop.sunda.terbaru.populer.extra.PLAYER_TYPE",
                    0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The cache service is bound on every start where it is not already bound; its connect
            // callback starts the cache sync.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered once per start and unregistered and nulled in onStop.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mp3.lagu.pop.sunda.terbaru.populer.broadcast.STATE_CHANGED");
            filter.addAction("com.mp3.lagu.pop.sunda.terbaru.populer.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mp3.lagu.pop.sunda.terbaru.populer.broadcast.POSITION_CHANGED");
            filter.addAction("com.mp3.lagu.pop.sunda.terbaru.populer.broadcast.TRACK_CHANGED");
            filter.addAction("com.mp3.lagu.pop.sunda.terbaru.populer.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mp3.lagu.pop.sunda.terbaru.populer.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mp3.lagu.pop.sunda.terbaru.populer.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mp3.lagu.pop.sunda.terbaru.populer.Audio430922.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mp3.lagu.pop.sunda.terbaru.populer.Audio430922.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mp3.lagu.pop.sunda.terbaru.populer.Audio430922.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mp3.lagu.pop.sunda.terbaru.populer.Audio430922.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mp3.lagu.pop.sunda.terbaru.populer.Audio430922.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Sync UI with the audio player now that we are visible again, without waiting for the
        // player service to finish binding.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable) {
            if (!Audio430922_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding follows bindRequested rather than serviceBound, so a bind still in progress is
        // also undone.
        if (bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Clearing the cached views makes the next refresh find them again, and a queued
        // progressUpdater run does nothing while seekBar is null.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mp3.lagu.pop.sunda.terbaru.populer.Audio430922.PlaylistManager.action.SAVE", null,
                this, Audio430922_PlaylistManager.class);
        intent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.PlaylistManager.extra.FILENAME",
                "Audio430922_playlist.json");
        // The playlist reaches the manager through its static current playlist, set before the
        // SAVE intent is sent.
        Audio430922_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
        // A background of -1 leaves the control bar's background as it is, while the foreground
        // color is always applied.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(fgColor);
    }

    /**
     * Stops animation on elapsed time text.
     */
    private void stopBlinking() {
        // Blinking can only be stopped and the text made visible once the elapsed time view has
        // been found.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Gives the screen its main layout.
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both the success and the error actions reach this receiver, and neither changes
            // anything.
            String action = intent.getAction();
            // Neither result needs any UI update.
            if ("com.mp3.lagu.pop.sunda.terbaru.populer.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else {
                if ("com.mp3.lagu.pop.sunda.terbaru.populer.SetRingtoneService.ERROR".equals(action)) {
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mp3.lagu.pop.sunda.terbaru.populer.Audio430922.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service with the
                // previous playlist: a service with no playlist, or one on the same playlist, is
                // switched to the new one below.
                boolean isSyncNeeded = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read before the swap and copied onto the new playlist, so the
                // loaded file does not override the user's choices.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio430922_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is saved again at once; the expanded branch does not,
                    // since the expand request asked the manager to save.
                    savePlaylist();
                    if (isSyncNeeded) {
                        // Synchronize the playback player service from the fetched playlist.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // Sync UI with the audio player service in case playback started while the
                    // playlist was loading.
                    refreshPlaybackUi();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService != null) {
                                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                    if (blinkTimer != null) {
                                        blinkTimer.start();
                                    }
                                }
                            }
                        }
                    }
                    // The cache marks are rebuilt for the new tracks when the cache service is
                    // bound.
                    if (cacheBound) {
                        startCacheSync();
                    }
                }
            } else {
                if ("com.mp3.lagu.pop.sunda.terbaru.populer.Audio430922.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    // A missing or outdated saved playlist is rebuilt by expanding from the
                    // resource arrays.
                    expandPlaylist();
                } else {
                    if ("com.mp3.lagu.pop.sunda.terbaru.populer.Audio430922.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                        boolean isSyncNeeded = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                        Playlist.RepeatMode repeatMode = getRepeatMode();
                        Playlist.ShuffleMode shuffleMode = getShuffleMode();
                        Playlist newPlaylist = Audio430922_PlaylistManager.getCurrentPlaylist();
                        if (newPlaylist != null) {
                            playlist = newPlaylist;
                            playlist.repeatMode = repeatMode;
                            playlist.shuffleMode = shuffleMode;
                            syncServicePlaylist(playlist);
                            refreshPlaylistView();
                            updateShuffleIndicator(getShuffleMode());
                            updateRepeatIndicator(getRepeatMode());
                            if (isSyncNeeded) {
                                // Synchronize the playback player service from the fetched playlist.
                                audioService.setPlaylist(playlist);
                                audioService.startPosition = 0;
                            }
                            if (cacheBound) {
                                startCacheSync();
                            }
                        }
                        // The refresh animation stops after an expansion even when no playlist was
                        // produced.
                        stopRefreshProgress();
                    } else {
                        if ("com.mp3.lagu.pop.sunda.terbaru.populer.Audio430922.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                        } else {
                            if ("com.mp3.lagu.pop.sunda.terbaru.populer.Audio430922.PlaylistManager.broadcast.ERROR".equals(action)) {
                                String status =
                                        intent.getStringExtra("com.mp3.lagu.pop.sunda.terbaru.populer.PlaylistManager.extra.STATUS");
                                if (status != null) {
                                    // The status string is turned into its enum, and only an
                                    // expansion error stops the refresh animation.
                                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                                    switch (playlistStatus) {
                                        case ERROR_EXPANDING:
                                            stopRefreshProgress();
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache broadcasts need no handling here.
        }
    }

    /**
     * Receiver for broadcasts from AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Ignore broadcasts about other playlists.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mp3.lagu.pop.sunda.terbaru.populer.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.STATE");
                intent.getIntExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.PLAYER_TYPE", 0);
                {
                    switch (AudioService.PlaybackState.valueOf(state))  {
                        // Playing refreshes every control and starts the progress loop; Preparing
                        // shows the new title and resets the position while the pause button is
                        // already shown.
                        case Playing:
                            refreshPlaybackUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // Paused shows the play button and starts blinking the elapsed time.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        // Stopped resets the position, shows play and clears the title unless it
                        // already reads no_track; for example "Song" becomes an empty title.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                }
                // Rows are redrawn after every state change so their playing marks follow the
                // service.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                if ("com.mp3.lagu.pop.sunda.terbaru.populer.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // Positions from the broadcast move the seek bar and time text without
                        // asking the service.
                        int pos = intent.getIntExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                } else {
                    if ("com.mp3.lagu.pop.sunda.terbaru.populer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        String status =
                                intent.getStringExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.NOW_PLAYING_TEXT");
                        // An empty now-playing text becomes no_track; a non-empty one is blanked
                        // while the service is stopped and the title is not no_track.
                        if (status == null || status.length() == 0) {
                            status = getString(R.string.no_track);
                        } else if (audioService != null) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                                if (statusText != null) {
                                    if (!statusText.equals(getString(R.string.no_track))) {
                                        status = "";
                                    }
                                }
                            }
                        }
                        setTrackTitle(status);
                    } else {
                        if ("com.mp3.lagu.pop.sunda.terbaru.populer.broadcast.TRACK_CHANGED".equals(action)) {
                        } else {
                            if ("com.mp3.lagu.pop.sunda.terbaru.populer.broadcast.ERROR".equals(action)) {
                                String errorMessage =
                                        intent.getStringExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.ERROR_MESSAGE");
                                if (errorMessage != null) {
                                    // A service error replaces the title with its message.
                                    setTrackTitle(errorMessage);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Background task to scan the cache and ensure that every item in the current playlist has its
     * cache state set correctly.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /*package*/ Audio430922 activity;

        /**
         * Runs on a background thread and returns true when any cache record changed; with a
         * playback service it also marks the current track as playing, streaming or paused and
         * stops stale marks, and without one it only reconciles downloaded flags with files on
         * disk.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean isChanged = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean isCacheFoldersEnabled = DownloadPreferences.isCachingEnabled();
                boolean isUpdatesEnabled = DownloadPreferences.isDownloadQueueEnabled();
                if (activity.audioService != null) {
                    final boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For another playlist the current track is an empty item, so no row matches
                    // it and every playing mark here is cleared.
                    final AudioItem currentTrack = isSamePlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    CacheItem.CacheItemState state;
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isSameTrack = item.isSameAs(currentTrack);
                            if (activity.cacheService.hasCachedFile(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A record flagged downloaded loses its flag when caching is off
                                // or its file is missing.
                                if (cacheItem.downloaded) {
                                    boolean hasFile = isCacheFoldersEnabled &&
                                            (activity.cacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(
                                                    activity.cacheService.getFilePath(cacheItem.fileName)
                                            )).exists();
                                    if (!hasFile) {
                                        activity.cacheService.setItemFlag(url, false);
                                        isChanged = true;
                                    }
                                } else {
                                    state = cacheItem.state;
                                    // A DOWNLOADED state without the flag gets the flag if the
                                    // file exists, and is reset to NONE if not.
                                    if (state == CacheItem.CacheItemState.DOWNLOADED) {
                                        boolean hasFile = isCacheFoldersEnabled &&
                                                (activity.cacheService != null) &&
                                                (cacheItem.fileName != null) &&
                                                (cacheItem.fileName.length() > 0) &&
                                                (new File(
                                                        activity.cacheService.getFilePath(cacheItem.fileName)
                                                )).exists();
                                        if (hasFile) {
                                            activity.cacheService.setItemFlag(url, true);
                                        } else {
                                            activity.cacheService.setItemState(url,
                                                    CacheItem.CacheItemState.NONE);
                                        }
                                        isChanged = true;
                                    }
                                }
                                // The state comes from the record read before the updates above,
                                // so a record just reset is still judged by its earlier state.
                                state = cacheItem.state;
                                // Queued items are downloaded again when the download queue is
                                // enabled, except live streams and items that are not
                                // downloadable.
                                if (state == CacheItem.CacheItemState.QUEUED &&
                                        isUpdatesEnabled) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.cacheService.downloadFile(item.uri);
                                        }
                                    }
                                } else {
                                    // A PLAYING or STREAMING mark on any track other than the
                                    // service's current one from this playlist becomes STOPPED.
                                    if ((state == CacheItem.CacheItemState.PLAYING ||
                                            state == CacheItem.CacheItemState.STREAMING)
                                            && (!isSamePlaylist || !isSameTrack)) {
                                        // This item is no longer playing.
                                        activity.cacheService.setItemState(url,
                                                CacheItem.CacheItemState.STOPPED);
                                        isChanged = true;
                                    }
                                }
                            }
                            // The service's current track is marked STREAMING or PLAYING while
                            // playing and PAUSED while paused, independent of whether it has a
                            // cache record.
                            if (isSamePlaylist && isSameTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemState(url,
                                                CacheItem.CacheItemState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemState(url,
                                                CacheItem.CacheItemState.PLAYING);
                                    }
                                    isChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemState(url,
                                            CacheItem.CacheItemState.PAUSED);
                                    isChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    CacheItem.CacheItemState state;
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.hasCachedFile(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    boolean hasFile = isCacheFoldersEnabled &&
                                            (activity.cacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(
                                                    activity.cacheService.getFilePath(cacheItem.fileName)
                                            )).exists();
                                    if (!hasFile) {
                                        activity.cacheService.setItemFlag(url, false);
                                    } else {
                                        // Records with a present file, or in any state other than
                                        // DOWNLOADED, are left alone and do not count as changes.
                                        continue;
                                    }
                                } else {
                                    state = cacheItem.state;
                                    if (state == CacheItem.CacheItemState.DOWNLOADED) {
                                        boolean hasFile = isCacheFoldersEnabled &&
                                                (activity.cacheService != null) &&
                                                (cacheItem.fileName != null) &&
                                                (cacheItem.fileName.length() > 0) &&
                                                (new File(
                                                        activity.cacheService.getFilePath(cacheItem.fileName)
                                                )).exists();
                                        if (hasFile) {
                                            activity.cacheService.setItemFlag(url, true);
                                        } else {
                                            activity.cacheService.setItemState(url,
                                                    CacheItem.CacheItemState.NONE);
                                        }
                                    } else {
                                        continue;
                                    }
                                }
                                isChanged = true;
                            }
                        }
                    }
                }
            }
            return isChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean isChanged = (Boolean) result;
            // Rows are redrawn on the main thread only for a changed, uncancelled scan while the
            // list view still exists.
            if (!isCancelled() && isChanged && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
