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
import android.widget.AbsListView;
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
 * Activity that is its own click listener for the control buttons and the playlist adapter's row
 * click and context menu listener; every row action ends up in playTrack, the track info dialogs,
 * setAsSound or the cache service.
 */
public class Audio430843
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.PlaylistItemClickListener,
        PlaylistAdapter.PlaylistContextMenuListener
{
    /**
     * Context menu group ids: onCreateItemContextMenu passes one of these as the group and the
     * row's playlist position as the item id, and onContextItemSelected switches on the group. The
     * first three double as runtime permission request codes and as values of
     * pendingPermissionCode, so onRequestPermissionsResult can tell which sound type was asked
     * for.
     */
    private static final int CONTEXT_DESTINATION_RINGTONE = 1;
    private static final int CONTEXT_DESTINATION_NOTIFICATION = 2;
    private static final int CONTEXT_DESTINATION_ALARM = 3;
    private static final int CONTEXT_SHARE = 4;
    private static final int CONTEXT_TRACK_INFO = 6;
    private static final int CONTEXT_AUDIO_DOWNLOAD = 11;
    private static final int CONTEXT_AUDIO_DOWNLOAD_ONLY = 12;
    private static final int CONTEXT_MARK_CACHED_AUDIO_AS_DELETED = 13;
    private static final int CONTEXT_PLAY_STREAM = 14;
    private static final int CONTEXT_START_STREAM_PLAYBACK_SERVICE = 15;
    private static final int CONTEXT_PAUSE_AUDIO_PLAYBACK_SERVICE = 16;
    private static final int CONTEXT_STOP_AUDIO_PLAYBACK_SERVICE = 17;
    private static final int CONTEXT_RESET_PLAYBACK_POSITION = 18;
    private static final int CONTEXT_AUDIO_DELETE_CACHED = 19;

    /**
     * Ids for the managed dialogs built in onCreateDialog; showing DIALOG_GETTING_TRACK_INFO is
     * what starts a metadata fetch, in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * File name handed to the playlist manager for every load, save and expand request, so all
     * three work on the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio430843_playlist.json";
    /**
     * Cache record file chosen on the cache service as soon as it binds, before any sync runs.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; it is saved
     * across recreation and compared with the no-track string to decide whether a new title may
     * overwrite it.
     */
    private String statusText;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private boolean retainingConfig;
    /**
     * Resource id of the default app title, resolved once in onCreate; -1 means not yet resolved.
     * Used for the share message when no track text exists.
     */
    int defaultTitleRes = -1;
    /**
     * Sound type (one of the CONTEXT_DESTINATION_ codes) waiting on the write-settings screen or
     * the storage permission answer; -1 when nothing is waiting.
     */
    private int pendingPermissionCode = -1;
    /**
     * The playlist position of the chosen track. The type is chosen from pendingPermissionCode.
     * Both are -1 when no request is pending.
     */
    private int pendingRingtonePosition = -1;

    /**
     * Re-read from the podcast preferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast reused by showToast, so quick taps on shuffle or repeat replace the visible
     * message instead of queuing several.
     */
    private Toast toast = null;

    private int toolbarColor;

    /**
     * Tints for the control icons and labels; applyToolbarColors recomputes both from the toolbar
     * theme or the toolbar swatch, and the shuffle and repeat indicators switch between them.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * The visibility the blinker applies on its next tick; it flips after each tick.
     */
    private boolean titleVisible = false;
    /**
     * serviceBound becomes true in onServiceConnected; serviceStartRequested becomes true as soon
     * as bindService is called, so onStart does not bind twice while a bind is pending and onStop
     * knows it must unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;

    /**
     * Contents of the track info dialog, held in fields so onSaveInstanceState can store them and
     * onPrepareDialog can refill the view after recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * Track whose info is being fetched; while non-null the progress dialog starts a fetch in
     * onPrepareDialog, and it is saved so a recreated activity fetches again.
     */
    AudioItem pendingAudioItem;
    /**
     * Running metadata task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    MetadataTask infoTask;
    /**
     * Uri compared by hasNewBadHtml; a live stream whose uri equals it gets its info dialog
     * without a metadata request. Saved across recreation.
     */
    volatile String lastBadHtml;

    /**
     * Shared by every instance, so the parent reachability check reuses one checker.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Feature switches that decide which sound and share entries the row context menu offers and
     * whether a chosen entry is acted on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private static boolean autoStartEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * True when the track resources must be expanded by the playlist manager; decides whether
     * onCreate builds the playlist itself or asks for a load, whether onRestart reloads, and
     * whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both the playlist and the service are available; onCreate
     * resets it to false and every consumer clears it after one attempt.
     */
    private boolean autoPlayPending;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private Playlist playlist;
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress made before the options menu existed;
     * onCreateOptionsMenu replays it once the refresh item is found.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; only expandable playlists can be refreshed.
     */
    private boolean refreshNeeded;

    /**
     * Created on the thread that constructs the activity, so runnables posted from task callbacks
     * run on the UI thread.
     */
    private final Handler handler = new Handler();

    // toggles the visibility of the current time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
        {
        @Override
        public void run()
            {
            // The time view is found lazily by setCurrentTimeText, so it can still be null when
            // the blinker first ticks.
            if (currentTimeView != null)
                {
                // Applying the stored flag and then inverting it makes the ticks alternate: false
                // gives INVISIBLE, the next tick VISIBLE, then INVISIBLE again.
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
                }
            }
        });

    /**
     * Service instance taken from the binder in onServiceConnected; after a disconnect it keeps
     * the last reference, and onDestroy clears it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Track index from the launch intent's AutoPlayTrack extra; -1 means none. It is consumed by
     * whichever of onServiceConnected or refreshAdapter first has both playlist and service.
     */
    private int autoPlayTrack = -1;
    /**
     * Screen rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheController cacheController;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The one running sync task; startCacheSync cancels it before starting another, and onStop
     * cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Despite the name this does not check whether anything is playing: it is true when the
     * service is bound and its playlist is the same playlist as this one, which is what gates the
     * seek bar, broadcasts and the prev and next buttons.
     */
    private boolean isCurrentPlaylistPlaying()
        {
        return audioService != null
            && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist());
        }

    /**
     * WRITE_SETTINGS became a special permission with API 23 (M); older releases grant it at
     * install, so the answer there is always true.
     */
    private boolean canWriteSettings()
        {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
            ? Settings.System.canWrite(this)
            : true;
        }

    /**
     * A missing TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE counts as no
     * phone, which hides the ringtone menu entry and blocks setting a ringtone.
     */
    private boolean hasTelephony()
        {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

    /**
     * Ringtone files are written to external storage, so setRingtoneFromItem refuses when it is
     * not mounted.
     */
    private static boolean isExternalStorageMounted()
        {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        }

    /**
     * Expanding the refresh action view shows its progress; when the menu is not built yet the
     * request is remembered in progressWhenReady and replayed by onCreateOptionsMenu.
     */
    private void showRefreshIcon()
        {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else
            progressWhenReady = true;
        }

    /**
     * Clears the remembered request too, so a later menu creation does not show progress again.
     */
    private void hideRefreshIcon()
        {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        progressWhenReady = false;
        }

    /**
     * Brings the seek bar, time labels, title and play/pause buttons in line with the service. The
     * seek bar is looked up each time because onStop nulls the field; without it the whole method
     * does nothing.
     */
    private void refreshPlaybackUi()
        {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // Controls are live only when the service holds this playlist; otherwise the else
            // branch resets them to the idle look.
            if (audioService != null && isCurrentPlaylistPlaying())
            {
                seekBar.setEnabled(true);

                // Duration and position are only meaningful once the service has prepared its
                // player; before that the bar just sits at 0.
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when nothing meaningful is shown yet, so an error
                    // message or other status set by the broadcast receiver is kept.
                    if (trackTitleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    // -1 from the service means no position is known; the bar and label then show
                    // zero.
                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // Duration is fetched again for the label; -1 shows 0:00, the same sentinel
                    // rule as the position.
                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTimeText(TimeFormatter.format(duration));
                    else
                       setTotalTimeText("0:00");

                    // Starts the once-per-second progressUpdater, which keeps reposting itself
                    // only while the service is playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                    seekBar.setProgress(0);

                // A new listener is installed on every refresh. Only user drags seek, and only
                // while this playlist is the service's; the label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                    {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                        {
                        if (fromUser && audioService != null)
                            {
                            if (isCurrentPlaylistPlaying())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                        {
                        }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                        {
                        }
                    });
                // Play/pause reflects the service's real state here, after the bar is set up.
                updatePlayPauseButtons(audioService.isPlaying());
                }
            else
                {
                // Idle look for when the service is unbound or busy with another playlist:
                // disabled bar, zero times, no-track title and no blinking.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // Rows are redrawn so any now-playing marker from an earlier state disappears;
                // recyclerView is set in onCreate, which always runs before this.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                }
            }
        }

    /**
     * Connection for the playback service; onServiceConnected reconciles the service's playlist
     * with this one and carries out any pending autoplay.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
        {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
            {
            // The binder carries a reference to the service; the later null checks on audioService
            // cover a reference that yields nothing.
            AudioBinder audioBinder = (AudioBinder)binder;
            audioService = (AudioService)audioBinder.serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();

            // A paused track resumes its blinking time label after the activity reconnects, for
            // example after returning from the background.
            if (audioService != null
                && isCurrentPlaylistPlaying()
                && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                if (blinker != null)
                    blinker.start();

            // An empty service gets this playlist without resuming; if it already holds the same
            // playlist, that shared instance is adopted so the current index and state stay in one
            // object; a different playlist in the service is left alone.
            if (playlist != null && audioService != null)
                {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                    {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    }
                else if (playlist.isSamePlaylist(servicePlaylist))
                    {
                    // The adapter must also switch to the service's instance, or rows would show
                    // the old object's current track.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                    }

                // An explicit launch track wins over the generic track-0 autoplay, and both are
                // cleared so playback starts only once.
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

            // Indicators are redrawn because the modes can depend on the now-bound service when no
            // preference exists.
            updateShuffleIndicator(currentShuffleMode());
            updateRepeatIndicator(currentRepeatMode());
            }

        @Override
        public void onServiceDisconnected(ComponentName name)
            {
            // Only the flag is cleared; the stale audioService reference stays until onDestroy.
            serviceBound = false;
            }
        };

/**
 * Connection for the cache service; once bound it prepares the cache records and runs a sync so
 * rows show correct download states.
 */
private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder)
        {
        // The cache service uses the same binder type as the playback service and is taken from
        // its reference the same way.
        AudioBinder downloadBinder = (AudioBinder)binder;
        audioCacheService = (AudioCacheService)downloadBinder.serviceReference.get();
        cacheServiceBound = true;
        // The record file is chosen and the second file is passed to mergeAndDelete before the
        // sync starts, so the sync works on the records those calls leave.
        audioCacheService.selectFile(AUDIO_CACHE_FILENAME);
        audioCacheService.mergeAndDelete("Audio430843_cache.dat");
        startCacheSync();
        }

    @Override
    public void onServiceDisconnected(ComponentName name)
        {
        // The controller is dropped together with the binding.
        cacheServiceBound = false;
        cacheController = null;
        }
    };

    /**
     * The sync task needs both the bound cache service and the playlist, so it starts when either
     * of them arrives; a running one is cancelled first.
     */
    private void startCacheSync()
        {
        // Only one sync may run; cancel(true) may interrupt the old task, which also checks
        // isCancelled between rows.
        if (cacheSyncTask != null)
            cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        // The task reads all its data through this field, so it must be set before execute.
        cacheSyncTask.activity = Audio430843.this;
        cacheSyncTask.execute();
        }

/**
 * Receives the playback service's local broadcasts (registered in onStart, removed in onStop) and
 * mirrors them in the controls.
 */
public class AudioServiceReceiver extends BroadcastReceiver
    {
    @Override
    public void onReceive(Context context, Intent intent)
        {
        // The action string is matched against the same actions the filter in onStart lists.
        String action = intent.getAction();
        // Broadcasts about another playlist are ignored, so playing a different list elsewhere
        // never moves this screen's controls.
        if (!isCurrentPlaylistPlaying())
            return;
        // State changes carry the state as the name of a PlaybackState constant.
        if ("com.mp3.lagu.pop.sunda.terbaru.populer.broadcast.STATE_CHANGED".equals(action))
            {
            String stateString = intent.getStringExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.STATE");
            intent.getIntExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.PLAYER_TYPE", 0);
            // The extra must be a PlaybackState constant name; a missing or unknown name makes
            // valueOf throw.
            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

            switch (state)
                {
                // While preparing, the pause button already shows and the progress restarts at
                // zero, so the user can cancel before audio starts.
                case Preparing:
                    if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    break;

                // After onStop the seek bar field is null, so it is found again before resetting.
                case Stopped:
                    // Stopped keeps the no-track placeholder but clears any other title to an
                    // empty string.
                    if (seekBar == null)
                        seekBar = findViewById(R.id.seekbar);
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    // Same rule as the now-playing broadcast uses when the service is stopped.
                    if (statusText != null
                            && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                    break;

                // refreshPlaybackUi also restarts progressUpdater, which is what makes the bar
                // move again after a pause.
                case Playing:
                    refreshPlaybackUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;

                // Paused shows the play button and starts blinking the time label until playback
                // resumes or stops.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinker != null)
                        blinker.start();
                    break;

                default:
                }

            // Rows are redrawn after every state change so their play indicators follow the
            // service.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
            }
        else if ("com.mp3.lagu.pop.sunda.terbaru.populer.broadcast.POSITION_CHANGED".equals(action))
            {
            // Position broadcasts arrive in milliseconds and move the bar and label directly, for
            // example after a seek started elsewhere.
            if (seekBar != null)
                {
                int seekPosition = intent.getIntExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.SEEK_POSITION", 0);
                seekBar.setProgress(seekPosition);
                setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
        else if ("com.mp3.lagu.pop.sunda.terbaru.populer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            // The local variable hides the field of the same name; the field is reached through
            // Audio430843.this below.
            String statusText = intent.getStringExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.NOW_PLAYING_TEXT");
            // Empty or missing text shows the placeholder; otherwise a stopped service still
            // clears the title, matching the Stopped case.
            if (statusText == null || statusText.length() == 0)
                statusText = getString(R.string.no_track);
            else
                {
                if (audioService != null)
                    {
                    AudioService.PlaybackState state = audioService.getPlaybackState();
                    if (state == AudioService.PlaybackState.Stopped
                            && Audio430843.this.statusText != null
                            && !Audio430843.this.statusText.equals(getString(R.string.no_track)))
                        statusText = "";
                    }
                }
            // setTrackTitle also stores the text in the field statusText.
            setTrackTitle(statusText);
            }
        else if ("com.mp3.lagu.pop.sunda.terbaru.populer.broadcast.TRACK_CHANGED".equals(action))
            {
            }
        else if ("com.mp3.lagu.pop.sunda.terbaru.populer.broadcast.ERROR".equals(action))
            {
            // Error messages replace the title; a broadcast without a message changes nothing.
            String message = intent.getStringExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.ERROR_MESSAGE");
            if (message != null)
                setTrackTitle(message);
            }
        }
    }

/**
 * Self-rescheduling tick that moves the seek bar once per second; it stops by itself because it
 * reposts only while the service is playing.
 */
private Runnable progressUpdater = new Runnable()
    {
    @Override
    public void run()
        {
        if (audioService != null)
            {
            if (seekBar != null)
                {
                int seekPosition = audioService.getCurrentPosition();
                // A known position shows its formatted time; -1 shows 0:00.
                if (seekPosition != -1)
                    {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                else
                    {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                    }
                // Posting on the seek bar ties the tick to the view; pausing or stopping ends the
                // chain after the current tick.
                if (audioService.isPlaying())
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Tints the shuffle button: SEQUENTIAL resets the icon and uses the inactive colour, SHUFFLE
     * keeps the current icon and uses the active colour, any other mode resets and returns before
     * the shared tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
        {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null)
            {
            int color;
            // Each case picks a tint that the call after the switch applies.
            switch (mode)
                {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        }

    /**
     * Tints and picks the icon of the repeat button: OFF shows the plain icon inactive, ONE_TRACK
     * the repeat-one icon active, ALL_TRACKS the plain icon active.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
        {
        ImageView button = findViewById(R.id.indicator_repeat);
        if (button != null)
            {
            int color;
            // Cases that break fall through to the single setColorFilter after the switch; the
            // default case applies its own tint and returns.
            switch (mode)
                    {
                    case OFF:
                        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                        color = inactiveColor;
                        break;

                    // ONE_TRACK is the only mode with its own icon.
                    case ONE_TRACK:
                        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                        color = activeColor;
                        break;

                    case ALL_TRACKS:
                        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                        button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                        color = activeColor;
                        break;

                    default:
                        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                        button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                        return;
                    }
            // This tint is the one the button keeps for the cases that break out of the switch.
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        }

    /**
     * Registered in onStart for the ringtone service's two result actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
        {
        @Override
        public void onReceive(Context context, Intent intent)
            {
            String action = intent.getAction();
            if ("com.mp3.lagu.pop.sunda.terbaru.populer.SetRingtoneService.RINGTONE_SET".equals(action))
                {
                }
            else if ("com.mp3.lagu.pop.sunda.terbaru.populer.SetRingtoneService.ERROR".equals(action))
                {
                }
            }
        }

    // hands the newly loaded playlist to the audio service, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist)
        {
        // Without a bound service or a new playlist there is nothing to hand over.
        if (audioService != null && newPlaylist != null)
            {
            // A service without a playlist skips the reconciling block and simply receives the new
            // one below.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
                {
                Playlist.checkState();
                // When the service already holds the exact same object, its index is already
                // right; otherwise only a playlist with the same identity is replaced, and a
                // different playlist returns untouched.
                if (!servicePlaylist.isIdentical(playlist))
                    {
                    // Returning here leaves the service playing its own, unrelated playlist.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // The service's stored index is trusted only if it still points at the item
                    // the service is playing; otherwise the item is looked up in the new list.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                        {
                        // The item is found first by equality and then by uri. Example: the
                        // service plays uri X at index 3, the refreshed list has one new track on
                        // top, so indexOf finds X at 4 and the new list's current index becomes 4.
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null)
                            {
                            // -1 from both lookups leaves the new list's own current index
                            // unchanged below.
                            trackIndex = newPlaylist.indexOf(serviceItem);
                            if (trackIndex == -1)
                                trackIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        else
                            trackIndex = -1;
                        }
                    // Only an index inside the new list is applied, so -1 never reaches
                    // setCurrentIndex.
                    if (newPlaylist.isValidIndex(trackIndex))
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                // The new list takes over the service's playback state so rows show it correctly.
                newPlaylist.playerState = audioService.getPlaybackState();
                }
            // Playback restarts from the beginning of the track the next time the service starts
            // one.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
            }
        }

    /**
     * Receives the playlist manager's results: a loaded or expanded playlist replaces the current
     * one, a failed load triggers an expansion, and an expansion error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
        {
        @Override
        public void onReceive(Context context, Intent intent)
            {
            String action = intent.getAction();
            if ("com.mp3.lagu.pop.sunda.terbaru.populer.Audio430843.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
                {
                // Decided before the playlist field is replaced, because it compares the service's
                // playlist with the old one.
                boolean isServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes are read before the replacement so the new playlist inherits the user's
                // current shuffle and repeat choices.
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                // The manager hands the result over through a static field rather than the
                // broadcast; null leaves everything as it was.
                Playlist pl = Audio430843_PlaylistManager.getCurrentPlaylist();
                if (pl != null)
                {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(currentShuffleMode());
                    updateRepeatIndicator(currentRepeatMode());
                    // A freshly loaded playlist is saved straight back; the expand branch below
                    // does not, because expandPlaylist already asks the manager to save after
                    // expanding.
                    savePlaylist();
                    // Re-assigning makes sure the service, not only syncServicePlaylist, holds the
                    // new object when it was playing this list or had none.
                    if (isServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null
                            && isCurrentPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        if (blinker != null)
                            blinker.start();
                    // New tracks need their cache states checked; when the cache service is not
                    // bound yet, its connection starts the sync itself.
                    if (cacheServiceBound)
                        startCacheSync();
                }
                }
            else if ("com.mp3.lagu.pop.sunda.terbaru.populer.Audio430843.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
                {
                // Nothing stored could be loaded, so the playlist is built again from the resource
                // arrays.
                expandPlaylist();
                }
            else if ("com.mp3.lagu.pop.sunda.terbaru.populer.Audio430843.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
                {
                // Same sequence as the loaded case, minus the save.
                boolean isServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist pl = Audio430843_PlaylistManager.getCurrentPlaylist();
                if (pl != null)
                {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(currentShuffleMode());
                    updateRepeatIndicator(currentRepeatMode());
                    // Only a service that was playing this list or had none is switched to the
                    // expanded one.
                    if (isServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    if (cacheServiceBound)
                        startCacheSync();
                }
                // The refresh progress stops whether or not a playlist came back.
                hideRefreshIcon();
                }
            else if ("com.mp3.lagu.pop.sunda.terbaru.populer.Audio430843.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
                {
                }
            else if ("com.mp3.lagu.pop.sunda.terbaru.populer.Audio430843.PlaylistManager.broadcast.ERROR".equals(action))
                {
                // The status extra must be a PlaylistStatus constant name, or valueOf throws.
                String statusText = intent.getStringExtra(
                        "com.mp3.lagu.pop.sunda.terbaru.populer.PlaylistManager.extra.STATUS");
                if (statusText != null)
                {
                    // Only an expansion error changes the screen, by hiding the refresh progress;
                    // other statuses are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshIcon();
                            break;

                        default:
                    }
                }
                }
            }
        }

    /**
     * Background pass that makes each row's cache record agree with the files on disk and with
     * what the service is doing; it reads the activity's fields from the worker thread and returns
     * true when any record changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
        {
        /**
         * Set by startCacheSync before execute.
         */
        Audio430843 activity;

        /**
         * With a bound playback service the loop also updates the active track's state; without
         * one it only validates downloaded files. Both loops stop early once the task is
         * cancelled.
         */
        @Override
        protected final Boolean doInBackground(Void[] params)
            {
            // Any record change sets this, which makes onPostExecute redraw the rows.
            boolean modified = false;
            if (activity.playlist != null
                    && activity.audioCacheService != null)
                {
                // With caching disabled no file counts as valid, so every downloaded record loses
                // its downloaded flag.
                boolean cachingEnabled = DownloadPreferences.isCachingEnabled();
                boolean downloadQueueEnabled = DownloadPreferences.isDownloadQueueEnabled();
                if (activity.audioService != null)
                    {
                    // The service's current item only matters when it plays this playlist.
                    boolean servicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // An empty item matches no row, so no row is treated as the active track when
                    // the service plays another list.
                    AudioItem activeItem = servicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is checked per row so a newer sync or onStop ends this one
                    // quickly.
                    for (int i = 0; i < count && !isCancelled(); i++)
                        {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                            {
                            String uri = audioItem.uri;
                            boolean activeTrack = audioItem.isSameAs(activeItem);
                            boolean validated;
                            // Rows without a cache record are skipped except for the active-track
                            // update below.
                            if (activity.audioCacheService.hasCachedFile(uri))
                                {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // The record claims a download; it stays only if caching is on, a
                                // file name exists and that file is present.
                                if (cacheItem.downloaded) // it was cached
                                    {
                                    validated = false;
                                    // Example: fileName "a.mp3" whose file was deleted gives
                                    // validated false, so the flag is cleared and the row no
                                    // longer shows as downloaded.
                                    if (cachingEnabled
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0)
                                        {
                                        File file = new File(
                                                activity.audioCacheService.getFilePath(cacheItem.fileName));
                                        validated = file.exists();
                                        }
                                    // A missing file clears the downloaded flag but keeps the
                                    // record.
                                    if (!validated) // if file does not exist
                                        {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        modified = true;
                                        }
                                    }
                                else // not cached
                                    {
                                    // A record in state DOWNLOADED without the flag is repaired:
                                    // the flag is set when the file exists, otherwise the state
                                    // goes back to NONE.
                                    if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED)
                                        {
                                        validated = false;
                                        if (cachingEnabled
                                                && activity.audioCacheService != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0)
                                            {
                                            File file = new File(
                                                    activity.audioCacheService.getFilePath(cacheItem.fileName));
                                            validated = file.exists();
                                            }
                                        // Either outcome changes the record, so modified is set in
                                        // both.
                                        if (validated)
                                            activity.audioCacheService.setItemFlag(uri, true);
                                        else
                                            activity.audioCacheService.setItemState(uri, CacheItem.CacheItemState.NONE);
                                        modified = true;
                                        }
                                    }

                                // change QUEUED to DOWNLOADING or change PLAYING or STREAMING to STOPPED
                                CacheItem.CacheItemState state = cacheItem.state;
                                // With the download queue enabled a queued track is handed to
                                // downloadFile, but only when it is downloadable and not a live
                                // stream.
                                if (downloadQueueEnabled && state == CacheItem.CacheItemState.QUEUED)
                                    {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                else if ((state == CacheItem.CacheItemState.PLAYING
                                            || state == CacheItem.CacheItemState.STREAMING)
                                        && (!servicePlaylist || !activeTrack))
                                    {
                                    // A record still marked PLAYING or STREAMING that is not the
                                    // service's active track, or belongs to another playlist, is
                                    // set to STOPPED.
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheItemState.STOPPED);
                                    modified = true;
                                    }
                                }
                            // The active track's record is written on every pass: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and a stopped service
                            // writes nothing.
                            if (servicePlaylist && activeTrack)
                                {
                                // isStreaming decides between the two playing states.
                                if (activity.audioService.isPlaying())
                                    {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheItemState.STREAMING);
                                    else
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheItemState.PLAYING);
                                    modified = true;
                                    }
                                else if (activity.audioService.isPaused())
                                    {
                                    // Pause is recorded so the row can show it even after the
                                    // activity was away.
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheItemState.PAUSED);
                                    modified = true;
                                    }
                                }
                            }
                        }
                    }
                else // no audio service
                    {
                    // Without a playback service only the file checks run; nothing is marked as
                    // playing or stopped.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                        {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                            {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.hasCachedFile(uri))
                                {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // Same rule as above: a downloaded record keeps its flag only when
                                // caching is on and its file exists.
                                if (cacheItem.downloaded) // it was cached
                                    {
                                    boolean validated = false;
                                    if (cachingEnabled
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0)
                                        {
                                        File file = new File(
                                                activity.audioCacheService.getFilePath(cacheItem.fileName));
                                        validated = file.exists();
                                        }
                                    // A valid file changes nothing, so the loop skips the modified
                                    // flag.
                                    if (validated)
                                        continue;
                                    // Reaching here means the file is missing or caching is off.
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    }
                                else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED)
                                    {
                                    // A DOWNLOADED state without the flag is repaired as in the
                                    // service branch.
                                    boolean validated = false;
                                    if (cachingEnabled
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0)
                                        {
                                        File file = new File(
                                                activity.audioCacheService.getFilePath(cacheItem.fileName));
                                        validated = file.exists();
                                        }
                                    if (validated) // if file does exist
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    else
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheItemState.NONE);
                                    }
                                else
                                    continue;
                                // Reached only after one of the two repairs; records in other
                                // states leave through continue.
                                modified = true;
                                }
                            }
                        }
                    }
                }
            else if (activity.playlist != null)
                {
                AudioCacheService downloadService = activity.audioCacheService;
                }
            // true makes onPostExecute redraw the rows.
            return modified;
            }

        @Override
        protected final void onCancelled()
            {
            }

        /**
         * Runs on the UI thread; a cancelled task's result is dropped and an unchanged pass
         * redraws nothing.
         */
        @Override
        protected final void onPostExecute(Boolean modified)
            {
            // The recycler view and its adapter may be gone if the activity went away meanwhile.
            if (!isCancelled())
                if (modified)
                    if (activity.recyclerView != null)
                        {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                        }
            }
        }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
        {
        @Override
        public void onReceive(Context context, Intent intent)
            {
            }
        }

    /**
     * Yields "audio_event": "Audio" lower-cased, an underscore, then "event".
     */
    private static String buildEventName()
        {
        return ("Audio".toLowerCase() + "_" + "event");
        }

    /**
     * Inflates the options menu, shows share as a permanent action with its icon when sharing is
     * enabled, and keeps the refresh item only for refreshable playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
        {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is disabled the item is removed so it cannot be chosen.
        if (shareMenuEnabled)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // refreshNeeded is true only for expandable playlists; the found item lets showRefreshIcon
        // expand it later.
        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                showRefreshIcon();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
        }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
        {
        // Always call the superclass so it can restore the view hierarchy.
        super.onRestoreInstanceState(savedInstanceState);
        }

    /**
     * Saves the track info dialog state, a pending fetch, the refresh menu flags and the title so
     * onCreate can restore them.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
        {
        // Always call the superclass so it can save the view hierarchy state.
        super.onSaveInstanceState(savedInstanceState);
        // A pending fetch is stored as a parcelable so onCreate restores it and the progress
        // dialog fetches again.
        if (pendingAudioItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingAudioItem);
        // The key must stay identical to the one onCreate reads.
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read from the live view, so a rotation reopens the
        // description where the user left it.
        if (showingTrackInfo && trackInfoView != null)
            {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
                {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }

        // Each field is saved even when null, so the restored dialog is exactly what was shown.
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        // The refresh flags keep the options menu and its progress consistent across recreation.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
        }

    /**
     * Stores the text first, then shows it when the view exists; playTrack and onStop null the
     * cached view so it is found again.
     */
    private void setTrackTitle(String text)
        {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
        }

    /**
     * The view is cached after the first lookup.
     */
    private void setCurrentTimeText(String timeText)
        {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeText);
        }

    private void setTotalTimeText(String timeText)
        {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(timeText);
        }

    /**
     * Stops the blinker only once the time view has been found, and forces the view visible
     * because a tick may have left it hidden.
     */
    private void stopBlinking()
        {
        if (blinker != null)
            if (currentTimeView != null)
            {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }

    /**
     * Play and pause are never visible together; pause shows only when the caller says playing and
     * the service holds this playlist.
     */
    private void updatePlayPauseButtons(boolean playing)
        {
        // Example: another playlist is playing, playing is true but the check fails, so the play
        // button shows.
        boolean showPause = playing && isCurrentPlaylistPlaying();
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }

    /**
     * Starts the track at a position: moves the playlist's cursor, hands the playlist to the
     * service and sends it a play intent with the index.
     */
    private void playTrack(int position)
        {
        // The cursor moves even without a service, so the row is selected for a later play.
        if (playlist != null)
            playlist.setCurrentIndex(position);

        // The adapter's item at the position must exist; a missing adapter or item ends here after
        // the cursor move.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter == null ? null : adapter.getItem(position);
        // Without a service nothing plays; the connection's autoplay fields are the path for that
        // case.
        if (audioItem != null && audioService != null)
            {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);

            // A started-service intent keeps playback running after this activity unbinds; the
            // service reads the track index from the extra.
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio430843.this, audioService.getClass());
            intent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.TRACK_INDEX", position);
            startService(intent);
            // The title view is found again on the next setTrackTitle.
            trackTitleView = null;
            // An unbound service is bound with the same intent, and its connection refreshes the
            // controls; a bound one is refreshed at once.
            if (!serviceBound)
                {
                serviceStartRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
            else
                refreshPlaybackUi();
            }
        }

    /**
     * Builds the screen: inflates the controls, wires the buttons, sets up the list, restores
     * saved state, then either builds the playlist from resources or asks the manager to load it,
     * and finally loads the ad and applies colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
        {
        super.onCreate(savedInstanceState);

        // Needed before onStart registers receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio430843_activity_title);

        // The controls are inflated into the stub; setting NO_ID keeps the inflated view's own id,
        // which onToolbarSwatchReady uses.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null)
            {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            // With no inflated view the stub area is hidden.
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
            }

        // The button fields are filled here so updatePlayPauseButtons can toggle them without
        // another lookup.
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        // Previous, next, shuffle and repeat are only looked up for wiring; their clicks all land
        // in onClick.
        ImageButton button = findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);

        button = findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);

        button = findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // The layout must provide this view; setHasFixedSize is called on it without a null check.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true); // improve performance

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per activity object.
        if (defaultTitleRes == -1)
            defaultTitleRes = AppInfo.getDefaultTitleRes(this);

        // True when a track info dialog was showing or a fetch was pending; it selects a zero
        // maximum age for the playlist load below.
        boolean restoringTrackInfo;
        if (savedInstanceState != null)
            {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending fetch also counts as restoring track info.
            if (pendingAudioItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The saved title is shown at once, before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            }
        else
            restoringTrackInfo = false;

        Intent intent = getIntent();
        // Autoplay extras are read only on a fresh launch, so a rotation does not start the track
        // again.
        if (intent != null && savedInstanceState == null)
            {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
            }

        // The generic track-0 autoplay is off for each new activity.
        autoPlayPending = false;

        // While the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the playlist.
        if (!Audio430843_PlaylistManager.isLoadingOrExpanding(this))
            {
            // Playlist.isExpandable looks at the track types and files to decide whether the
            // manager must build the list.
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio430843_track_types,
                R.array.Audio430843_track_files);
            // A plain playlist is built synchronously from the four resource arrays and shown at
            // once.
            if (!playlistExpandable)
            {
                Playlist.Builder builder = new Playlist.Builder(this);
                // The same id as expandPlaylist uses, so both ways produce the same playlist
                // identity.
                builder.id = "Audio430843/playlist_1";
                Playlist.Builder loadedBuilder = builder.fromResources(
                        this,
                        R.array.Audio430843_track_files,
                        R.array.Audio430843_track_titles,
                        R.array.Audio430843_track_descriptions,
                        R.array.Audio430843_track_types);
                // Modes come from the saved preferences through currentShuffleMode and
                // currentRepeatMode.
                loadedBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedBuilder.shuffleMode = currentShuffleMode();
                loadedBuilder.repeatMode = currentRepeatMode();
                loadedBuilder.activityClassName = getClass().getName();
                // refreshAdapter then shows it and runs any autoplay if the service is already
                // bound.
                playlist = loadedBuilder.build();

                refreshAdapter();
            }
            else
            {
                // The refresh item is offered only for expandable playlists.
                refreshNeeded = true;
                // 86400000 ms is 24 hours (24 × 60 × 60 × 1000); a restored track info dialog asks
                // with age 0 instead.
                long maxAgeMillis = !showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;
                loadPlaylist(maxAgeMillis);
            }
            }
        else
            {
            // After recreation the flags already came from saved state; only a fresh launch
            // recomputes them here.
            if (savedInstanceState == null)
                refreshNeeded = (playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio430843_track_types,
                    R.array.Audio430843_track_files));
            // An expansion in progress shows its progress, replayed once the menu exists.
            if (Audio430843_PlaylistManager.isExpanding(this))
                showRefreshIcon();
            }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The ad is loaded into the content layout; onDelayedAdLoad repeats this.
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
        // The rotation is read from the default display.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 asks applyToolbarColors to take the colours from the toolbar theme.
        applyToolbarColors(-1);
        }

    /**
     * Shows the current playlist in the list, restores the saved scroll position, and then
     * performs any pending autoplay once the service is known.
     */
    private void refreshAdapter()
        {
        if (recyclerView != null)
            {
            // The adapter is created once and afterwards only switched to the new playlist, which
            // keeps the list's views.
            if (recyclerView.getAdapter() == null)
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio430843));
            else
                {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
                }
            // The saved first-visible row from saveScrollPosition is applied after every refresh.
            restoreScrollPosition();
            if (playlist != null && audioService != null)
            {
                // The launch track plays only when the service is stopped, or paused on another
                // playlist; && binds tighter than ||, so a stopped service always qualifies.
                if (autoPlayTrack >= 0)
                {
                    boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Example: the service is paused on this same playlist, so isServicePlaylist
                    // is true and the paused track is not interrupted.
                    if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist)
                        playTrack(autoPlayTrack);
                    // Cleared whether or not it played, so the launch track is tried only once.
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                // The generic autoplay follows the same rule and starts at track 0.
                if (autoPlayPending)
                {
                    boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
            }
        }

    /**
     * Sets activeColor from the given colour or, for -1, from the toolbar theme's primary text
     * colour, derives inactiveColor, and tints every control. Without a toolbar theme both colours
     * stay at the previous activeColor.
     */
    private void applyToolbarColors(int color)
        {
        // -1 means no colour was given.
        if (color == -1)
            {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0)
                {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, resId));
                activeColor = color;
                }
            }
        else
            activeColor = color;

        // inactiveColor starts equal to activeColor and only differs when a toolbar theme exists.
        inactiveColor = activeColor;
        // The secondary text colour is derived from the active colour in the same themed context.
        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0)
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, resId), activeColor);

        // Play, pause, previous, next and the text labels take the active colour.
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView textView = findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeColor);

        textView = findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeColor);

        imageView = findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        // Shuffle and repeat start inactive; their indicator methods switch them to active when
        // the mode is on.
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        textView = findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeColor);
        }

    /**
     * The saved preference wins; the playlist's mode, then the service's, then OFF are used only
     * when no preferences are available.
     */
    private Playlist.RepeatMode currentRepeatMode()
        {
        // loadRepeatPref returns OFF when the key was never written, so the fallbacks apply only
        // when the preferences object is null.
        Playlist.RepeatMode mode = loadRepeatPref();
        if (mode == null)
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        return mode;
        }

    private Playlist.ShuffleMode currentShuffleMode()
        {
        Playlist.ShuffleMode mode = loadShufflePref();
        if (mode == null)
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        return mode;
        }

    /**
     * Reads the repeat mode stored by setRepeatMode through mode.name(); the stored text must be a
     * RepeatMode constant name or valueOf throws.
     */
    private Playlist.RepeatMode loadRepeatPref()
        {
        SharedPreferences prefs = getPrefs();
        // Null preferences lead to null, which lets currentRepeatMode fall back.
        if (prefs != null)
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name()));
        return null;
        }

    private Playlist.ShuffleMode loadShufflePref()
        {
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()));
        return null;
        }

    /**
     * Scrolls to the row index stored by saveScrollPosition in this activity's own preferences; 0
     * when none was stored.
     */
    private void restoreScrollPosition()
        {
        // retrieve the list item index and use it to reposition the view
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
            {
            // The same key that saveScrollPosition writes.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
            }
        }

    /**
     * Stores the first fully visible row, the playlist's player state and its current track in
     * this activity's preferences.
     */
    private void saveScrollPosition()
        {
        if (layoutManager != null)
            {
            // -1 means no row is fully visible, for example mid-layout, and is saved as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
                {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                    {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                        {
                        // The state is written by its enum name.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                        }
                    // commit writes synchronously, so the values are on disk before the activity
                    // pauses.
                    editor.commit();
                    }
                }
            }
        }

    /**
     * Asks the playlist manager to save the current playlist to the playlist file.
     */
    private void savePlaylist()
        {
        Intent intent = new Intent("com.mp3.lagu.pop.sunda.terbaru.populer.Audio430843.PlaylistManager.action.SAVE", null, this, Audio430843_PlaylistManager.class);
        intent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager reads the playlist from this static field, so it must be set before the
        // service starts.
        Audio430843_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
        }

    /**
     * Asks the manager to load the playlist file; the age limit in milliseconds is passed on, and
     * the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis)
        {
        Intent intent =  new Intent("com.mp3.lagu.pop.sunda.terbaru.populer.Audio430843.PlaylistManager.action.LOAD", null, this, Audio430843_PlaylistManager.class);
        intent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // onCreate and onRestart pass 86400000 (24 hours); onCreate passes 0 while restoring track
        // info.
        intent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
        }

    /**
     * Asks the manager to build the playlist from the resource arrays into an empty playlist with
     * this activity's identity and modes, then shows refresh progress until PLAYLIST_EXPANDED or
     * an expansion error arrives.
     */
    private void expandPlaylist()
        {
        // The intent is bound to the application context.
        Intent intent = new Intent("com.mp3.lagu.pop.sunda.terbaru.populer.Audio430843.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio430843_PlaylistManager.class);
//
// this playlist builder code must match the code in onCreate
//
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio430843/playlist_1";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = currentRepeatMode();
        builder.activityClassName = getClass().getName();
        // The empty playlist is passed through the manager's static field before the service
        // starts.
        Audio430843_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.PlaylistManager.extra.FILES_RES_ID", R.array.Audio430843_track_files);
        intent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio430843_track_titles);
        intent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio430843_track_descriptions);
        intent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio430843_track_types);
        intent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Saving after expansion is requested here, so the receiver's expanded branch does not
        // save again.
        intent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shown now, or replayed by onCreateOptionsMenu if the menu is not built yet.
        showRefreshIcon();
        }

    /**
     * Preference file holding the PLAYLIST_MODE and REPEAT_MODE keys; the scroll position lives in
     * a separate per-activity file.
     */
    private SharedPreferences getPrefs()
        {
        return getSharedPreferences("com.mp3.lagu.pop.sunda.terbaru.populer.AudioActivity", MODE_PRIVATE);
        }

    @Override
    protected boolean isDetailActivity()
        {
        return false;
        }

    @Override
    public String[] getParentClassNamesArray()
        {
        return getResources().getStringArray(R.array.activity_000_classes);
        }

    @Override
    protected boolean isParentReachable()
        {
        // The shared checker is asked with the "material" argument.
        return parentChecker.isReachable(this, "material");
        }

    @Override
    protected String getActivityTitleForAnalytics()
        {
        return getString(R.string.Audio430843_activity_title);
        }

    @Override
    protected String getActivityTypeForAnalytics()
        {
        return "Audio";
        }

    @Override
    protected void setContentView()
        {
        setContentView(R.layout.audio_main);
        }

    /**
     * When coming back from the background an expandable playlist is refreshed according to the
     * manager's last status.
     */
    @Override
    protected void onRestart()
        {
        super.onRestart();

        // Plain playlists were built from resources and need nothing here.
        if (playlistExpandable)
            {
            AdHelper.reset();
            // The status the manager stored last decides the step: an expanded result is expanded
            // again, a saved one is reloaded with the 24-hour limit.
            PlaylistStatus status = Audio430843_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
            }
        }

    /**
     * Loads the ad again when the base activity delays it.
     */
    @Override
    public void onDelayedAdLoad()
        {
        super.onDelayedAdLoad();
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
        }

    @Override
    protected void onUserLeaveHint()
        {
        }

    /**
     * Receives the toolbar colour and its text colour from the base activity.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int bodyTextColor)
        {
        // -1 means no toolbar colour; the controls bar keeps its background.
        if (color != -1)
        {
            toolbarColor = color;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        // The text colour is always applied, which also recomputes the inactive tint.
        applyToolbarColors(bodyTextColor);
        }

    /**
     * Fills the track info fields from the item and any stream metadata and shows the info dialog;
     * task callbacks call it, so the work is posted to the UI thread.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata)
        {
        // Clearing these first means a recreation from here on will not start another fetch.
        infoTask = null;
        pendingAudioItem = null;
        // Posting moves the dialog work onto the handler's thread.
        if (handler != null)
            handler.post(new Runnable()
                {
                @Override
                public void run()
                    {
                    // The progress dialog is removed, not dismissed, so its next showing is
                    // rebuilt and prepared again.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String separator;
                    // No metadata, or the empty sentinel, shows just the item's title and no
                    // stream section.
                    if (metadata == null
                            || metadata == StreamMetadata.empty())
                        {
                        trackInfoTitle = audioItem.title;
                        separator = "";
                        }
                    else
                        {
                        // The platform line separator joins the title parts and the stream status
                        // lines.
                        separator = System.getProperty("line.separator");
                        // Example: item title "Radio" and song "Song" give "Radio", two line
                        // breaks, then "Song"; an empty song title leaves just "Radio".
                        trackInfoTitle = metadata.getSongTitle().length() > 0
                            ? audioItem.title + separator + separator + metadata.getSongTitle()
                            : audioItem.title;
                        // The separator variable is reused to hold the stream section: online or
                        // offline, current and unique listeners, peak, maximum and bitrate, one
                        // per line.
                        separator = getString(metadata.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)
                            + separator + getString(
                                R.string.metadata_current_listeners,
                                metadata.currentListeners,
                                metadata.uniqueListeners)
                            + separator + getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners)
                            + separator + getString(R.string.metadata_max_listeners,
                                metadata.maxListeners)
                            + separator + getString(R.string.metadata_bitrate,
                                metadata.bitrate);
                        }
                    // The stream section is empty for the no-metadata case, which hides it in
                    // onPrepareDialog.
                    trackInfoShoutcast = separator;
                    // Artist, album and year are blanked, so those sections stay hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // The dialog opens at the top of its description.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewBadHtml(audioItem.uri);
                    }
                });
        }

    /**
     * True when the uri is non-null and differs from lastBadHtml; with lastBadHtml null, any
     * non-null uri counts.
     */
    private boolean hasNewBadHtml(String uri)
        {
        return uri != null && !uri.equals(lastBadHtml);
        }

    /**
     * Shows a message with OK and Cancel; both buttons use okListener, which tells them apart by
     * the which argument, and a back-press cancel runs cancelListener.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener okListener,
            DialogInterface.OnCancelListener cancelListener)
        {
        // The dialog is built and shown in one chain; nothing keeps a reference to it.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, okListener)
            .setNegativeButton(android.R.string.cancel, okListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
        }

    /**
     * Remembers which sound is wanted for which row, then asks the user to open the system
     * write-settings screen; onActivityResult continues with request code 50.
     */
    private void requestWriteSettings(int type, int index)
        {
        // Set before the dialog so both the dialog buttons and onActivityResult see the pending
        // request.
        pendingPermissionCode = type;
        pendingRingtonePosition = index;
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
                {
                @Override
                public void onClick(DialogInterface dialog, int which)
                    {
                    switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Opens the write-settings page for this package; the result comes
                            // back with request code 50.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mp3.lagu.pop.sunda.terbaru.populer"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // Declining clears the pending request so nothing is set later.
                            pendingPermissionCode = -1;
                            pendingRingtonePosition = -1;
                        }
                    }
                },
            new DialogInterface.OnCancelListener()
                {
                @Override
                public void onCancel(DialogInterface dialog)
                    {
                    // Dismissing the dialog is treated like declining.
                    pendingPermissionCode = -1;
                    pendingRingtonePosition = -1;
                    }
                });
        }

    /**
     * Handles the return from the write-settings screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
        {
        switch (requestCode)
            {
            // 50 is the request code used by requestWriteSettings.
            case 50:
                // Permission granted: setAsSound continues with the storage permission check for
                // the remembered row.
                if (canWriteSettings())
                    {
                    // Both values must still be set; the dialog buttons may have cleared them.
                    if (pendingPermissionCode != -1
                            && pendingRingtonePosition != -1)
                        setAsSound(pendingPermissionCode,
                            pendingRingtonePosition);
                    }
                else
                    {
                    // Permission still missing: the request is dropped.
                    pendingPermissionCode = -1;
                    pendingRingtonePosition = -1;
                    }
                break;

            default:
            }
        // Every result, handled or not, also goes to the base activity.
        super.onActivityResult(requestCode, resultCode, data);
        }

    @Override
    public void onBackPressed()
        {
        super.onBackPressed();
        }

    @Override
    protected boolean isToolbarEnabled()
        {
        return true;
        }

    @Override
    protected boolean getHandleCustomWindowColor()
        {
        return false;
        }

    /**
     * Handles the options menu; items that set handled return true, all others also reach the base
     * class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
        {
        boolean handled = false;

        switch (item.getItemId())
            {
            // Only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Shuffle changes do not set handled, so the base class sees them too.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat changes need a playlist; without one the item falls through to the base
            // class.
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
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

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            // The scroll position is saved before refreshing so the list can return there after
            // the new playlist arrives.
            case R.id.refresh:
                // expandPlaylist rebuilds the list from resources and shows progress.
                saveScrollPosition();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Sends the service's stop action; handled even with no service.
            case R.id.stop:
                if (audioService != null)
                    {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio430843.this, audioService.getClass());
                    startService(intent);
                    }
                handled = true;
                break;

            // Builds a plain-text share of what is playing.
            case R.id.share:
                {
                String message = "";
                // A prepared service supplies its now-playing text plus the uri of a remote item;
                // otherwise the playlist's current item is described.
                if (audioService != null && audioService.isPrepared())
                {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null
                            && nowPlayingText.length() > 0
                            && !nowPlayingText.equals(getString(R.string.no_track)))
                        message = getString(R.string.listening_to, nowPlayingText);

                    // Example: text "Song" and remote uri "u" give the listening_to text for
                    // "Song", a space, then "u".
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote())
                    {
                        // The space is added only when text came before the uri.
                        if (message.length() > 0)
                            message += " ";
                        message += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    message = describeTrack(playlist.getCurrentItem());

                // An empty message falls back to the listening_to text with the app's default
                // title.
                if (message.length() == 0)
                    message = getString(R.string.listening_to, AppInfo.getDefaultTitle(this, defaultTitleRes));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;
                }

            default:
            }

        // Unhandled items go to the base class.
        return handled? handled: super.onOptionsItemSelected(item);
        }

    /**
     * Sets the shuffle mode on this playlist and the service's, redraws the indicator, saves it
     * under PLAYLIST_MODE, and shows the toast text if given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
        {
        if (playlist != null)
            {
            playlist.shuffleMode = mode;
            // Turning shuffle on reshuffles this playlist; turning it off only changes the mode.
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
            }

        // The service's playlist may be a different object or the same one.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
            {
            servicePlaylist.shuffleMode = mode;
            // The service's list is shuffled only when there is no own playlist or their orders
            // differ; when it is the same object its order already matches after the shuffle
            // above, so it is not shuffled twice.
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
                servicePlaylist.shuffle();
            }

        // The indicator shows the chosen mode directly, not a re-read preference.
        updateShuffleIndicator(mode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null)
            {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
                {
                // Saved by enum name, which loadShufflePref reads back with valueOf.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
                }
            }

        // Menu calls pass null, so only the shuffle button shows a toast.
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
        }

    /**
     * Applies the repeat mode to the service and this playlist, redraws the indicator, saves it
     * under REPEAT_MODE, and shows the toast text if given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
        {
        // The service gets the mode first, so it applies to what is playing now.
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null)
            {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
                {
                // Saved by enum name, which loadRepeatPref reads back with valueOf.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
                }
            }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
        }

    /**
     * Shows the text in the shared toast; null or empty text shows nothing.
     */
    private void showToast(String text)
        {
        if (text != null && text.length() > 0)
            {
            // The toast is created once and its text replaced on later calls.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
                {
                toast.setText(text);
                toast.show();
                }
            }
        }

    /**
     * Describes a track for sharing as the title, any artist, album and year in brackets, and the
     * uri for remote items, wrapped in the listening_to text.
     */
    private String describeTrack(AudioItem audioItem)
        {
        String message = "";
        if (audioItem != null)
        {
            String title = audioItem.title;
            // Without a title the uri is used alone, or nothing when the uri is empty too.
            if (title != null && title.length() > 0)
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                // Missing parts are skipped. Example: title "A", no artist, album "B" and year "Y"
                // give "A (B, Y)"; with artist "C" as well it is "A (C, B, Y)".
                if (haveArtist || haveAlbum || haveYear)
                {
                    title += " (";
                    if (haveArtist)
                    {
                        title += artist;
                        if (haveAlbum)
                            title += ", " + album;
                        if (haveYear)
                            title += ", " + year;
                    }
                    else if (haveAlbum)
                    {
                        title += album;
                        if (haveYear)
                            title += ", " + year;
                    }
                    else if (haveYear)
                    {
                        title += year;
                    }
                    title += ")";
                }
                // Remote items add a space and their uri after the title; local items share only
                // the title.
                message = audioItem.isRemote()
                    ? (title.length() > 0
                        ? title + " " + audioItem.uri
                        : audioItem.uri)
                    : title;
            }
            else if (audioItem.uri != null && audioItem.uri.length() > 0)
                message = audioItem.uri;
        }
        // The result always goes through the listening_to format.
        return getString(R.string.listening_to, message);
        }

    /**
     * Builds the two managed dialogs: the track info dialog around an inflated view kept in
     * trackInfoView, and an indeterminate progress dialog whose cancel stops the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id)
        {
        switch (id)
            {
            case DIALOG_TRACK_INFO:
                // Kept so onPrepareDialog can fill it and onSaveInstanceState can read its scroll
                // position.
                trackInfoView = LayoutInflater.from(Audio430843.this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(Audio430843.this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener()
                            {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                                {
                                // OK and cancel both clear the flag, so a later recreation does
                                // not reopen the dialog.
                                showingTrackInfo = false;
                                }
                            })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                        @Override
                        public void onCancel(DialogInterface dialog)
                            {
                            showingTrackInfo = false;
                            }
                        })
                    .create();

            // The fetch itself starts in onPrepareDialog, not here.
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(Audio430843.this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                    @Override
                    public void onCancel(DialogInterface dialog)
                        {
                        // Cancelling stops the task and forgets the item, and removes the dialog
                        // so the next showing is prepared fresh.
                        if (infoTask != null)
                            {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingAudioItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    });
                return progressDialog;
            }
        // Other ids are left to the base class.
        return super.onCreateDialog(id);
        }

    /**
     * Runs on every showing of a managed dialog: the info dialog is filled from the trackInfo
     * fields, and the progress dialog starts the metadata fetch for pendingAudioItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
        {
        super.onPrepareDialog(id, dialog);

        // Only filled while showingTrackInfo is true and the view exists.
        if (id == DIALOG_TRACK_INFO)
            {
            // Each section below shows its heading, divider line and text only when its field is
            // non-empty, and hides all three otherwise.
            if (showingTrackInfo && trackInfoView != null)
                {
                TextView textView = trackInfoView.findViewById(R.id.title_text);
                // A missing title shows the no-title string instead.
                if (textView != null)
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                        ? trackInfoTitle
                        : getString(R.string.track_has_no_title));

                // The artist section is shown or hidden as one unit.
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                        {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                        }
                    }
                else
                    {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                    }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                        {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                        }
                    }
                else
                    {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                    }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                        {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                        }
                    }
                else
                    {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                    }

                // This section holds the stream status text built by showTrackInfo.
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                        {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                        }
                    }
                else
                    {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                    }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                        {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is restored in a posted runnable, after the new text has been
                        // laid out, so the saved offset can be reached.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY); }});
                        }
                    }
                else
                    {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                    }
                }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            // No pending item means nothing to fetch, for example after a recreation following a
            // cancel; the dialog then removes itself.
            final AudioItem audioItem = pendingAudioItem;
            if (audioItem != null)
            {
                // Live streams ask for stream metadata; other items read track metadata from an
                // asset or a file.
                if (audioItem.type.isLiveStream())
                {
                    // A stream uri equal to lastBadHtml skips the network request and shows the
                    // basic info at once.
                    if (hasNewBadHtml(audioItem.uri))
                    {
                        pendingAudioItem = audioItem;
                        MetadataTask.MetadataTaskListener receiver = new MetadataTask.MetadataTaskListener()
                        {
                            @Override
                            public void onGetStreamMetadataFinished(StreamMetadata metadata, String url)
                            {
                                showTrackInfo(audioItem, metadata);
                            }

                            @Override
                            public void onGetMetadataFinished(TrackInfo info, String url)
                            {
                            }
                        };
                        // The task reports through the listener, whose stream callback calls
                        // showTrackInfo with the metadata.
                        StreamInfoTask streamInfoTask = new StreamInfoTask(receiver);
                        infoTask = streamInfoTask;
                        streamInfoTask.execute(audioItem.uri);
                    }
                    else
                        showTrackInfo(audioItem, StreamMetadata.empty());
                }
                else
                {
                    // Non-stream info ends in showTrackInfo with null metadata, so the dialog
                    // shows the item's own title and description.
                    pendingAudioItem = audioItem;
                    MetadataTask.MetadataTaskListener receiver = new MetadataTask.MetadataTaskListener()
                    {
                        @Override
                        public void onGetMetadataFinished(TrackInfo info, String url)
                        {
                            showTrackInfo(audioItem, null);
                        }

                        @Override
                        public void onGetStreamMetadataFinished(StreamMetadata metadata, String url)
                        {
                        }
                    };
                    // Assets are opened through the asset manager; other uris go to FileInfoTask.
                    if (audioItem.isAsset())
                    {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(receiver);
                        infoTask = assetInfoTask;
                        try
                        {
                            String uri = audioItem.uri;
                            // the media may be stored in the playlist's asset folder
                            String playlistFolder = playlist.folder;
                            if (playlistFolder != null && !"".equals(playlistFolder))
                                uri = playlistFolder + "/" + uri;
                            // Example: playlist folder "f" and uri "a.mp3" open asset "f/a.mp3";
                            // an empty folder opens "a.mp3".
                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            assetInfoTask.execute(afd);
                        }
                        catch (IOException e)
                        {
                            // An unreadable asset still shows its basic info instead of leaving
                            // the progress dialog up.
                            e.printStackTrace();
                            infoTask = null;
                            pendingAudioItem = null;
                            // Posted so the dialog switch happens after the current preparation
                            // has finished.
                            if (handler != null)
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        showTrackInfo(audioItem, null);
                                    }
                                });
                        }
                    }
                    else
                    {
                        // The task receives the item's uri directly.
                        FileInfoTask fileInfoTask = new FileInfoTask(receiver);
                        infoTask = fileInfoTask;
                        fileInfoTask.execute(audioItem.uri);
                    }
                }
            }
            else if (handler != null)
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Posted removal, so the dialog is not removed while it is still being
                        // prepared.
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
        {
        int id;
        MenuItem menuItem;
        MenuItem groupItem;
        SubMenu subMenu;

        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
            {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null)
                {
                // Any mode other than SEQUENTIAL checks the "on" item.
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    id = R.id.shuffle_mode_off;
                else
                    id = R.id.shuffle_mode_on;
                groupItem = subMenu.findItem(id);
                if (groupItem != null)
                    groupItem.setChecked(true);
                }
            }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
            {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null)
                {
                // Unknown modes check the "off" item.
                switch (currentRepeatMode())
                    {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        id = R.id.repeat_mode_off;
                    }

                groupItem = subMenu.findItem(id);
                if (groupItem != null)
                    groupItem.setChecked(true);
                }
            }

        // The base class still prepares its own items.
        return super.onPrepareOptionsMenu(menu);
        }

    /**
     * Answers the storage permission request from setAsSound, whose request code is the
     * CONTEXT_DESTINATION_ value for the wanted sound type.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
        {
        // Each known code maps to its RingtoneManager type and uses the remembered row.
        switch (requestCode)
            {
            case CONTEXT_DESTINATION_RINGTONE:
                // An empty result array, as when the request is interrupted, counts as denied.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                    setRingtoneFromItem(pendingRingtonePosition, RingtoneManager.TYPE_RINGTONE);
                    }
                break;

            case CONTEXT_DESTINATION_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                    setRingtoneFromItem(pendingRingtonePosition, RingtoneManager.TYPE_NOTIFICATION);
                    }
                break;

            case CONTEXT_DESTINATION_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                    setRingtoneFromItem(pendingRingtonePosition, RingtoneManager.TYPE_ALARM);
                    }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        // The pending request is cleared after every answer, granted or not.
        pendingPermissionCode = -1;
        pendingRingtonePosition = -1;
        }

    /**
     * Sets the row's track as the sound for the code, after making sure storage permission is
     * granted; without it a permission request is made and the work continues in
     * onRequestPermissionsResult.
     */
    private void setAsSound(int code, int index)
        {
        // Stored first because the rationale dialog and the permission result both read them
        // later.
        pendingPermissionCode = code;
        pendingRingtonePosition = index;
        // Writing the sound file needs WRITE_EXTERNAL_STORAGE.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
            {
            // If the system says to explain first, the request is sent only after the user agrees
            // in the dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                        {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                            {
                            switch (which)
                                {
                                case DialogInterface.BUTTON_POSITIVE:
                                    String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                                    // The code doubles as the request code, so the result can be
                                    // matched to the sound type.
                                    ActivityCompat.requestPermissions(Audio430843.this, new String[] {permission}, pendingPermissionCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionCode = -1;
                                    pendingRingtonePosition = -1;
                                }
                            }
                        },
                    new DialogInterface.OnCancelListener()
                        {
                        @Override
                        public void onCancel(DialogInterface dialog)
                            {
                            pendingPermissionCode = -1;
                            pendingRingtonePosition = -1;
                            }
                        });
            else
                ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, code);
            // Returns here; the answer arrives later.
            return;
            }

        // Permission is already held, so the sound is set at once.
        switch (code)
            {
            case CONTEXT_DESTINATION_RINGTONE:
                setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
                break;

            case CONTEXT_DESTINATION_NOTIFICATION:
                setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case CONTEXT_DESTINATION_ALARM:
                setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
                break;

            default:
            }
        // Cleared after an immediate run as well.
        pendingPermissionCode = -1;
        pendingRingtonePosition = -1;
        }

    /**
     * Turns a RingtoneManager type into its display name for messages.
     */
    private String getRingtoneTypeName(int type)
        {
        int nameId;
        switch (type)
            {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                // Any other type is a programming error and throws.
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        return getString(nameId);
        }

    /**
     * Checks storage, playlist, index, stream type and telephony in that order, showing a toast at
     * the first failure, and otherwise asks SetRingtoneService to set the track as the given sound
     * type.
     */
    private void setRingtoneFromItem(int index, int type)
        {
        // Unmounted storage produces a toast naming the sound type.
        if (isExternalStorageMounted())
            {
            if (playlist != null)
                {
                // An index outside the playlist yields null and the could-not-get-item toast.
                AudioItem audioItem = playlist.isValidIndex(index)
                        ? playlist.getItem(index) : null;
                if (audioItem != null)
                    {
                    // A live stream has no file to use as a sound.
                    if (audioItem.type.isLiveStream())
                        {
                        String name = getRingtoneTypeName(type);
                        String message = getString(R.string.unable_to_set_live_stream, name);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    else
                        {
                        // The service gets the item, the playlist's folder to locate assets, and
                        // the type; its results come back as SetRingtoneReceiver broadcasts.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                        }
                    }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        else
            {
            // The message names the sound type that could not be set.
            String name = getRingtoneTypeName(type);
            String message = getString(R.string.unable_to_set_no_external_storage, name);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        }

    /**
     * Binds the playback and cache services, registers the three local receivers, and refreshes
     * the controls; onStop undoes each step.
     */
    @Override
    public void onStart()
        {
        super.onStart();

        // Read on every start so a changed preference applies when returning.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceStartRequested guards against a second bind while one is still pending.
        if (!serviceBound && !serviceStartRequested)
            {
            serviceStartRequested = true;
            // The playback service is bound, and created if needed, with its START action and
            // player type 0.
            Intent intent = new Intent("com.mp3.lagu.pop.sunda.terbaru.populer.audio.action.START", null, Audio430843.this, AudioService.class);
            intent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        // The cache service is bound only when not already bound; its connection then starts the
        // sync.
        if (!cacheServiceBound)
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        IntentFilter filter;
        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and nulls the field, so there is never a double registration.
        if (audioServiceReceiver == null)
            {
            filter = new IntentFilter("com.mp3.lagu.pop.sunda.terbaru.populer.broadcast.STATE_CHANGED");
            filter.addAction("com.mp3.lagu.pop.sunda.terbaru.populer.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mp3.lagu.pop.sunda.terbaru.populer.broadcast.POSITION_CHANGED");
            filter.addAction("com.mp3.lagu.pop.sunda.terbaru.populer.broadcast.TRACK_CHANGED");
            filter.addAction("com.mp3.lagu.pop.sunda.terbaru.populer.broadcast.ERROR");
            // The default category is added to each filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }

    // Listens for the ringtone service's results.
    if (setRingtoneReceiver == null)
    {
        filter = new IntentFilter("com.mp3.lagu.pop.sunda.terbaru.populer.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.mp3.lagu.pop.sunda.terbaru.populer.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        setRingtoneReceiver = new SetRingtoneReceiver();
        if (setRingtoneReceiver != null)
            localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
    }

    // Listens for all five playlist manager results, including PLAYLIST_SAVED.
    if (playlistManagerReceiver == null)
    {
        filter = new IntentFilter("com.mp3.lagu.pop.sunda.terbaru.populer.Audio430843.PlaylistManager.broadcast.PLAYLIST_LOADED");
        filter.addAction("com.mp3.lagu.pop.sunda.terbaru.populer.Audio430843.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction("com.mp3.lagu.pop.sunda.terbaru.populer.Audio430843.PlaylistManager.broadcast.PLAYLIST_SAVED");
        filter.addAction("com.mp3.lagu.pop.sunda.terbaru.populer.Audio430843.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        filter.addAction("com.mp3.lagu.pop.sunda.terbaru.populer.Audio430843.PlaylistManager.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistManagerReceiver = new PlaylistManagerReceiver();
        if (playlistManagerReceiver != null)
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
    }

    // Brings the controls in line with a service that may already be bound.
    refreshPlaybackUi();
        }

    /**
     * Saves an expandable playlist, cancels the sync, unbinds both services, unregisters the
     * receivers, and drops cached views so onStart finds them again.
     */
    @Override
    public void onStop()
        {
        super.onStop();

        // A save is skipped while the manager is already saving or expanding.
        if (playlistExpandable && !Audio430843_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // A sync still running would read fields that stop being valid after unbinding.
        if (cacheSyncTask != null)
            {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
            }

        // Unbinds when a bind was requested, even if the connection has not arrived yet.
        if (serviceStartRequested)
            {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStartRequested = false;
            }
        // The cache service is unbound only when its connection marked it bound.
        if (cacheServiceBound)
            {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            }

        // Receivers are unregistered from the same LocalBroadcastManager they were registered
        // with.
        if (audioServiceReceiver != null)
            {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
            }
        if (setRingtoneReceiver != null)
            {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
            }
        if (playlistManagerReceiver != null)
            {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
            }
        // Views are looked up again after the activity returns.
        trackTitleView = null;
        seekBar = null;
        // Any refresh progress ends; a later expansion shows it again.
        hideRefreshIcon();
        }

    @Override
    public void onResume()
        {
        super.onResume();
        }

    /**
     * Marks that a configuration change is keeping state; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
        {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
        }

    /**
     * The list position is saved every time the activity pauses.
     */
    @Override
    public void onPause()
        {
        super.onPause();
        // Saved here so restoreScrollPosition can reuse it on the next refresh.
        saveScrollPosition();
        retainingConfig = false;
        }

    /**
     * Stops the metadata task and the blinker and drops the service reference before the base
     * class destroys the activity.
     */
    @Override
    public void onDestroy()
        {
        // A running task would otherwise call showTrackInfo on a destroyed activity.
        if (infoTask != null)
            {
            infoTask.cancel(true);
            infoTask = null;
            }
        pendingAudioItem = null;
        // The service was unbound in onStop; the reference is dropped here.
        audioService = null;
        // Also makes the time label visible again.
        stopBlinking();
        super.onDestroy();
        }

    /**
     * Routes the control buttons: play and pause send service intents, prev and next either
     * command the service or move this playlist's cursor, and shuffle and repeat cycle their
     * modes.
     */
    @Override
    public void onClick(View view)
        {
        if (view != null)
            switch (view.getId())
                {
                // Play hands this playlist to the service and starts its current track, or track 0
                // without a playlist.
                case R.id.play:
                    if (audioService != null)
                        {
                        // Giving the playlist first makes the play intent's index refer to this
                        // list.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, Audio430843.this, audioService.getClass());
                        // The current index may be -1 when no track is selected.
                        intent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        buildEventName();
                        getActivityTitleForAnalytics();
                        }
                    break;

                // Pause goes through the service's pause action.
                case R.id.pause:
                    if (audioService != null)
                        {
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                            Audio430843.this, audioService.getClass());
                        startService(intent);
                        }
                    break;

                case R.id.stop:
                    if (audioService != null)
                        {
                        Intent intent = new Intent(audioService.getStopAction(), null, Audio430843.this,
                            audioService.getClass());
                        startService(intent);
                        }
                    break;

                // When the service plays this playlist it changes tracks itself; otherwise only
                // the local cursor moves and the rows are redrawn, and nothing starts playing.
                case R.id.prev:
                    // isCurrentPlaylistPlaying guarantees audioService is non-null here.
                    if (isCurrentPlaylistPlaying())
                        {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, Audio430843.this,
                            audioService.getClass());
                        startService(intent);
                        }
                    else if (playlist != null)
                        {
                        // previous only moves the playlist's cursor.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                        }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                    break;

                // Same split as previous, using the service's next action.
                case R.id.next:
                    if (isCurrentPlaylistPlaying())
                        {
                        Intent intent = new Intent(audioService.getNextAction(), null,
                            Audio430843.this,
                            audioService.getClass());
                        startService(intent);
                        }
                    else if (playlist != null)
                        {
                        // The manual advance reason marks it as a user skip.
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                        }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                    break;

                // The toast tells the user the new state.
                case R.id.indicator_shuffle:
                    if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;

                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; any other
                // mode is left unchanged.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = currentRepeatMode();
                    switch (repeatMode)
                        {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                        }
                    break;

                default:
                }
        }

    /**
     * Tapping a row plays it.
     */
    @Override
    public final void onItemClick(int position)
        {
        // Negative positions, such as a row no longer in the adapter, are ignored.
        if (position >= 0)
            {
            playTrack(position);

            buildEventName();
            getActivityTitleForAnalytics();
            }
        }

    /**
     * Builds a row's context menu with the row's playlist position as every item's id and the
     * action as its group id, which is what onContextItemSelected reads back.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
        {
        // Positions outside the playlist get no menu entries.
        if (playlist != null && playlist.isValidIndex(position))
            {
            AudioItem item = playlist.getItem(position);
            if (item != null)
                {
                // A track gets its title as header and a track info entry; a missing item gets a
                // generic header.
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
                }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            // The ringtone entry also needs telephony, since a device without a phone cannot ring.
            if (ringtoneEnabled && hasTelephony())
                menu.add(CONTEXT_DESTINATION_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(CONTEXT_DESTINATION_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(CONTEXT_DESTINATION_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(CONTEXT_SHARE, position, 0, R.string.audio_context_menu_share);
            // Playback entries; pause and stop only for the track the service holds.
            if (item != null)
                {
                // True only when the service plays this playlist and this row is its current
                // track.
                boolean serviceTrack = isCurrentPlaylistPlaying() && playlist.isCurrentIndex(position);
                // Live streams and other tracks use different group ids, and both end in
                // playTrack.
                menu.add(item.type.isLiveStream() ? CONTEXT_PLAY_STREAM : CONTEXT_START_STREAM_PLAYBACK_SERVICE, position, 0, R.string.audio_context_menu_play);
                // Pause is offered only for the service's own track while it plays.
                if (serviceTrack && audioService.isPlaying())
                    menu.add(CONTEXT_PAUSE_AUDIO_PLAYBACK_SERVICE, position, 0, R.string.audio_context_menu_pause);
                // Stop is offered for the service's track in any state but stopped.
                if (serviceTrack && !audioService.isStopped())
                    menu.add(CONTEXT_STOP_AUDIO_PLAYBACK_SERVICE, position, 0, R.string.audio_context_menu_stop);
                // Live streams have no position to reset.
                if (!item.type.isLiveStream())
                    menu.add(CONTEXT_RESET_PLAYBACK_POSITION, position, 0, R.string.audio_context_menu_reset_position);
                }
            // Download entries follow the cache record: download, cancel while queued or
            // downloading, delete once downloaded.
            if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                {
                // Without a bound cache service the empty record is used, so download entries are
                // offered.
                CacheItem cacheItem = audioCacheService != null ? audioCacheService.getItem(item.uri) : CacheItem.emptyItem();
                // Not yet downloaded: offer download-and-play and download-only.
                if (!cacheItem.downloaded)
                    {
                    menu.add(CONTEXT_AUDIO_DOWNLOAD, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(CONTEXT_AUDIO_DOWNLOAD_ONLY, position, 0, R.string.audio_context_menu_download);
                    }
                // Queued or downloading items can be cancelled; downloaded ones can be deleted.
                if (cacheItem.state == CacheItem.CacheItemState.QUEUED || cacheItem.state == CacheItem.CacheItemState.DOWNLOADING)
                    menu.add(CONTEXT_MARK_CACHED_AUDIO_AS_DELETED, position, 0, R.string.audio_context_menu_cancel_download);
                if (cacheItem.downloaded)
                    menu.add(CONTEXT_AUDIO_DELETE_CACHED, position, 0, R.string.audio_context_menu_delete_download);
                }
            }
        }

    /**
     * Performs the chosen context menu action; the item id is the playlist position and the group
     * id the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
        {
        int itemId = menuItem.getItemId();
        // INVALID_POSITION (-1) means no row, so the base class handles it.
        if (itemId != AbsListView.INVALID_POSITION)
            {
            // Each case below returns true once handled; unknown groups go to the base class.
            int groupId = menuItem.getGroupId();
            switch (groupId)
                {
                // Info is shown by setting the pending item and showing the progress dialog, whose
                // preparation starts the fetch.
                case CONTEXT_TRACK_INFO:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            // Must be set before showDialog, since onPrepareDialog reads it.
                            pendingAudioItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // Setting a sound may first need WRITE_SETTINGS through the settings screen, then
                // storage permission inside setAsSound.
                case CONTEXT_DESTINATION_RINGTONE:
                    if (ringtoneEnabled)
                    {
                        // The notification and alarm cases below follow the same two steps.
                        if (canWriteSettings())
                            setAsSound(CONTEXT_DESTINATION_RINGTONE, itemId);
                        else
                            requestWriteSettings(CONTEXT_DESTINATION_RINGTONE, itemId);
                    }
                    break;

                case CONTEXT_DESTINATION_NOTIFICATION:
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                            setAsSound(CONTEXT_DESTINATION_NOTIFICATION, itemId);
                        else
                            requestWriteSettings(CONTEXT_DESTINATION_NOTIFICATION, itemId);
                    }
                    break;

                case CONTEXT_DESTINATION_ALARM:
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                            setAsSound(CONTEXT_DESTINATION_ALARM, itemId);
                        else
                            requestWriteSettings(CONTEXT_DESTINATION_ALARM, itemId);
                    }
                    break;

                // Sharing a row uses describeTrack; missing playlist or item gives a toast
                // instead.
                case CONTEXT_SHARE:
                    if (shareEnabled)
                    {
                        Intent shareIntent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null)
                            {
                                String message = describeTrack(audioItem);
                                // The fallback uses the app's default title.
                                if (message.length() == 0)
                                    message = getString(R.string.listening_to, AppInfo.getDefaultTitle(this, defaultTitleRes));
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    break;

                // Queues a download that starts playback when it finishes, by handing the cache
                // service a pending PLAY intent for this track.
                case CONTEXT_AUDIO_DOWNLOAD:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // A fresh request code keeps this pending intent separate from earlier
                            // ones.
                            int pendingIntentId = RequestCodes.next();
                            Playlist event = playlist;
                            String title = audioItem.title;
                            Intent intent = new Intent("com.mp3.lagu.pop.sunda.terbaru.populer.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.TRACK_INDEX", itemId);
                            intent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.PLAYER_TYPE", 0);
                            // The playlist id and the manager prefix let the service find this
                            // playlist when the pending intent fires later.
                            if (event != null)
                                intent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.PLAYLIST_ID", event.id);
                            // The manager prefix is read from the manager class.
                            intent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.PLAYLIST_MANAGER_PREFIX", Audio430843_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                                intent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.TITLE", title);
                            // A second pending intent, with its own request code, reloads the
                            // playlist file if the service needs it.
                            Intent loadIntent = Audio430843_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            PendingIntent loadReceiver = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                            intent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.PLAYLIST_LOAD_INTENT", loadReceiver);
                            // This pending intent is what the cache service fires after
                            // downloading.
                            PendingIntent autoplayIntent = PendingIntent.getService(this, pendingIntentId, intent, 0);
                            if (autoplayIntent != null)
                            {
                                // A bound cache service queues directly; otherwise a DOWNLOAD
                                // intent with the autoplay flags starts it.
                                if (audioCacheService != null)
                                    audioCacheService.queueDownload(audioItem.uri, false, true, autoplayIntent);
                                else
                                {
                                    // The intent targets the application context so it does not
                                    // depend on this activity.
                                    Intent downloadIntent = new Intent("com.mp3.lagu.pop.sunda.terbaru.populer.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                    downloadIntent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(downloadIntent);
                                }
                                buildEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                                Toast.makeText(
                                        this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }

                // Downloads without autoplay, through the bound service or a DOWNLOAD intent.
                case CONTEXT_AUDIO_DOWNLOAD_ONLY:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // Without a bound service the autoplay extra is false.
                            if (audioCacheService == null)
                            {
                                Intent intent = new Intent("com.mp3.lagu.pop.sunda.terbaru.populer.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            else
                                audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                    break;
                }

                // Cancelling needs the bound cache service; without it nothing happens.
                case CONTEXT_MARK_CACHED_AUDIO_AS_DELETED:
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                            audioCacheService.cancelDownload(audioItem.uri);
                    }
                    break;

                // Both play groups simply play the row.
                case CONTEXT_PLAY_STREAM:
                case CONTEXT_START_STREAM_PLAYBACK_SERVICE:
                    playTrack(itemId);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause only acts when the row is still the service's current track of this
                // playlist.
                case CONTEXT_PAUSE_AUDIO_PLAYBACK_SERVICE:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                        {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                            Audio430843.this,
                            audioService.getClass());
                        startService(intent);
                        }
                    break;

                case CONTEXT_STOP_AUDIO_PLAYBACK_SERVICE:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                        {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                            Audio430843.this,
                            audioService.getClass());
                        startService(intent);
                        }
                    break;

                // Resets the saved position: the service's current track also seeks to 0, other
                // rows only have their cached progress zeroed.
                case CONTEXT_RESET_PLAYBACK_POSITION:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean modified = false;
                        // For the playing row, startPosition and resume are reset before the seek
                        // so playback does not jump back.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                        {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                            modified = true;
                        }
                        else if (audioCacheService != null)
                        {
                            // Other rows need the cache service; without it nothing changes and
                            // the rows are not redrawn.
                            audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                            modified = true;
                        }
                        // The rows are redrawn so the progress display updates.
                        if (modified)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }

                // Deletes a downloaded file, through the bound service or a DELETE intent.
                case CONTEXT_AUDIO_DELETE_CACHED:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            // Without a bound service the intent starts the cache service to do
                            // the deletion.
                            if (audioCacheService == null)
                            {
                                Intent intent = new Intent("com.mp3.lagu.pop.sunda.terbaru.populer.AudioCache.action.DELETE", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                intent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                            else
                                audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                    break;

                default:
                    // Unknown groups go to the base class instead of returning true.
                    return super.onContextItemSelected(menuItem);
                }
            // Every handled group reports the selection as consumed.
            return true;
            }
        // Reached only for an invalid position.
        return super.onContextItemSelected(menuItem);
        }
    }
