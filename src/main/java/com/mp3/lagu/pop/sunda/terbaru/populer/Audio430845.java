/*
 * Shows a list of audio tracks with a player bar, and drives playback by binding to AudioService
 * and sending it intents. The playlist is built straight from resource arrays or, when it is
 * expandable, loaded, expanded and saved by Audio430845_PlaylistManager. The manager's results
 * come back as local broadcasts that PlaylistManagerReceiver turns into a new playlist, and
 * AudioServiceReceiver keeps the seek bar, time labels, title and play/pause buttons in step with
 * the service. Binding the AudioCacheService starts CacheSyncTask, which brings each item's cache
 * record in line with the files on disk and with the player. Shuffle and repeat modes are stored
 * in SharedPreferences and take precedence over the playlist's and the service's own values.
 * Services are bound and receivers registered in onStart, and both are released in onStop.
 */
package com.mp3.lagu.pop.sunda.terbaru.populer;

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
import android.content.res.Resources;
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

import com.mp3.lagu.pop.sunda.terbaru.populer.Playlist.RepeatMode;
import com.mp3.lagu.pop.sunda.terbaru.populer.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the player bar buttons and as the row-click and context-menu
 * listener of its PlaylistAdapter, so every user action on the list or the bar arrives in this
 * class.
 */
public class Audio430845 extends AndromoActivity implements View.OnClickListener,
      PlaylistAdapter.PlaylistItemClickListener, PlaylistAdapter.PlaylistContextMenuListener {

   /**
    * Ids for the showDialog/onCreateDialog/onPrepareDialog mechanism: DIALOG_GETTING_TRACK_INFO is
    * the indeterminate progress dialog whose onPrepareDialog starts the metadata fetch, and
    * DIALOG_TRACK_INFO is the result dialog that showTrackInfo opens when the fetch ends.
    */
   static final int DIALOG_TRACK_INFO = 2;
   static final int DIALOG_GETTING_TRACK_INFO = 3;

   private static boolean firstRun = true;
   /**
    * Static, so one checker is shared by every instance of this activity; isParentReachable asks
    * it with the "material" key.
    */
   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

   /**
    * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
    */
   private boolean retainedInstance;
   /**
    * Decides whether onCreateOptionsMenu keeps the refresh item; it is true for expandable
    * playlists and is carried across recreation in the saved state.
    */
   private boolean needRefreshAction;

   private TextView trackTitleView;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private ImageButton playButton;
   private ImageButton pauseButton;

   private MenuItem refreshMenuItem;
   /**
    * True when the refresh spinner was requested before the menu item existed; onCreateOptionsMenu
    * then expands the item once it has it, and the flag is saved so a rotation keeps the spinner.
    */
   private boolean progressRunning;

   /**
    * Toggled by titleBlinker on every tick so the current-time label flashes while playback is
    * paused.
    */
   private boolean timeVisible = false;
   private int toolbarColor;
   /**
    * Both start as a translucent white and are replaced by applyToolbarColors; primaryColor tints
    * the transport icons and texts and the active shuffle/repeat state, and accentColor tints the
    * inactive shuffle/repeat state.
    */
   private int primaryColor = 0xdfffffff;
   private int accentColor = 0xdfffffff;

   private AudioService audioService;
   /**
    * serviceBound is set by the connection callback, while bindRequested is set as soon as
    * bindService is called; onStart checks both so that it never binds twice, and onStop unbinds
    * when bindRequested is set.
    */
   private boolean serviceBound = false;
   private boolean bindRequested = false;
   private AudioCacheService audioCacheService;
   private boolean cacheBound;
   /**
    * True when the track arrays hold entries that must be expanded by the playlist manager; it
    * selects between loading a saved playlist and building one directly from resources.
    */
   private boolean playlistExpandable;
   /**
    * When true, track 0 is started as soon as both the playlist and the service are available;
    * refreshAdapter and onServiceConnected both consume it.
    */
   private boolean autoPlayPending;

   /**
    * Switches for the context menu entries; each is checked both when the menu is built and when
    * an entry is chosen. shareAsAction puts the share item in the toolbar instead of the overflow
    * menu.
    */
   private boolean ringtoneEnabled = true;
   private boolean notificationEnabled = true;
   private boolean alarmEnabled = true;
   private boolean shareEnabled = true;
   private boolean shareAsAction = true;

   /**
    * Created on the thread that builds the activity, so runnables posted to it run on the UI
    * thread; metadata callbacks use it to touch dialogs.
    */
   private final Handler mainHandler = new Handler();

   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   private Playlist playlist;
   private AudioCacheController cacheController;
   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private LocalBroadcastManager localBroadcastManager;
   private CacheSyncTask cacheTask;

   /**
    * State of the track info dialogs: whether the result dialog is up, which item is being looked
    * up, and the texts shown in it. All of it is written in onSaveInstanceState and read back in
    * onCreate, so the dialog can be rebuilt after rotation.
    */
   boolean showingTrackInfo;
   AudioItem pendingAudioItem;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   int trackInfoScrollY;
   /**
    * Compared by differsFromLastBad with a live stream's uri; while the two are equal, the stream
    * metadata fetch is skipped and the dialog opens without metadata. It is volatile because it
    * may be read off the UI thread.
    */
   volatile String lastBadHtml;
   MetadataTask trackInfoTask;
   private View trackInfoView;
   /**
    * -1 until onCreate resolves the app's default title resource, which share texts fall back to.
    */
   int defaultTitleRes = -1;

   /**
    * Last text put into the title view, kept even when the view is missing; it is saved with the
    * instance state and compared with the "no track" string to decide whether the service title
    * may replace it.
    */
   private String statusText;
   /**
    * Both hold -1 while no ringtone request is waiting. pendingRingtonePosition holds the item
    * position.
    */
   private int pendingRequestCode = -1;
   private int pendingRingtonePosition = -1;
   private int displayRotation = -1;
   /**
    * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none; it is set back
    * to -1 once it has been acted on.
    */
   private int autoPlayTrack = -1;
   /**
    * Refreshed from PodcastPreferences on each onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;
   /**
    * A single Toast is reused by showToast so that rapid mode changes replace its text.
    */
   private Toast toast = null;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      // The order matters: the controls stub must be inflated before the buttons are looked up,
      // and the RecyclerView and its layout manager must exist before the playlist code below
      // calls refreshAdapter.
      super.onCreate(savedInstanceState);

      localBroadcastManager = LocalBroadcastManager.getInstance(this);
      setToolbarTitle(R.string.Audio430845_activity_title);

      // The music controls are inflated from a ViewStub. An inflated id of -1 (View.NO_ID) leaves
      // the inflated root with the id from its own layout, which onToolbarSwatchReady relies on to
      // find it as R.id.music_controls.
      ViewStub stub = findViewById(R.id.music_controls);
      if(stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         stub.setInflatedId(-1);
         if(stub.inflate() == null)
            stub.setVisibility(View.GONE);
      }

      // The fields may already be set, so a lookup happens only when they are still null; clicks
      // on every control are routed to onClick, which dispatches on the view id.
      if (playButton == null)
         playButton = findViewById(R.id.play);
      if(playButton != null)
         playButton.setOnClickListener(this);

      if (pauseButton == null)
         pauseButton = findViewById(R.id.pause);
      if(pauseButton != null)
         pauseButton.setOnClickListener(this);

      ImageButton prevButton = findViewById(R.id.prev);
      if(prevButton != null)
         prevButton.setOnClickListener(this);

      ImageButton nextButton = findViewById(R.id.next);
      if(nextButton != null)
         nextButton.setOnClickListener(this);

      ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
      if(shuffleButton != null)
         shuffleButton.setOnClickListener(this);

      ImageButton repeatButton = findViewById(R.id.indicator_repeat);
      if(repeatButton != null)
         repeatButton.setOnClickListener(this);

      // setHasFixedSize lets RecyclerView skip measuring itself again when the adapter's contents
      // change.
      recyclerView = findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);

      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      if (defaultTitleRes == -1)
         defaultTitleRes = AppInfo.getDefaultTitleRes(this);

      boolean needDialog = false;

      // When recreated, the dialog state is read back. needDialog becomes true if the info dialog
      // was up or a lookup was running; that forces the playlist load below to ask for a max age
      // of 0 instead of a day.
      if(savedInstanceState != null) {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         needDialog = showingTrackInfo;
         lastBadHtml = savedInstanceState.getString("LastBad7Html");

         // A non-null pending item means the progress dialog was showing when the activity went
         // away, so the lookup has to be started again.
         pendingAudioItem = savedInstanceState.getParcelable("GettingTrackInfo");
         if(pendingAudioItem != null)
            needDialog = true;

         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

         // A restored title is put back at once, so the bar does not show "no track" until the
         // service reconnects.
         statusText = savedInstanceState.getString("StatusText");
         if(statusText != null)
            setTrackTitle(statusText);

         progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      Intent intent = getIntent();
      // The auto-play index is taken only on a fresh start, so a rotation does not start the same
      // track a second time.
      if(intent != null && savedInstanceState == null) {
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      autoPlayPending = false;

      // While the manager is not already loading or expanding, this activity decides how the
      // playlist is obtained; otherwise it waits for the broadcast that the running job will send.
      if(! Audio430845_PlaylistManager.isLoadingOrExpanding(this)) {
         playlistExpandable = Playlist.isExpandable(this,
               R.array.Audio430845_track_types, R.array.Audio430845_track_files);
         if(playlistExpandable) {
            needRefreshAction = true;
            // An expandable playlist is loaded from its JSON file, with a max age of 24 × 60 × 60
            // × 1000 = 86,400,000 ms; the answer comes back as PLAYLIST_LOADED or
            // PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
            loadPlaylist(! showingTrackInfo && ! needDialog ? 24 * 60 * 60 * 1000L : 0L);
         } else {
            // A plain playlist is built at once from the four resource arrays, carrying the same
            // id as the one expandPlaylist uses and the stored shuffle and repeat modes.
            Playlist.Builder builder = new Playlist.Builder(this);
            builder.id = "Audio430845/playlist_2";
            Playlist.Builder tracksBuilder = builder.fromResources(this, R.array.Audio430845_track_files,
                  R.array.Audio430845_track_titles, R.array.Audio430845_track_descriptions,
                  R.array.Audio430845_track_types);
            tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
            tracksBuilder.shuffleMode = resolveShuffleMode();
            tracksBuilder.repeatMode = resolveRepeatMode();
            tracksBuilder.activityClassName = getClass().getName();
            playlist = tracksBuilder.build();
            refreshAdapter();
         }
      } else {
         // With a manager job running, a fresh start recomputes whether the list is expandable,
         // while a restart keeps the value restored from the bundle; an expansion in progress
         // shows the refresh spinner.
         if(savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(this,
                  R.array.Audio430845_track_types, R.array.Audio430845_track_files);
            needRefreshAction = playlistExpandable;
         }
         if(Audio430845_PlaylistManager.isExpanding(this))
            showRefreshAction();
      }

      // Makes the hardware volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));

      WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
      Display display = windowManager.getDefaultDisplay();
      if(display != null)
         displayRotation = display.getRotation();

      // 0xffffffff is the sentinel that makes applyToolbarColors take the title color from the
      // toolbar theme.
      applyToolbarColors(0xffffffff);
   }

   @Override
   protected void onToolbarSwatchReady(int primaryColor, int titleColor) {
      // White is treated as "no swatch color": in that case the controls background keeps its
      // previous color, and applyToolbarColors still receives the title color.
      if(primaryColor != 0xffffffff) {
         toolbarColor = primaryColor;

         LinearLayout layout = findViewById(R.id.music_controls);
         if(layout != null)
            layout.setBackgroundColor(toolbarColor);
      }

      applyToolbarColors(titleColor);
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio430845_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   /**
    * Works out primaryColor from the argument, or from the toolbar theme's primary text color when
    * the argument is white, and derives accentColor from the theme's secondary text color. Without
    * a toolbar theme, accent equals primary. It then tints the transport icons and the texts with
    * primary, and the shuffle/repeat indicators with accent.
    */
   private void applyToolbarColors(int titleColor) {
      if(titleColor == 0xffffffff) {
         int titleTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
         if(titleTheme != 0)
            primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, titleTheme));
      } else {
         this.primaryColor = titleColor;
      }

      // Accent starts equal to primary, so with no toolbar theme both indicators get the same tint
      // as the other icons.
      this.accentColor = this.primaryColor;
      int titleTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if(titleTheme != 0)
         accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, titleTheme), primaryColor);

      ImageView playIcon = findViewById(R.id.play);
      if(playIcon != null)
         playIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

      ImageView pauseIcon = findViewById(R.id.pause);
      if(pauseIcon != null)
         pauseIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

      TextView titleText = findViewById(R.id.track_title);
      if(titleText != null)
         titleText.setTextColor(this.primaryColor);

      TextView currentText = findViewById(R.id.time_current);
      if(currentText != null)
         currentText.setTextColor(this.primaryColor);

      ImageView prevIcon = findViewById(R.id.prev);
      if(prevIcon != null)
         prevIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

      ImageView nextIcon = findViewById(R.id.next);
      if(nextIcon != null)
         nextIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

      // The indicators get the accent tint here, but updateShuffleIcon and updateRepeatIcon
      // recolor them by mode once the service connects.
      ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
      if(shuffleIndicator != null)
         shuffleIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

      ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
      if(repeatIndicator != null)
         repeatIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

      TextView totalText = findViewById(R.id.time_total);
      if(totalText != null)
         totalText.setTextColor(this.primaryColor);
   }

   /**
    * Attaches the playlist to the list by creating the adapter the first time or swapping its
    * playlist afterwards. It then restores the saved scroll position and carries out any pending
    * auto-play once both a playlist and a service exist.
    */
   private void refreshAdapter() {
      if(recyclerView == null)
         return;

      // The adapter receives this activity as its context, its item-click listener and its
      // context-menu listener.
      if(recyclerView.getAdapter() == null)
         recyclerView.setAdapter(new PlaylistAdapter(this, this,
               this, playlist, R.layout.audio_list_row_audio430845));
      else {
         PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
         if(adapter != null)
            adapter.setPlaylist(playlist);
      }

      restoreListPosition();

      // Without a playlist or service, the pending values stay set so onServiceConnected can act
      // on them later.
      if(playlist != null && audioService != null) {
         // The requested track is started when the service is stopped, or paused on a different
         // playlist. Example: autoPlayTrack is 3 and the service is paused on this same playlist,
         // so nothing starts and the index is cleared anyway, leaving the paused track in place.
         if(autoPlayTrack >= 0) {
            boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
            if(audioService.isStopped() || (audioService.isPaused() && ! playlistMatch))
               playTrack(autoPlayTrack);
            autoPlayTrack = -1;
         } else if(autoPlayPending) {
            boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
            if(audioService.isStopped() || (audioService.isPaused() && ! playlistMatch))
               playTrack(0);
         } else
            return;
         // Reached only after one of the two branches above, so a call with nothing pending leaves
         // the flag unchanged.
         autoPlayPending = false;
      }
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   public String[] getParentClassNamesArray() {
      Resources resources = getResources();
      return resources.getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isParentReachable() {
      // Reports whether the parent screen can be reached, as decided by the shared checker for the
      // "material" key.
      return parentChecker.isReachable(this, "material");
   }

   /**
    * True only when the service is bound, a playlist is loaded, and the service's playlist counts
    * as the same list; the UI and the receivers use it to ignore playback of other playlists.
    */
   private boolean isPlayingCurrentPlaylist() {
      return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
   }

   /**
    * Brings the player bar into line with the service. The seek bar is looked up again on every
    * call because onStop nulls the field.
    */
   private void updatePlayerUi() {
      seekBar = findViewById(R.id.seekbar);
      if(seekBar == null)
         return;

      // When nothing of this playlist is playing, the bar is reset to a disabled seek bar, times
      // of 0:00, the "no track" title and no blinking, and the list is redrawn so no row stays
      // highlighted.
      if(audioService == null || ! isPlayingCurrentPlaylist()) {
         seekBar.setEnabled(false);
         seekBar.setProgress(0);

         updatePlayPauseButtons(false);

         setCurrentTime("0:00");
         setTotalTime("0:00");
         setTrackTitle(getString(R.string.no_track));
         stopTitleBlink();

         RecyclerView.Adapter adapter = recyclerView.getAdapter();
         if(adapter != null)
            adapter.notifyDataSetChanged();
         return;
      }

      seekBar.setEnabled(true);

      // Position and duration come from the service only once its player is prepared; before that
      // the bar sits at zero.
      if(audioService.isPrepared()) {
         int max = audioService.getDuration();
         seekBar.setMax(max);

         // The service's now-playing text replaces the title only when there is no title view yet,
         // no status text, or the status is still "no track"; this keeps an error or blank title
         // set by the receiver.
         if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
            setTrackTitle(audioService.getNowPlayingText());

         int progress = audioService.getCurrentPosition();
         String timeText;
         // -1 from the service means no position, and it is shown as 0:00.
         if(progress != -1) {
            seekBar.setProgress(progress);
            timeText = TimeFormatter.format(progress);
         } else {
            seekBar.setProgress(0);
            timeText = "0:00";
         }
         setCurrentTime(timeText);

         int duration = audioService.getDuration();
         timeText = (duration == -1) ? "0:00" : TimeFormatter.format(duration);
         setTotalTime(timeText);

         // Starts the one-second polling loop of progressRunnable while playing.
         if(audioService.isPlaying())
            seekBar.postDelayed(progressRunnable, 1000);
      } else
         seekBar.setProgress(0);

      // A new listener is installed on every refresh; it reacts only to user drags.
      seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener());
      updatePlayPauseButtons(audioService.isPlaying());
   }

   /**
    * Shows exactly one of play and pause. The requested playing state only counts when the service
    * is on this playlist, so playback of another list shows the play button.
    */
   private void updatePlayPauseButtons(boolean playing) {
      playing = (playing && isPlayingCurrentPlaylist());

      if(playButton == null)
         playButton = findViewById(R.id.play);
      if(playButton != null)
         if(playing)
            playButton.setVisibility(View.GONE);
         else
            playButton.setVisibility(View.VISIBLE);

      if(pauseButton == null)
         pauseButton = findViewById(R.id.pause);
      if(pauseButton != null)
         if(playing)
            pauseButton.setVisibility(View.VISIBLE);
         else
            pauseButton.setVisibility(View.GONE);
   }

   /**
    * Reacts only to changes made by the user's finger; changes made by the code arrive with
    * fromUser false and are ignored.
    */
   private class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
         // A drag seeks the service only when it is on this playlist; otherwise only the time
         // label follows the thumb.
         if(fromUser && audioService != null) {
            if(isPlayingCurrentPlaylist())
               audioService.seekTo(progress);
            setCurrentTime(TimeFormatter.format(progress));
         }
      }
   }

   /**
    * Polling loop that moves the seek bar and time label while playing. It posts itself again
    * after 1000 ms as long as the service reports playing, and stops once playback stops or the
    * service or seek bar is gone; onStop nulls seekBar, which ends it.
    */
   private Runnable progressRunnable = new Runnable() {

      @Override
      public void run() {
         if(audioService == null)
            return;

         if(seekBar == null)
            return;

         int progress = audioService.getCurrentPosition();
         String timeText;
         if(progress != -1) {
            seekBar.setProgress(progress);
            timeText = TimeFormatter.format(progress);
         } else {
            seekBar.setProgress(progress);
            timeText = "0:00";
         }
         setCurrentTime(timeText);

         // Re-posted on the seek bar, so the loop only runs while that view is attached.
         if(audioService.isPlaying())
            seekBar.postDelayed(progressRunnable, 1000);
      }

   };

   /**
    * Handles the AudioService binding. It takes the service out of the AudioBinder's
    * serviceReference, refreshes the bar, then makes this activity and the service agree on one
    * playlist and carries out pending auto-play.
    */
   private ServiceConnection serviceConnection = new ServiceConnection() {

      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
         // A null reference leaves audioService null, and every use below checks for that.
         audioService = (AudioService)((AudioBinder)service).serviceReference.get();
         serviceBound = true;
         updatePlayerUi();

         // Paused playback of this list starts the time label blinking right after connecting.
         if(audioService != null && isPlayingCurrentPlaylist()) {
            if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
               if(titleBlinker != null)
                  titleBlinker.start();
            }
         }

         // If the service holds a non-empty list that is the same playlist, the activity adopts
         // the service's instance so that the current index and state are shared. If the service
         // has none, it is given this one. A different non-empty service list is left alone.
         if(playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null && servicePlaylist.size() != 0) {
               if(playlist.isSamePlaylist(servicePlaylist)) {
                  playlist = servicePlaylist;
                  audioService.startPosition = 0;
                  audioService.setResumePlayback(false);
                  PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                  if(adapter != null)
                     adapter.setPlaylist(servicePlaylist);
               }
            } else {
               // startPosition 0 and setResumePlayback(false) are set together each time the
               // service is given a playlist from here.
               audioService.setPlaylist(playlist);
               audioService.startPosition = 0;
               audioService.setResumePlayback(false);
            }

            // Auto-play runs here as well as in refreshAdapter, because either the playlist or the
            // service may arrive last; here it starts without checking the service state.
            if(autoPlayTrack >= 0) {
               playTrack(autoPlayTrack);
               autoPlayTrack = -1;
               autoPlayPending = false;
            } else if(autoPlayPending) {
               playTrack(0);
               autoPlayPending = false;
            }
         }

         // The stored modes are applied to the indicators only after connecting, since resolving
         // them may fall back on the service.
         updateShuffleIcon(resolveShuffleMode());
         updateRepeatIcon(resolveRepeatMode());
      }

      // Only the flag is cleared; the audioService field keeps its last value until onDestroy.
      @Override
      public void onServiceDisconnected(ComponentName name) {
         serviceBound = false;
      }
   };

   /**
    * Handles the AudioCacheService binding: it selects "audio_cache.dat" as the cache file, calls
    * mergeAndDelete with "Audio430845_cache.dat", and then starts the cache sync.
    */
   private ServiceConnection cacheServiceConnection = new ServiceConnection() {

      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
         audioCacheService = (AudioCacheService)((AudioBinder)service).serviceReference.get();
         cacheBound = true;
         audioCacheService.selectFile("audio_cache.dat");
         audioCacheService.mergeAndDelete("Audio430845_cache.dat");
         // Binding of the cache service is one of the two events that start CacheSyncTask; the
         // other is a new playlist from the manager.
         startCacheSync();
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
         // Marks the cache service as gone and clears cacheController.
         cacheBound = false;
         cacheController = null;
      }
   };

   /**
    * The sync task needs both the bound cache service and the playlist, so it starts when either
    * of them arrives; a running one is cancelled first.
    */
   private void startCacheSync() {
      // cancel(true) stops the old task before its next isCancelled check and keeps its
      // onPostExecute from redrawing.
      if(cacheTask != null)
         cacheTask.cancel(true);
      cacheTask = new CacheSyncTask();
      // The task reads the playlist and both services through this field, so it must be set before
      // execute.
      cacheTask.activity = Audio430845.this;
      cacheTask.execute();
   }

   /**
    * Both time setters find their view lazily and ignore the call when the layout has no such
    * view.
    */
   private void setCurrentTime(String time) {
      if(currentTimeView == null)
         currentTimeView = findViewById(R.id.time_current);
      if(currentTimeView != null)
         currentTimeView.setText(time);
   }

   private void setTotalTime(String time) {
      if(totalTimeView == null)
         totalTimeView = findViewById(R.id.time_total);
      if(totalTimeView != null)
         totalTimeView.setText(time);
   }

   /**
    * Records the title in statusText before touching the view, so the text survives into the saved
    * state even when the view is not there.
    */
   private void setTrackTitle(String title) {
      statusText = title;

      if(trackTitleView == null)
         trackTitleView = findViewById(R.id.track_title);
      if(trackTitleView != null)
         trackTitleView.setText(title);
   }

   // Stops the blinking and leaves the current time visible.
   private void stopTitleBlink() {
      if(titleBlinker != null) {
         // The blinker is stopped only when the time view is known, so the label is never left
         // hidden.
         if(currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
         }
      }
   }

   /**
    * Each tick shows or hides the current-time label and flips timeVisible, which makes the time
    * flash while playback is paused; the receiver starts it on Paused and stopTitleBlink ends it.
    */
   private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {

      @Override
      public void run() {
         if(currentTimeView != null) {
            currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
            timeVisible = ! timeVisible;
         }
      }

   });

   /**
    * Dispatches the player bar buttons by view id. Play, pause and stop go to AudioService as
    * started-service intents, so playback continues after the activity unbinds. Prev and next
    * either command the service or just move the list's selection.
    */
   @Override
   public void onClick(final View v) {
      if(v == null)
         return;

      int id = v.getId();

      // Play gives the service this playlist and starts it at the list's current index (0 without
      // a playlist), with player type 0.
      if (id == R.id.play) {
         if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            serviceIntent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.PLAYER_TYPE", 0);
            startService(serviceIntent);

            getAnalyticsEvent();
            getActivityTitleForAnalytics();
         }
         return;
      }

      // Pause and stop do nothing until the service is bound, because the action strings come from
      // the service instance.
      if (id == R.id.pause) {
         if(audioService != null) {
            Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(serviceIntent);
         }
         return;
      }

      if(id == R.id.stop) {
         if(audioService != null) {
            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(serviceIntent);
         }
         return;
      }

       // When the service is on this playlist, prev and next are sent to it; otherwise only the
       // list's current index moves and the rows are redrawn, without starting playback.
       if (id == R.id.prev) {
          if (isPlayingCurrentPlaylist()) {
             Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
             startService(serviceIntent);
          } else {
             if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                   adapter.notifyDataSetChanged();
             } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
             }
          }
          return;
       }

       if (id == R.id.next) {
          if (isPlayingCurrentPlaylist()) {
             Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
             startService(serviceIntent);
          } else {
             if(playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                   adapter.notifyDataSetChanged();
             } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
             }
          }
          return;
       }

       // Shuffle toggles between SEQUENTIAL and SHUFFLE and announces the new state in a toast.
       if(id == R.id.indicator_shuffle) {
          ShuffleMode shuffleMode = resolveShuffleMode();
          if(shuffleMode == ShuffleMode.SEQUENTIAL)
             setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
          else
             setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
          return;
       }

       // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
       if(id == R.id.indicator_repeat) {
          RepeatMode repeatMode = resolveRepeatMode();

          switch(repeatMode) {
             case OFF:
                setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
             case ONE_TRACK:
                setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
             case ALL_TRACKS:
                setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
             default:
                break;
          }
       }
    }

   /**
    * Inflates the options menu. Share is shown as a toolbar action with its own icon when
    * shareAsAction is set, and the refresh item is kept only when needRefreshAction is set; a
    * spinner requested earlier is expanded once the item exists.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater menuInflater = getMenuInflater();
      menuInflater.inflate(R.menu.audio_list_options_menu, menu);

      if(shareAsAction) {
         MenuItem item = menu.findItem(R.id.share);
         if (item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (item != null) {
               item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               item.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else
         menu.removeItem(R.id.share);

      if(needRefreshAction) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         // showRefreshAction now finds the item, expands it and clears progressRunning.
         if(progressRunning) {
            showRefreshAction();
         }
      } else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(menuInflater, menu, false);
   }

   /**
    * Shows the refresh item's action view as a spinner. If the menu has not been created yet, it
    * only sets progressRunning so that onCreateOptionsMenu does it later.
    */
   private void showRefreshAction() {
      boolean startWhenReady;

      if(refreshMenuItem != null) {
         MenuItemCompat.expandActionView(refreshMenuItem);
         startWhenReady = false;
      } else
         startWhenReady = true;

      progressRunning = startWhenReady;
   }

   /**
    * Collapses the spinner and drops any deferred request.
    */
   private void hideRefreshAction() {
      if(refreshMenuItem != null)
         MenuItemCompat.collapseActionView(refreshMenuItem);
      progressRunning = false;
   }


   /**
    * Checks the submenu entry that matches the resolved shuffle and repeat modes each time the
    * menu opens; unknown repeat modes show as off.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem item = menu.findItem(R.id.shuffle_mode);
      if(item != null) {
         SubMenu subMenu = item.getSubMenu();
         if (subMenu != null) {
            ShuffleMode shuffleMode = resolveShuffleMode();
            int menuItemId = shuffleMode == ShuffleMode.SEQUENTIAL
                  ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
            MenuItem shuffleItem = subMenu.findItem(menuItemId);
            if (shuffleItem != null) {
               shuffleItem.setChecked(true);
            }
         }
      }

      item = menu.findItem(R.id.repeat_mode);
      if(item != null) {
         SubMenu subMenu = item.getSubMenu();
         if (subMenu != null) {
            RepeatMode repeatMode = resolveRepeatMode();
            int menuItemId;
            switch(repeatMode) {
               case ONE_TRACK:
                  menuItemId = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  menuItemId = R.id.repeat_mode_all;
                  break;
               case OFF:
               default:
                  menuItemId = R.id.repeat_mode_off;
                  break;
            }

            MenuItem repeatItem = subMenu.findItem(menuItemId);
            if (repeatItem != null)
               repeatItem.setChecked(true);
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Handles the overflow menu. Mode items change shuffle or repeat without a toast, share sends a
    * plain-text intent, refresh re-expands the playlist, and stop is sent to the service;
    * unhandled ids go to the superclass.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = true;
      int itemId = item.getItemId();
      ShuffleMode shuffleMode;
      RepeatMode repeatMode;

      switch(itemId) {
         // The shuffle items set the mode and then leave handled false, so the superclass also
         // receives them.
         case R.id.shuffle_mode_off:
            shuffleMode = ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
            handled = false;
            break;
         case R.id.shuffle_mode_on:
            shuffleMode = ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
            handled = false;
            break;
         // The repeat items take effect only with a playlist loaded; without one they pass to the
         // superclass.
         case R.id.repeat_mode_off:
            if(playlist != null) {
               repeatMode = RepeatMode.OFF;
               setRepeatMode(repeatMode, null);
            } else
               handled = false;
            break;
         case R.id.repeat_mode_single:
            if(playlist != null) {
               repeatMode = RepeatMode.ONE_TRACK;
               setRepeatMode(repeatMode, null);
            } else
               handled = false;
            break;
         case R.id.repeat_mode_all:
            if(playlist != null) {
               repeatMode = RepeatMode.ALL_TRACKS;
               setRepeatMode(repeatMode, null);
            } else
               handled = false;
            break;
         // The share text prefers what the service is playing, then the list's current item, then
         // the app's default title, each wrapped in the listening_to string.
         case R.id.share:
            String trackName = "";

            // With a prepared service, the now-playing text is used unless it is empty or "no
            // track", and a remote item's uri is appended after a space.
            if(audioService != null && audioService.isPrepared()) {
               String nowPlayingText = audioService.getNowPlayingText();
               if(nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
                  trackName = getString(R.string.listening_to, nowPlayingText);
               AudioItem nowPlayingItem = audioService.getCurrentItem();
               if(nowPlayingItem != null && nowPlayingItem.isRemote()) {
                  if(trackName.length() > 0)
                     trackName += " ";
                  trackName += nowPlayingItem.uri;
               }
            } else {
               // Without a prepared service, the list's current item is formatted by
               // buildTrackLabel; index -1 means no current item.
               if(playlist != null && playlist.getCurrentIndex() != -1) {
                  AudioItem currentItem = playlist.getCurrentItem();
                  trackName = buildTrackLabel(currentItem);
               }
            }
            // Reached when nothing above produced text, for example with no service and no current
            // track.
            if(trackName.length() == 0)
               trackName = getString(R.string.listening_to, AppInfo.getDefaultTitle(this,
                     defaultTitleRes));

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, trackName);
            startActivity(intent);
            break;
         // The list position is saved first so refreshAdapter can scroll back to it once the
         // expanded playlist arrives.
         case R.id.refresh:
            saveListPosition();
            expandPlaylist();
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            break;
         case R.id.stop:
            if(audioService != null) {
               Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(serviceIntent);
            }
            break;
         // Shows the no_current_track toast.
         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
         default:
            handled = false;
            break;
      }

      if(handled)
         return true;

      return super.onOptionsItemSelected(item);
   }

   /**
    * Returns "audio_event".
    */
   private static String getAnalyticsEvent() {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Formats an item for sharing as the title with optional details in brackets, then a remote
    * item's uri, all wrapped in the listening_to string. Example: title "Song", artist "A", album
    * "B" gives "Song (A, B)". A missing title falls back to the uri alone, and a null item wraps
    * an empty string.
    */
   private String buildTrackLabel(AudioItem item) {
      String trackName = "";

      if(item != null) {
         String title = item.title;
         if(title != null && title.length() > 0) {
            String optionalInfo = "";
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean haveArtist = artist != null && artist.length() > 0;
            boolean haveAlbum = album != null && album.length() > 0;
            boolean haveYear = year != null && year.length() > 0;
            // The brackets appear only when at least one of artist, album or year is non-empty,
            // and the parts present are joined with ", " in that order.
            if(haveArtist || haveAlbum || haveYear) {
               optionalInfo += " (";
               if(haveArtist) {
                  optionalInfo += artist;
                  if(haveAlbum)
                     optionalInfo += ", " + album;
                  if(haveYear)
                     optionalInfo += ", " + year;
               } else if(haveAlbum) {
                  optionalInfo += album;
                  if(haveYear)
                     optionalInfo += ", " + year;
               } else if(haveYear)
                  optionalInfo += year;
               optionalInfo += ")";
            }
            trackName = title + optionalInfo;

            // Remote items get their uri after a space so the person receiving the share can open
            // the stream.
            if(item.isRemote()) {
               if(trackName.length() > 0)
                  trackName += " ";
               trackName += item.uri;
            }
         } else {
            // Without a title, the uri is used if it is non-empty; otherwise the label wraps an
            // empty string.
            String uri = item.uri;
            if(uri != null && uri.length() > 0)
               trackName = item.uri;
         }
      }

      return getString(R.string.listening_to, trackName);
   }

   /**
    * First stage of setting a sound, on systems that need WRITE_SETTINGS. It stores the request
    * and item position, asks the user, and on OK opens the system screen for this package with
    * request code 50; the answer arrives in onActivityResult.
    */
   private void requestWriteSettingsPermission(final int requestCode, final int itemPosition) {
      pendingRequestCode = requestCode;
      pendingRingtonePosition = itemPosition;

      showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {

         @Override
         public void onClick(DialogInterface dialog, int which) {
            switch (which) {
               case DialogInterface.BUTTON_POSITIVE:
                  // The settings screen returns no grant result, so onActivityResult checks
                  // canWriteSettings again.
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  intent.setData(Uri.parse("package:com.mp3.lagu.pop.sunda.terbaru.populer"));
                  startActivityForResult(intent, 50);
                  break;
               // Declining clears the pending request, so a later activity result does nothing.
               case DialogInterface.BUTTON_NEGATIVE:
               default:
                  pendingRequestCode = -1;
                  pendingRingtonePosition = -1;
                  break;
            }
         }
      }, new DialogInterface.OnCancelListener() {

               @Override
               public void onCancel(DialogInterface dialog) {
                  pendingRequestCode = -1;
                  pendingRingtonePosition = -1;
               }
            }
      );
   }

   /**
    * On return from the write-settings screen (code 50), a granted permission moves the pending
    * request on to the storage-permission stage; a refusal drops it.
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent intent) {
      switch(requestCode) {
         case 50:
            if(canWriteSettings()) {
               if(pendingRequestCode != -1 && pendingRingtonePosition != -1)
                  saveWithPermission(pendingRequestCode, pendingRingtonePosition);
            } else {
               pendingRequestCode = -1;
               pendingRingtonePosition = -1;
            }
            break;
      }

      super.onActivityResult(requestCode, resultCode, intent);
   }

   /**
    * Second stage of setting a sound: makes sure WRITE_EXTERNAL_STORAGE is granted, then sets the
    * sound. Request codes 1, 2 and 3 stand for ringtone, notification and alarm, and the same
    * codes are used as permission request codes so that onRequestPermissionsResult can map the
    * result back.
    */
   private void saveWithPermission(int requestCode, final int itemPosition) {
      pendingRequestCode = requestCode;
      pendingRingtonePosition = itemPosition;

      int permission = ContextCompat.checkSelfPermission(this,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

      // Without the permission, a rationale dialog comes first when the platform asks for one;
      // otherwise the request goes straight out. Either way the sound is set later in
      // onRequestPermissionsResult.
      if (permission != PackageManager.PERMISSION_GRANTED) {
         // The pending fields stay set while the rationale dialog is up, because the permission
         // callback reads the item position from them.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
               android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showPermissionDialog(getString(R.string.file_save_permission_request),
                  new DialogInterface.OnClickListener() {

                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                           case DialogInterface.BUTTON_POSITIVE:
                              ActivityCompat.requestPermissions(Audio430845.this,
                                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                              break;
                           case DialogInterface.BUTTON_NEGATIVE:
                           default:
                              pendingRequestCode = -1;
                              pendingRingtonePosition = -1;
                              break;
                        }
                     }
                  }, new DialogInterface.OnCancelListener() {

                     @Override
                     public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtonePosition = -1;
                     }
                  }
            );
         } else
            ActivityCompat.requestPermissions(this,
                  new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      } else {

         // Permission already held: the code maps directly to a RingtoneManager type, and the
         // pending request is cleared at once.
         switch (requestCode) {
            case 1:
               setRingtone(itemPosition, RingtoneManager.TYPE_RINGTONE);
               break;
            case 2:
               setRingtone(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case 3:
               setRingtone(itemPosition, RingtoneManager.TYPE_ALARM);
               break;
         }

         pendingRequestCode = -1;
         pendingRingtonePosition = -1;
      }
   }

   /**
    * OK and Cancel share one listener, which tells them apart by the `which` argument; back or
    * outside-touch cancellation goes to onCancel.
    */
   private void showPermissionDialog(String message, DialogInterface.OnClickListener onResponse, DialogInterface.OnCancelListener onCancel) {
      new AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(android.R.string.ok, onResponse)
            .setNegativeButton(android.R.string.cancel, onResponse)
            .setOnCancelListener(onCancel)
            .create().show();
   }

   /**
    * Finishes a storage-permission request made by saveWithPermission; codes 1–3 set the ringtone,
    * notification or alarm sound when the first result is a grant.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch(requestCode) {
         // The item position comes from pendingRingtonePosition, which was stored before the
         // permission dialog. The pending fields are cleared afterwards for every request code,
         // whether granted or not.
         case 1:
            if (grantResults.length > 0
                  && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               setRingtone(pendingRingtonePosition, RingtoneManager.TYPE_RINGTONE);

            break;
         case 2:
            if (grantResults.length > 0
                  && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               setRingtone(pendingRingtonePosition, RingtoneManager.TYPE_NOTIFICATION);
            break;
         case 3:
            if (grantResults.length > 0
                  && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               setRingtone(pendingRingtonePosition, RingtoneManager.TYPE_ALARM);
            break;
         // Codes not issued here are passed on to the superclass.
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }

      pendingRequestCode = -1;
      pendingRingtonePosition = -1;
   }

   /**
    * Applies a repeat mode to the service and the local playlist, recolors the indicator and
    * stores the mode's enum name under "REPEAT_MODE". commit() writes synchronously, so
    * resolveRepeatMode sees it at once. A null or empty text skips the toast, which is how the
    * menu changes stay silent.
    */
   private void setRepeatMode(RepeatMode repeatMode, String text) {
      if(audioService != null)
         audioService.setRepeatMode(repeatMode);
      if(playlist != null)
         playlist.repeatMode = repeatMode;

      updateRepeatIcon(repeatMode);

      SharedPreferences prefs = getPrefs();
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }

      if(text != null && text.length() > 0)
         showToast(text);
   }

   /**
    * Picks the repeat-one icon for ONE_TRACK and the plain repeat icon otherwise; active modes end
    * up tinted primaryColor and OFF accentColor, the same convention as the shuffle indicator.
    */
   private void updateRepeatIcon(RepeatMode repeatMode) {
      ImageView repeatIcon = findViewById(R.id.indicator_repeat);
      if(repeatIcon != null) {
         int color = 0;
         switch(repeatMode) {
            case ONE_TRACK:
               repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               color = primaryColor;
               break;
            case ALL_TRACKS:
               repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
               repeatIcon.setColorFilter(color);
               color = primaryColor;
               break;
            case OFF:
            default:
               repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               color = accentColor;
               break;
         }
         repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Applies a shuffle mode to the local playlist and to the service's playlist, recolors the
    * indicator, stores the mode under "PLAYLIST_MODE", and shows an optional toast.
    */
   private void setShuffleMode(ShuffleMode shuffleMode, String text) {
      if(playlist != null) {
         playlist.shuffleMode = shuffleMode;
         if(shuffleMode == ShuffleMode.SHUFFLE)
            playlist.shuffle();
      }

      // The service's list is reshuffled only when there is no local list or its order differs
      // from the one just shuffled. If the two already have the same order (for example after
      // onServiceConnected adopted the service's instance), both keep that order.
      Playlist servicePlaylist = null;
      if(audioService != null)
         servicePlaylist = audioService.getPlaylist();
      if(servicePlaylist != null) {
         servicePlaylist.shuffleMode = shuffleMode;
         if(shuffleMode == ShuffleMode.SHUFFLE) {
            boolean needReshuffle;
            if(playlist == null)
               needReshuffle = true;
            else {
               boolean samePlaylists = servicePlaylist.hasSameOrder(playlist);
               needReshuffle = ! samePlaylists;
            }
            if(needReshuffle)
               servicePlaylist.shuffle();
         }
      }

      // The indicator and the stored value change even when neither list exists, so the choice
      // applies to the next playlist.
      updateShuffleIcon(shuffleMode);

      SharedPreferences prefs = getPrefs();
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            editor.commit();
         }
      }

      if(text != null && text.length() > 0)
         showToast(text);
   }

   /**
    * SEQUENTIAL restores the shuffle icon and tints it accentColor; SHUFFLE keeps the current
    * drawable and tints it primaryColor.
    */
   private void updateShuffleIcon(ShuffleMode shuffleMode) {
      ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
      if(shuffleButton != null) {
         int color;
         switch(shuffleMode) {
            case SEQUENTIAL:
               shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               color = accentColor;
               break;
            case SHUFFLE:
               color = primaryColor;
               break;
            default:
               shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
               return;
         }
         shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Named preference file holding the shuffle and repeat modes; it is separate from
    * getPreferences, which the list position uses.
    */
   private SharedPreferences getPrefs() {
      return getSharedPreferences("com.mp3.lagu.pop.sunda.terbaru.populer.AudioActivity", MODE_PRIVATE);
   }

   /**
    * The stored mode wins. savedRepeatMode defaults to OFF when the key is missing, so the
    * playlist, service and OFF fallbacks apply only when no preference file is returned.
    */
   private RepeatMode resolveRepeatMode() {
      RepeatMode repeatMode = savedRepeatMode();
      if(repeatMode == null) {
         if(playlist != null)
            repeatMode = playlist.repeatMode;
         else
         if(audioService != null)
            repeatMode = audioService.getRepeatMode();
         else
            repeatMode = RepeatMode.OFF;
      }

      return repeatMode;
   }

   /**
    * RepeatMode.valueOf throws IllegalArgumentException if the stored string is not the name of a
    * constant.
    */
   private RepeatMode savedRepeatMode() {
      RepeatMode repeatMode = null;

      SharedPreferences prefs = getPrefs();
      if(prefs != null) {
         String name = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
         repeatMode = RepeatMode.valueOf(name);
      }

      return repeatMode;
   }

   /**
    * Same precedence as resolveRepeatMode: the stored mode, defaulting to SEQUENTIAL, then the
    * playlist, then the service, then SEQUENTIAL.
    */
   private ShuffleMode resolveShuffleMode() {
      ShuffleMode shuffleMode = savedShuffleMode();
      if(shuffleMode == null) {
         if(playlist != null)
            shuffleMode = playlist.shuffleMode;
         else
         if(audioService != null)
            shuffleMode = audioService.getShuffleMode();
         else
            shuffleMode = ShuffleMode.SEQUENTIAL;
      }

      return shuffleMode;
   }

   private ShuffleMode savedShuffleMode() {
      ShuffleMode shuffleMode = null;

      SharedPreferences prefs = getPrefs();
      if(prefs != null) {
         String name = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
         shuffleMode = ShuffleMode.valueOf(name);
      }

      return shuffleMode;
   }

   /**
    * Binds both services and registers the three local receivers. updatePlayerUi runs before
    * either binding completes, so the bar first shows its reset state and is refreshed again in
    * onServiceConnected.
    */
   @Override
   public void onStart() {
      super.onStart();

      // Reloaded on each start so a changed preference takes effect.
      playerType = PodcastPreferences.getPlayerType(this);

      // Binding uses the START action with player type 0 and BIND_AUTO_CREATE, so the service is
      // created if it is not running; the binding ends in onStop.
      if(! serviceBound && ! bindRequested) {
         bindRequested = true;

         Intent intent = new Intent("com.mp3.lagu.pop.sunda.terbaru.populer.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.PLAYER_TYPE", 0);
         bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
      }
      // The cache service binding is tried again on every start until its connection callback sets
      // cacheBound.
      if(! cacheBound)
         bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

      // LocalBroadcastManager delivers only broadcasts sent inside this app's process. The
      // receiver fields are nulled in onStop, so each start registers fresh ones.
      if(audioServiceReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mp3.lagu.pop.sunda.terbaru.populer.broadcast.STATE_CHANGED");
         filter.addAction("com.mp3.lagu.pop.sunda.terbaru.populer.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.mp3.lagu.pop.sunda.terbaru.populer.broadcast.POSITION_CHANGED");
         filter.addAction("com.mp3.lagu.pop.sunda.terbaru.populer.broadcast.TRACK_CHANGED");
         filter.addAction("com.mp3.lagu.pop.sunda.terbaru.populer.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if(audioServiceReceiver != null)
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }

      if(setRingtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mp3.lagu.pop.sunda.terbaru.populer.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.mp3.lagu.pop.sunda.terbaru.populer.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         setRingtoneReceiver = new SetRingtoneReceiver();
         if(setRingtoneReceiver != null)
            localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }

       if(playlistManagerReceiver == null) {
          IntentFilter filter = new IntentFilter("com.mp3.lagu.pop.sunda.terbaru.populer.Audio430845.PlaylistManager.broadcast.PLAYLIST_LOADED");
          filter.addAction("com.mp3.lagu.pop.sunda.terbaru.populer.Audio430845.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          filter.addAction("com.mp3.lagu.pop.sunda.terbaru.populer.Audio430845.PlaylistManager.broadcast.PLAYLIST_SAVED");
          filter.addAction("com.mp3.lagu.pop.sunda.terbaru.populer.Audio430845.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          filter.addAction("com.mp3.lagu.pop.sunda.terbaru.populer.Audio430845.PlaylistManager.broadcast.ERROR");
          filter.addCategory(Intent.CATEGORY_DEFAULT);
          playlistManagerReceiver = new PlaylistManagerReceiver();
          if(playlistManagerReceiver != null)
             localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
       }

      // Shows the current player state at once, even before the service connects.
      updatePlayerUi();
   }

   /**
    * Turns AudioService broadcasts into UI updates. Everything is dropped unless the service is
    * playing this activity's playlist, so another list's playback cannot change this screen.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         final String action = intent.getAction();

         if(! isPlayingCurrentPlaylist())
            return;

         if("com.mp3.lagu.pop.sunda.terbaru.populer.broadcast.STATE_CHANGED".equals(action)) {
            String stateName = intent.getStringExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.STATE");
            intent.getIntExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.PLAYER_TYPE", 0);
            // Enum.valueOf throws NullPointerException for a missing state extra and
            // IllegalArgumentException for an unknown name.
            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

            switch(state) {
               // Preparing shows the pause button and a zero position straight away, before the
               // player reports its duration.
               case Preparing:
                  if(audioService != null)
                     setTrackTitle(audioService.getNowPlayingText());

                  updatePlayPauseButtons(true);
                  stopTitleBlink();

                  if(seekBar != null)
                     seekBar.setProgress(0);
                  setCurrentTime("0:00");
                  break;
               case Playing:
                  updatePlayerUi();
                  updatePlayPauseButtons(true);
                  stopTitleBlink();
                  break;
               // Paused swaps in the play button and starts the time label blinking.
               case Paused:
                  updatePlayPauseButtons(false);
                  if (titleBlinker != null)
                     titleBlinker.start();
                  break;
               // Stopped resets position and buttons and blanks the title, but leaves a "no track"
               // title as it is.
               case Stopped:
                  if (seekBar == null)
                     seekBar = findViewById(R.id.seekbar);
                  if (seekBar != null)
                     seekBar.setProgress(0);
                  setCurrentTime("0:00");
                  updatePlayPauseButtons(false);

                  stopTitleBlink();
                  if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                     setTrackTitle("");
                  break;
               default:
                  break;
            }

            // Rows are redrawn after any state change so the playing row's look follows the
            // player.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null)
               adapter.notifyDataSetChanged();
         } else if("com.mp3.lagu.pop.sunda.terbaru.populer.broadcast.POSITION_CHANGED".equals(action)) {
            if(seekBar != null) {
               int position = intent.getIntExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               setCurrentTime(TimeFormatter.format(position));
            }
         } else if("com.mp3.lagu.pop.sunda.terbaru.populer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            // An empty text becomes "no track". While the service is stopped and a real title is
            // showing, the new text is replaced by an empty title, matching the Stopped case
            // above.
            String newStatusText = intent.getStringExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.NOW_PLAYING_TEXT");
            if(newStatusText == null || newStatusText.length() == 0)
               newStatusText = getString(R.string.no_track);
            else if(audioService != null
                  && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                  && statusText != null && ! statusText.equals(getString(R.string.no_track)))
               newStatusText = "";
            setTrackTitle(newStatusText);
         } else if(! "com.mp3.lagu.pop.sunda.terbaru.populer.broadcast.TRACK_CHANGED".equals(action)
               && "com.mp3.lagu.pop.sunda.terbaru.populer.broadcast.ERROR".equals(action)) {
            // A service error message replaces the title text.
            String errorMessage = intent.getStringExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.ERROR_MESSAGE");

            if (errorMessage != null)
               setTrackTitle(errorMessage);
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

         if(! "com.mp3.lagu.pop.sunda.terbaru.populer.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.mp3.lagu.pop.sunda.terbaru.populer.SetRingtoneService.ERROR".equals(action);
         }
      }

   }

   /**
    * Handles the playlist manager's broadcasts: a loaded or expanded playlist replaces the current
    * one, a failed load triggers an expansion, and an expansion error hides the spinner.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if("com.mp3.lagu.pop.sunda.terbaru.populer.Audio430845.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before the field is replaced, so isSamePlaylist compares the service's list
            // with the previous local list; the service also counts as needing the list when it
            // has none.
            boolean needService = (audioService != null && (audioService.getPlaylist() == null
                  || audioService.getPlaylist().isSamePlaylist(playlist)));
            RepeatMode repeatMode = resolveRepeatMode();
            ShuffleMode shuffleMode = resolveShuffleMode();
            // The manager hands over the result through its static shared slot; when that slot is
            // empty, the broadcast changes nothing.
            Playlist newPlaylist = Audio430845_PlaylistManager.getSharedPlaylist();
            if(newPlaylist != null) {
               playlist = newPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               // The stored modes are applied first, so the service receives the list with the
               // user's shuffle and repeat settings.
               syncServicePlaylist(playlist);
               refreshAdapter();
               updateShuffleIcon(resolveShuffleMode());
               updateRepeatIcon(resolveRepeatMode());
               // The loaded list is written back to its JSON file, which includes the modes just
               // applied.
               savePlaylist();
               if(needService) {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }
               updatePlayerUi();
               if(audioService != null && isPlayingCurrentPlaylist()) {
                  if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                     if(titleBlinker != null)
                        titleBlinker.start();
                  }
               }
               // A new list means new items, so the cache records are reconciled again if the
               // cache service is bound.
               if(cacheBound)
                  startCacheSync();
            }
         } else if("com.mp3.lagu.pop.sunda.terbaru.populer.Audio430845.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No usable saved playlist, so it is rebuilt from the resource arrays.
            expandPlaylist();
         } else if("com.mp3.lagu.pop.sunda.terbaru.populer.Audio430845.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same steps as PLAYLIST_LOADED, except that the list is not saved here and the player
            // bar is not refreshed.
            boolean needService = (audioService != null && (audioService.getPlaylist() == null
                  || audioService.getPlaylist().isSamePlaylist(playlist)));
            RepeatMode repeatMode = resolveRepeatMode();
            ShuffleMode shuffleMode = resolveShuffleMode();
            Playlist newPlaylist = Audio430845_PlaylistManager.getSharedPlaylist();
            if(newPlaylist != null) {
               playlist = newPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);
               refreshAdapter();
               updateShuffleIcon(resolveShuffleMode());
               updateRepeatIcon(resolveRepeatMode());
               if(needService) {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }
               if(cacheBound)
                  startCacheSync();
            }
            // The spinner is hidden after an expansion even when the shared slot was empty.
            hideRefreshAction();
         } else if(! "com.mp3.lagu.pop.sunda.terbaru.populer.Audio430845.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
               && "com.mp3.lagu.pop.sunda.terbaru.populer.Audio430845.PlaylistManager.broadcast.ERROR".equals(action)) {
            // Enum.valueOf throws IllegalArgumentException for an unknown status name; a missing
            // extra is skipped by the null check.
            String stateName = intent.getStringExtra("com.mp3.lagu.pop.sunda.terbaru.populer.PlaylistManager.extra.STATUS");
            if(stateName != null) {
               PlaylistStatus status = PlaylistStatus.valueOf(stateName);
               switch (status) {
                  case ERROR_EXPANDING:
                     hideRefreshAction();
                     break;
                  default:
                     break;
               }
            }
         }
      }

   }

   // Hands the loaded playlist to the service, keeping the track the service is on.
   private void syncServicePlaylist(Playlist newPlaylist) {
      // Callers set the playlist field to newPlaylist before calling, so the isIdentical check
      // compares the service's list with the new one. When the service's list is another instance
      // of the same playlist, the new list takes over the service's current track; when it is a
      // different playlist, the service keeps its own list.
      if(audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = audioService.getPlaylist();
         if(servicePlaylist != null) {
            Playlist.checkState();
            // Identical lists need no index transfer; only the playback state is copied below.
            if(! servicePlaylist.isIdentical(playlist)) {
               if(! servicePlaylist.isSamePlaylist(newPlaylist))
                  return;
               // The service's current index is kept when the item there is still the one the
               // service plays; otherwise the playing item is searched in the new list, first as
               // an item and then by uri. Example: the service list has index -1 and the playing
               // item's uri is at position 5 of the new list, so the new list's current index
               // becomes 5.
               int index = servicePlaylist.getCurrentIndex();
               if(index == -1 || ! AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                  AudioItem currentItem = audioService.getCurrentItem();
                  if(currentItem != null) {
                     index = newPlaylist.indexOf(currentItem);
                     if(index == -1)
                        index = newPlaylist.indexOfUri(currentItem.uri);
                  } else
                     index = -1;
               }
               // A search that finds nothing returns -1, which fails isValidIndex and leaves the
               // new list's index unchanged.
               if(newPlaylist.isValidIndex(index))
                  newPlaylist.setCurrentIndex(index);
            }
            // Copying the playback state lets the list and adapter show the playing or paused row
            // correctly.
            newPlaylist.playerState = audioService.getPlaybackState();
         }
         audioService.setPlaylist(newPlaylist);
         audioService.startPosition = 0;
      }
   }

   /**
    * False without a bound cache service or with a null or empty name; otherwise true when the
    * service's path for that name exists on disk.
    */
   private boolean cacheFileExists(String fileName) {
      return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getFilePath(fileName)).exists();
   }

   /**
    * Asks the manager service to load the playlist JSON. maxAgeMillis goes to the manager as
    * MAX_AGE_MILLISECS, and the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
    */
   private void loadPlaylist(long maxAgeMillis) {
      Intent serviceIntent = new Intent("com.mp3.lagu.pop.sunda.terbaru.populer.Audio430845.PlaylistManager.action.LOAD",
            null, this, Audio430845_PlaylistManager.class);
      serviceIntent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.PlaylistManager.extra.FILENAME",
            "Audio430845_playlist.json");
      serviceIntent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis);
      startService(serviceIntent);
   }

   /**
    * Asks the manager to rebuild the playlist from the four resource arrays and save it to the
    * JSON file afterwards. The outcome arrives as PLAYLIST_EXPANDED or ERROR.
    */
   private void expandPlaylist() {
      Intent serviceIntent = new Intent("com.mp3.lagu.pop.sunda.terbaru.populer.Audio430845.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio430845_PlaylistManager.class);
      // The shared slot is seeded with a list built with this playlist's id, modes and activity
      // class, so the manager starts from those settings.
      Playlist.Builder builder = new Playlist.Builder(this);
      builder.id = "Audio430845/playlist_2";
      builder.source = Playlist.PlaylistSource.AUTOMATIC;
      builder.shuffleMode = resolveShuffleMode();
      builder.repeatMode = resolveRepeatMode();
      builder.activityClassName = getClass().getName();
      Audio430845_PlaylistManager.setSharedPlaylist(builder.build());

      serviceIntent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio430845_track_files);
      serviceIntent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio430845_track_titles);
      serviceIntent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio430845_track_descriptions);
      serviceIntent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio430845_track_types);
      serviceIntent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.PlaylistManager.extra.FILENAME",
            "Audio430845_playlist.json");
      serviceIntent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(serviceIntent);
      // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
      showRefreshAction();
   }

   /**
    * Asks the manager to write the current playlist to its JSON file; the list itself travels
    * through the manager's static shared slot, since the intent carries only the file name.
    */
   private void savePlaylist() {
      Intent serviceIntent = new Intent("com.mp3.lagu.pop.sunda.terbaru.populer.Audio430845.PlaylistManager.action.SAVE",
            null, this, Audio430845_PlaylistManager.class);
      serviceIntent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.PlaylistManager.extra.FILENAME",
            "Audio430845_playlist.json");
      Audio430845_PlaylistManager.setSharedPlaylist(playlist);
      startService(serviceIntent);
   }

   /**
    * Negative positions such as RecyclerView.NO_POSITION (-1) are ignored; otherwise the tapped
    * row starts playing.
    */
   @Override
   public final void onItemClick(int itemPosition) {
      if(itemPosition < 0)
         return;

      playTrack(itemPosition);
      getAnalyticsEvent();
      getActivityTitleForAnalytics();
   }

   /**
    * Builds the long-press menu for one row. Each entry's item id is the row position and its
    * group id is the action code that onContextItemSelected switches on; groups 1–3 reuse the
    * permission request codes for ringtone, notification and alarm.
    */
   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int itemPosition) {
      if(playlist == null || ! playlist.isValidIndex(itemPosition))
         return;
      AudioItem item = playlist.getItem(itemPosition);
      if(item != null) {
         menu.setHeaderTitle(item.title);
         // Group 6 opens the track info dialogs and is offered only when the row has an item.
         menu.add(6, itemPosition, 0, R.string.audio_context_menu_track_info);
      } else
         menu.setHeaderTitle(R.string.audio_context_menu_title);
      // The ringtone entry needs a telephony device; notification and alarm sounds do not.
      if(ringtoneEnabled && hasTelephony())
         menu.add(1, itemPosition, 0, R.string.audio_context_menu_ringtone);
      if(notificationEnabled)
         menu.add(2, itemPosition, 0, R.string.audio_context_menu_notification_sound);
      if(alarmEnabled)
         menu.add(3, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
      if(shareEnabled)
         menu.add(4, itemPosition, 0, R.string.audio_context_menu_share);
      // Playback entries; pause and stop only for the track the service holds.
      if(item != null) {
         boolean serviceTrack = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(itemPosition);
         // Groups 14 and 15 both play the item and differ only by whether it is a live stream.
         menu.add(item.type.isLiveStream() ? 14 : 15, itemPosition, 0, R.string.audio_context_menu_play);
         if(serviceTrack && audioService.isPlaying())
            menu.add(16, itemPosition, 0, R.string.audio_context_menu_pause);
         if(serviceTrack && ! audioService.isStopped())
            menu.add(17, itemPosition, 0, R.string.audio_context_menu_stop);
         if(! item.type.isLiveStream())
            menu.add(18, itemPosition, 0, R.string.audio_context_menu_reset_position);
      }
      // Download entries follow the cache record: download, cancel while queued or downloading,
      // delete once downloaded.
      if(item != null && item.isDownloadable() && ! item.type.isLiveStream()) {
         // Uses CacheItem.emptyItem() when the cache service is not bound, so the entries follow
         // that item's flags.
         CacheItem cacheItem = audioCacheService != null ? audioCacheService.getItem(item.uri) : CacheItem.emptyItem();
         if(! cacheItem.downloaded) {
            menu.add(11, itemPosition, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, itemPosition, 0, R.string.audio_context_menu_download);
         }
         if(cacheItem.state == CacheItem.CacheItemState.QUEUED || cacheItem.state == CacheItem.CacheItemState.DOWNLOADING)
            menu.add(13, itemPosition, 0, R.string.audio_context_menu_cancel_download);
         if(cacheItem.downloaded)
            menu.add(19, itemPosition, 0, R.string.audio_context_menu_delete_download);
      }
   }

   /**
    * Carries out a context menu choice. The row position is taken from the item id and the action
    * from the group id. Intents that need no bound service are collected in `intent` and started
    * at the end.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      int itemPosition = item.getItemId();
      // -1 is the item id of entries not built by onCreateItemContextMenu, so they go to the
      // superclass.
      if(itemPosition == -1)
         return super.onContextItemSelected(item);

      int groupId = item.getGroupId();
      // The item is stored as pending and the progress dialog shown; onPrepareDialog then starts
      // the metadata lookup for it.
      if(groupId == 6) {
         if(playlist != null) {
            AudioItem audioItem = playlist.getItem(itemPosition);
            if(audioItem != null) {
               pendingAudioItem = audioItem;
               showDialog(DIALOG_GETTING_TRACK_INFO);
            }
         }
         return true;
      }

      Intent intent = null;
      boolean trackEvent = false;

      switch(groupId) {
         case 1:
            // Setting a sound takes up to two permission stages: write-settings first when it is
            // missing, then storage permission in saveWithPermission.
            if(ringtoneEnabled) {
               if(canWriteSettings())
                  saveWithPermission(1, itemPosition);
               else
                  requestWriteSettingsPermission(1, itemPosition);
            }
            break;
         case 2:
            if(notificationEnabled) {
               if(canWriteSettings())
                  saveWithPermission(2, itemPosition);
               else
                  requestWriteSettingsPermission(2, itemPosition);
            }
            break;
         case 3:
            if(alarmEnabled) {
               if(canWriteSettings())
                  saveWithPermission(3, itemPosition);
               else
                  requestWriteSettingsPermission(3, itemPosition);
            }
            break;
         // Shares the chosen row's label as plain text, with toasts when the playlist or item is
         // missing.
         case 4:
            if(shareEnabled) {
               Intent shareIntent = null;
               if(playlist != null) {
                  AudioItem audioItem = playlist.getItem(itemPosition);
                  if(audioItem != null) {
                     String body = buildTrackLabel(audioItem);
                     if(body.length() == 0)
                        body = getString(R.string.listening_to, AppInfo.getDefaultTitle(this,
                              defaultTitleRes));
                     shareIntent = new Intent(Intent.ACTION_SEND);
                     shareIntent.setType("text/plain");
                     shareIntent.putExtra(Intent.EXTRA_TEXT, body);
                  } else {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }

               if(shareIntent != null)
                  startActivity(shareIntent);
            }
            break;
         // Download and play: the download is given a PendingIntent that later tells AudioService
         // to play this row of this playlist, with an extra PendingIntent the service can use to
         // reload the playlist file first.
         case 11: {
            if(playlist != null) {
               AudioItem audioItem = playlist.getItem(itemPosition);
               if(audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                  // Each PendingIntent gets its own code from RequestCodes.next(); with an equal
                  // code and an equal intent, the platform would return the same PendingIntent and
                  // replace its extras.
                  int chainedCode = RequestCodes.next();
                  Playlist chainedPlaylist = playlist;
                  String chainedTitle = audioItem.title;
                  Intent chainedIntent = new Intent("com.mp3.lagu.pop.sunda.terbaru.populer.audio.action.PLAY",
                        null, this, AudioService.class);
                  chainedIntent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.TRACK_INDEX", itemPosition);
                  chainedIntent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.PLAYER_TYPE", 0);
                  if(chainedPlaylist != null)
                     chainedIntent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.PLAYLIST_ID",
                           chainedPlaylist.id);
                  chainedIntent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio430845_PlaylistManager.getActionPrefix());
                  if(chainedTitle != null && ! chainedTitle.isEmpty())
                     chainedIntent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.TITLE", chainedTitle);
                  Intent loadIntent = Audio430845_PlaylistManager.createLoadIntent(this, "Audio430845_playlist.json");
                  chainedIntent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                  // Flags 0 create or reuse the PendingIntent without changing an existing one.
                  PendingIntent chainedPendingIntent = PendingIntent.getService(this, chainedCode, chainedIntent, 0);
                  if(chainedPendingIntent != null) {
                     // A bound cache service queues the download directly; otherwise a DOWNLOAD
                     // intent with the auto-play extras is built and started at the end of this
                     // method.
                     if (audioCacheService != null) {
                        audioCacheService.queueDownload(audioItem.uri, false, true, chainedPendingIntent);
                     } else {
                        intent = new Intent("com.mp3.lagu.pop.sunda.terbaru.populer.AudioCache.action.DOWNLOAD",
                              null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.AUTOPLAY", true);
                        intent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.AUTOPLAY_INTENT",
                              chainedPendingIntent);
                     }
                     trackEvent = true;
                  } else {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  }
               }
            }
            break;
         }
         // Download only: the same two paths as above but without the play intent, and AUTOPLAY
         // false on the fallback intent.
         case 12: {
            if(playlist != null) {
               AudioItem audioItem = playlist.getItem(itemPosition);
               if(audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                  if (audioCacheService == null) {
                     intent = new Intent("com.mp3.lagu.pop.sunda.terbaru.populer.AudioCache.action.DOWNLOAD",
                           null, getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.FROM_URI", audioItem.uri);
                     intent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.AUTOPLAY", false);
                  } else
                     audioCacheService.downloadFile(audioItem.uri);
               }
            }
            break;
         }
         // Cancelling needs the bound cache service; without it the choice does nothing.
         case 13: {
            if(playlist != null && audioCacheService != null) {
               AudioItem audioItem = playlist.getItem(itemPosition);
               if(audioItem != null)
                  audioCacheService.cancelDownload(audioItem.uri);
            }
            break;
         }
         case 14:
         case 15:
            playTrack(itemPosition);
            trackEvent = true;
            break;
         // Pause and stop are sent only when the row is the service's current track on this
         // playlist, as onCreateItemContextMenu offers them.
         case 16:
            if(audioService != null && playlist != null
                  && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition)) {
               audioService.startPosition = 0;
               audioService.setResumePlayback(false);
               intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            }
            break;
         case 17:
            if(audioService != null && playlist != null
                  && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition)) {
               audioService.startPosition = 0;
               audioService.setResumePlayback(false);
               intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            }
            break;
         // Reset position seeks to 0 when the row is the playing track; in both branches the
         // stored progress in the cache is set to 0 and the rows are redrawn so progress marks
         // update.
         case 18:
            if(audioService != null && playlist != null) {
               boolean changed = false;
               if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition)) {
                  audioService.startPosition = 0;
                  audioService.setResumePlayback(false);
                  audioService.seekTo(0);
                  if(audioCacheService != null)
                     audioCacheService.setItemProgress(playlist.getItemUri(itemPosition), 0);
                  changed = true;
               } else if(audioCacheService != null) {
                  audioCacheService.setItemProgress(playlist.getItemUri(itemPosition), 0);
                  changed = true;
               }
               if(changed) {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if(adapter != null)
                     adapter.notifyDataSetChanged();
               }
            }
            break;
         // Deletes the downloaded file through the bound service, or through a DELETE intent when
         // the service is not bound.
         case 19: {
            if(playlist != null) {
               AudioItem audioItem = playlist.getItem(itemPosition);
               if (audioItem != null) {
                  if (audioCacheService == null) {
                     intent = new Intent("com.mp3.lagu.pop.sunda.terbaru.populer.AudioCache.action.DELETE",
                           null, getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.FROM_URI", audioItem.uri);
                  } else
                     audioCacheService.deleteCachedFile(audioItem.uri);
               }
            }
            break;
         }
         default:
            return super.onContextItemSelected(item);
      }

      // One startService covers the fallback download, pause, stop and delete intents built above.
      if(intent != null)
         startService(intent);
      if(trackEvent) {
         getAnalyticsEvent();
         getActivityTitleForAnalytics();
      }
      return true;
   }

    /**
     * Hands one row to SetRingtoneService as the given RingtoneManager type. It refuses when
     * external storage is not mounted, the item cannot be found, or the item is a live stream, and
     * it refuses the ringtone type on devices without telephony; the service reports back with
     * RINGTONE_SET or ERROR broadcasts.
     */
    private void setRingtone(int itemPosition, int ringtoneType) {
       if(isExternalStorageMounted()) {
          if(playlist != null) {
             AudioItem audioItem = playlist.isValidIndex(itemPosition) ? playlist.getItem(itemPosition) : null;
             if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                   String typeName = getRingtoneTypeName(ringtoneType);
                   String toastText = getString(R.string.unable_to_set_live_stream, typeName);
                   Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
                } else {
                   // Notification and alarm sounds are allowed without telephony; only
                   // TYPE_RINGTONE is refused there.
                   boolean needWifi = ! hasTelephony();
                   if (! needWifi || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                      Intent intent = new Intent(this, SetRingtoneService.class);
                      intent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.SetRingtoneService.AUDIO_ITEM", audioItem);
                      intent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                      intent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                      startService(intent);
                   } else {
                      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                   }
                }
             } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
             }
          } else {
             Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
       } else {
          String typeName = getRingtoneTypeName(ringtoneType);
          String toastText = getString(R.string.unable_to_set_no_external_storage, typeName);
          Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
       }
    }

   /**
    * Returns the localized name of a RingtoneManager type used in error toasts.
    */
   private String getRingtoneTypeName(int type) {
      String name;

      switch(type) {
         case RingtoneManager.TYPE_RINGTONE:
            name = getString(R.string.ringtone);
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            name = getString(R.string.notification_sound);
            break;
         case RingtoneManager.TYPE_ALARM:
            name = getString(R.string.alarm_sound);
            break;
         default:
            // Any type other than ringtone, notification or alarm throws; the callers here pass
            // only those three.
            throw new IllegalArgumentException("Invalid type: " + type);
      }

      return name;
   }

   /**
    * True only in the MEDIA_MOUNTED state; read-only or absent storage counts as not mounted.
    */
   private static boolean isExternalStorageMounted() {
      return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
   }

   /**
    * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE means none.
    */
   private boolean hasTelephony() {
      TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * Before Android 6.0 (API 23), WRITE_SETTINGS is granted at install, so no runtime check is
    * needed and the result is true.
    */
   private boolean canWriteSettings() {
      boolean writeAllowed;
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
         writeAllowed = Settings.System.canWrite(this);
      else
         writeAllowed = true;

      return writeAllowed;
   }

   /**
    * Scrolls to the row saved under "listIndex" in the activity's own preferences, or to row 0
    * when none was saved.
    */
   private void restoreListPosition() {
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if(prefs != null) {
         int savedListIndex = prefs.getInt("listIndex", 0);
         if(layoutManager != null)
            layoutManager.scrollToPosition(savedListIndex);
      }
   }

   /**
    * The scroll position is saved each time the activity leaves the foreground.
    */
   @Override
   public void onPause() {
      super.onPause();

      saveListPosition();

      retainedInstance = false;
   }

   /**
    * Saves the first fully visible row, using 0 when none is (RecyclerView.NO_POSITION), together
    * with the playlist's player state and current track. commit() writes synchronously before the
    * activity can stop.
    */
   private void saveListPosition() {
      int listIndex;

      if(layoutManager != null) {
         listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (listIndex == RecyclerView.NO_POSITION)
            listIndex = 0;
         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
               editor.putInt("listIndex", listIndex);
               if(playlist != null) {
                  editor.putString("playerState", playlist.playerState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }

   /**
    * Records that the activity is being recreated for a configuration change and keeps the
    * superclass's retained object.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      retainedInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * On coming back from the stopped state, an expandable playlist is refreshed by the manager's
    * saved status: EXPANDED triggers a new expansion, SAVED reloads the file with the one-day max
    * age, and other statuses change nothing.
    */
   @Override
   protected void onRestart() {
      super.onRestart();

      if(playlistExpandable) {
         AdHelper.reset();
         PlaylistStatus status = Audio430845_PlaylistManager.getSavedStatus(this);
         if(status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
            return;
         }
         if(status == PlaylistStatus.SAVED)
            loadPlaylist(24 * 60 * 60 * 1000L);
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

   /**
    * Writes the dialog, title and menu state under the keys that onCreate reads back.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);

      // The pending item is written only while a lookup is in progress, so onCreate's null check
      // tells whether the progress dialog has to come back.
      if(pendingAudioItem != null)
         outState.putParcelable("GettingTrackInfo", pendingAudioItem);

      outState.putString("LastBad7Html", lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

      // The scroll offset is read from the live dialog view, so it is saved only while the info
      // dialog is up; otherwise the key is missing and onCreate falls back to 0.
      if(showingTrackInfo && trackInfoView != null) {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if(scrollView != null) {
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

      outState.putBoolean("StartProgressWhenActionReady", progressRunning);
      outState.putBoolean("NeedRefreshAction", needRefreshAction);

      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

      outState.putString("StatusText", statusText);
   }

   /**
    * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
    * cache sync, unbinds both services and unregisters all receivers.
    */
   @Override
   public void onStop() {
      super.onStop();

      // Skipped while the manager is busy, so its own save or expansion result is not overwritten.
      if(playlistExpandable && ! Audio430845_PlaylistManager.isSavingOrExpanding(this))
         savePlaylist();

      if(cacheTask != null) {
         cacheTask.cancel(true);
         cacheTask = null;
      }

      // Unbinding depends on bindRequested rather than serviceBound, so a binding whose callback
      // has not yet arrived is released too.
      if(bindRequested) {
         unbindService(serviceConnection);
         serviceBound = false;
         bindRequested = false;
      }
      if(cacheBound) {
         unbindService(cacheServiceConnection);
         cacheBound = false;
      }

      // Each receiver field is nulled after unregistering, which makes onStart register a fresh
      // one.
      if(audioServiceReceiver != null) {
         localBroadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

      if(setRingtoneReceiver != null) {
         localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
      }

      if(playlistManagerReceiver != null) {
         localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }

      // Dropping the cached views makes later lookups find them again, and a null seekBar stops
      // progressRunnable on its next run.
      trackTitleView = null;
      seekBar = null;

      // A spinner still wanted on the next start is restored through the saved progressRunning
      // value instead.
      hideRefreshAction();
   }

   /**
    * Cancels any metadata lookup and drops the pending item and the service reference; the time
    * label is also made visible again.
    */
   @Override
   public void onDestroy() {
      if(trackInfoTask != null) {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      pendingAudioItem = null;
      audioService = null;
      stopTitleBlink();
      super.onDestroy();
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Runs each time showDialog shows a dialog. For the result dialog it fills the texts; for the
    * progress dialog it starts the metadata lookup for pendingAudioItem.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);

      switch(id) {
         // Every section (artist, album, year, stream info, description) is shown only when its
         // text is non-empty; otherwise its heading, divider and text are all hidden. The title
         // falls back to track_has_no_title.
         case DIALOG_TRACK_INFO:
            if(showingTrackInfo && trackInfoView != null) {
               TextView titleTextView;
               View artistHeaderView;
               View artistLineView;
               TextView artistTextView;
               View albumHeaderView;
               View albumLineView;
               TextView albumTextView;
               View yearHeaderView;
               View yearLineView;
               TextView yearTextView;
               View shoutcastHeaderView;
               View shoutcastLineView;
               TextView shoutcastTextView;
               View descriptionHeaderView;
               View descriptionLineView;
               TextView descriptionTextView;

               titleTextView = trackInfoView.findViewById(R.id.title_text);
               if(titleTextView != null)
                  titleTextView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                        ? trackInfoTitle : getString(R.string.track_has_no_title));

               artistHeaderView = trackInfoView.findViewById(R.id.artist_heading);
               artistLineView = trackInfoView.findViewById(R.id.artist_line);
               artistTextView = trackInfoView.findViewById(R.id.artist_text);
               if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                  if(artistHeaderView != null)
                     artistHeaderView.setVisibility(View.VISIBLE);
                  if(artistLineView != null)
                     artistLineView.setVisibility(View.VISIBLE);
                  if (artistTextView != null) {
                     artistTextView.setText(trackInfoArtist);
                     artistTextView.setVisibility(View.VISIBLE);
                  }
               } else {
                  if(artistHeaderView != null)
                     artistHeaderView.setVisibility(View.GONE);
                  if (artistLineView != null)
                     artistLineView.setVisibility(View.GONE);
                  if (artistTextView != null)
                     artistTextView.setVisibility(View.GONE);
               }
               albumHeaderView = trackInfoView.findViewById(R.id.album_heading);
               albumLineView = trackInfoView.findViewById(R.id.album_line);
               albumTextView = trackInfoView.findViewById(R.id.album_text);
               if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                  if(albumHeaderView != null)
                     albumHeaderView.setVisibility(View.VISIBLE);
                  if(albumLineView != null)
                     albumLineView.setVisibility(View.VISIBLE);
                  if (albumTextView != null) {
                     albumTextView.setText(trackInfoAlbum);
                     albumTextView.setVisibility(View.VISIBLE);
                  }
               } else {
                  if(albumHeaderView != null)
                     albumHeaderView.setVisibility(View.GONE);
                  if (albumLineView != null)
                     albumLineView.setVisibility(View.GONE);
                  if (albumTextView != null)
                     albumTextView.setVisibility(View.GONE);
               }
               yearHeaderView = trackInfoView.findViewById(R.id.year_heading);
               yearLineView = trackInfoView.findViewById(R.id.year_line);
               yearTextView = trackInfoView.findViewById(R.id.year_text);
               if(trackInfoYear != null && trackInfoYear.length() > 0) {
                  if(yearHeaderView != null)
                     yearHeaderView.setVisibility(View.VISIBLE);
                  if(yearLineView != null)
                     yearLineView.setVisibility(View.VISIBLE);
                  if (yearTextView != null) {
                     yearTextView.setText(trackInfoYear);
                     yearTextView.setVisibility(View.VISIBLE);
                  }
               } else {
                  if(yearHeaderView != null)
                     yearHeaderView.setVisibility(View.GONE);
                  if (yearLineView != null)
                     yearLineView.setVisibility(View.GONE);
                  if (yearTextView != null)
                     yearTextView.setVisibility(View.GONE);
               }

               shoutcastHeaderView = trackInfoView.findViewById(R.id.shoutcast_heading);
               shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
               shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
               if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                  if(shoutcastHeaderView != null)
                     shoutcastHeaderView.setVisibility(View.VISIBLE);
                  if(shoutcastLineView != null)
                     shoutcastLineView.setVisibility(View.VISIBLE);
                  if (shoutcastTextView != null) {
                     shoutcastTextView.setText(trackInfoShoutcast);
                     shoutcastTextView.setVisibility(View.VISIBLE);
                  }
               } else {
                  if(shoutcastHeaderView != null)
                     shoutcastHeaderView.setVisibility(View.GONE);
                  if (shoutcastLineView != null)
                     shoutcastLineView.setVisibility(View.GONE);
                  if (shoutcastTextView != null)
                     shoutcastTextView.setVisibility(View.GONE);
               }

               descriptionHeaderView = trackInfoView.findViewById(R.id.description_heading);
               descriptionLineView = trackInfoView.findViewById(R.id.description_line);
               descriptionTextView = trackInfoView.findViewById(R.id.description_text);
               if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                  if(descriptionHeaderView != null)
                     descriptionHeaderView.setVisibility(View.VISIBLE);
                  if(descriptionLineView != null)
                     descriptionLineView.setVisibility(View.VISIBLE);
                  if (descriptionTextView != null) {
                     descriptionTextView.setText(trackInfoDescription);
                     descriptionTextView.setVisibility(View.VISIBLE);

                     // The scroll offset is restored in a posted runnable so that it runs after
                     // the dialog has been laid out; it is restored only when a description is
                     // shown.
                     final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                     if(scrollView != null) {
                        scrollView.post(new Runnable() {

                           @Override
                           public void run() {
                              scrollView.scrollTo(0, trackInfoScrollY);
                           }

                        });
                     }
                  }
               } else {
                  if(descriptionHeaderView != null)
                     descriptionHeaderView.setVisibility(View.GONE);
                  if (descriptionLineView != null)
                     descriptionLineView.setVisibility(View.GONE);
                  if (descriptionTextView != null)
                     descriptionTextView.setVisibility(View.GONE);
               }
            }

            break;
         // Chooses the metadata lookup by item kind: a stream info task for live streams, an asset
         // task for packaged assets, and a file task otherwise. Every callback ends in
         // showTrackInfo; a plain TrackInfo result is passed on as StreamMetadata.empty(), so only
         // stream metadata fills the stream section.
         case DIALOG_GETTING_TRACK_INFO: {
            final AudioItem audioItem = pendingAudioItem;
            if(audioItem != null) {
               if(audioItem.type.isLiveStream()) {
                  // A stream whose uri equals lastBadHtml is not looked up again; the result
                  // dialog opens at once without metadata.
                  if(differsFromLastBad(audioItem.uri)) {
                     pendingAudioItem = audioItem;

                     MetadataTask.MetadataTaskListener callback = new MetadataTask.MetadataTaskListener() {

                        @Override
                        public void onGetStreamMetadataFinished(StreamMetadata metadata, String url) {
                           showTrackInfo(audioItem, metadata);
                        }

                        @Override
                        public void onGetMetadataFinished(TrackInfo info, String url) {
                           showTrackInfo(audioItem, StreamMetadata.empty());
                        }
                     };

                     StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                     trackInfoTask = streamInfoTask;
                     streamInfoTask.execute(audioItem.uri);
                  } else
                     showTrackInfo(audioItem, StreamMetadata.empty());
               } else {
                  pendingAudioItem = audioItem;

                  MetadataTask.MetadataTaskListener callback = new MetadataTask.MetadataTaskListener() {

                     @Override
                     public void onGetStreamMetadataFinished(StreamMetadata metadata, String url) {
                        showTrackInfo(audioItem, metadata);
                     }

                     @Override
                     public void onGetMetadataFinished(TrackInfo info, String url) {
                        showTrackInfo(audioItem, StreamMetadata.empty());
                     }
                  };

                  // Asset paths are prefixed with the playlist folder when it is set; for example
                  // folder "music" and uri "a.mp3" open "music/a.mp3".
                  if(audioItem.isAsset()) {
                     AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                     trackInfoTask = assetInfoTask;
                     try {
                        String uri = audioItem.uri;
                        String folder = playlist.folder;
                        if(folder != null && ! "".equals(folder))
                           uri = folder + "/" + uri;
                        AssetFileDescriptor afd = getAssets().openFd(uri);
                        assetInfoTask.execute(afd);
                     } catch(IOException e) {
                        // If the asset cannot be opened, the lookup is abandoned, and the progress
                        // dialog is removed and the result dialog shown without metadata in a
                        // posted runnable, after this prepare call has returned.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingAudioItem = null;
                        if(mainHandler != null) {
                           mainHandler.post(new Runnable() {
                              @Override
                              public void run() {
                                 removeDialog(DIALOG_GETTING_TRACK_INFO);
                                 showTrackInfo(audioItem, StreamMetadata.empty());
                              }
                           });
                        }
                     }
                  } else {
                     FileInfoTask fileInfoTask = new FileInfoTask(callback);
                     trackInfoTask = fileInfoTask;
                     fileInfoTask.execute(audioItem.uri);
                  }
               }
            } else {
               // Without a pending item there is nothing to look up, so the progress dialog is
               // removed in a posted runnable once it has been shown.
               if(mainHandler != null) {
                  mainHandler.post(new Runnable() {
                     @Override
                     public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                     }
                  });
               }
            }
            break;
         }
      }
   }

   /**
    * Builds the two track info dialogs the first time each id is shown; removeDialog discards a
    * built dialog so the next showDialog creates it again.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;

      switch(id) {
         case DIALOG_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);
            // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
            // onSaveInstanceState reads its scroll offset.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            dialog = builder.setTitle(R.string.track_info_dialog_title)
                  .setView(trackInfoView)
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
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
         case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog stops the lookup and discards the dialog, but only
            // when a task is still running; if the task has already finished, showTrackInfo has
            // done this work.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

               @Override
               public void onCancel(DialogInterface dialog) {
                  if(trackInfoTask != null) {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     pendingAudioItem = null;
                     removeDialog(DIALOG_GETTING_TRACK_INFO);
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

   /**
    * Called from the lookup callbacks, which may run off the UI thread; the task state is cleared
    * at once, and everything that touches dialogs is posted to mainHandler.
    */
   void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
      trackInfoTask = null;
      pendingAudioItem = null;

      if(mainHandler != null) {
         mainHandler.post(new Runnable() {
            @Override
            public void run() {
               String shoutcastInfo;
               String shoutcast = "";

               // The progress dialog is removed before the result dialog is shown.
               removeDialog(DIALOG_GETTING_TRACK_INFO);

               // StreamMetadata.empty() means no metadata. The title is then shown alone and the
               // stream section is hidden.
               if(metadata != null && metadata != StreamMetadata.empty()) {
                  String lineSeparator = System.getProperty("line.separator");
                  // A non-empty song title is added below the item title after two line
                  // separators.
                  if(metadata.getSongTitle().length() > 0)
                     trackInfoTitle = audioItem.title
                           + lineSeparator + lineSeparator + metadata.getSongTitle();
                  else
                     trackInfoTitle = audioItem.title;

                  // The stream section lists online or offline (a non-zero status counts as
                  // online), then current and unique listeners, peak listeners, maximum listeners
                  // and bitrate, one per line.
                  shoutcastInfo = getString(metadata.status != 0 ?
                        R.string.metadata_status_online : R.string.metadata_status_offline);
                  shoutcast += shoutcastInfo;
                  shoutcastInfo = getString(R.string.metadata_current_listeners,
                        metadata.currentListeners, metadata.uniqueListeners);
                  shoutcast += lineSeparator + shoutcastInfo;
                  shoutcastInfo = getString(R.string.metadata_peak_listeners,
                        metadata.peakListeners);
                  shoutcast += lineSeparator + shoutcastInfo;
                  shoutcastInfo = getString(R.string.metadata_max_listeners,
                        metadata.maxListeners);
                  shoutcast += lineSeparator + shoutcastInfo;
                  shoutcastInfo = getString(R.string.metadata_bitrate,
                        metadata.bitrate);
                  shoutcast += lineSeparator + shoutcastInfo;
               } else {
                  trackInfoTitle = audioItem.title;
                  shoutcast = "";
               }

               // Artist, album and year are set empty, so onPrepareDialog hides those sections;
               // the description comes from the playlist item.
               trackInfoShoutcast = shoutcast;
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = audioItem.description;

               // A new result starts at the top, while a restored dialog uses the saved offset.
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(DIALOG_TRACK_INFO);

               differsFromLastBad(audioItem.uri);
            }
         });
      }
   }

   /**
    * True when the given string is non-null and not equal to lastBadHtml; a null string gives
    * false. Example: with lastBadHtml null, any non-null uri gives true.
    */
   private boolean differsFromLastBad(String badHtml) {
      return badHtml != null && ! badHtml.equals(lastBadHtml);
   }

   /**
    * Makes a row the current track and asks the service to play it. The list's index moves even
    * when the service is not bound or the adapter has no item there; playback starts only when
    * both exist.
    */
   private void playTrack(int itemPosition) {
      if(playlist != null)
         playlist.setCurrentIndex(itemPosition);

      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      AudioItem audioItem = (adapter != null) ? adapter.getItem(itemPosition) : null;
      if (audioItem == null || audioService == null)
         return;

      // The service gets this playlist with a fresh start position and no resume, so the chosen
      // track plays from the beginning.
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setResumePlayback(false);

      Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      serviceIntent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.TRACK_INDEX", itemPosition);
      startService(serviceIntent);

      // Forces the next setTrackTitle to look the title view up again.
      trackTitleView = null;

      // When the service is not bound yet, the play intent itself is used to bind;
      // onServiceConnected then refreshes the bar, and otherwise it is refreshed here.
      if(! serviceBound) {
         bindRequested = true;
         bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
      } else
         updatePlayerUi();
   }

   /**
    * Shows a short toast for a non-empty message. The one Toast instance is reused with new text,
    * so quick successive mode changes replace the message instead of queueing several.
    */
   private void showToast(String message) {
      if(message == null || message.length() == 0)
         return;

      if(toast == null)
         toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if(toast != null) {
         toast.setText(message);
         toast.show();
      }
   }

   // Brings the cache states of the playlist's items in line with the files on disk and the player.
   final class CacheSyncTask extends AsyncTask {

      /**
       * Set by startCacheSync before execute; the background code reads the playlist and both
       * services through it.
       */
      Audio430845 activity;

      /**
       * Runs off the UI thread and returns true when any cache record changed. With the service
       * bound it also updates play states and resumes queued downloads; without it, only the
       * downloaded flags are reconciled. The loops stop early when the task is cancelled.
       */
      @Override
      protected final Object doInBackground(Object[] params) {
         Playlist currentPlaylist = activity.playlist;
         boolean itemsSynced = false;

         if(currentPlaylist != null && activity.audioCacheService != null) {
            boolean cachingEnabled = DownloadPreferences.isCachingEnabled();
            boolean autoResume = DownloadPreferences.isDownloadQueueEnabled();

            // serviceAudioItem is the service's current item only when the service is on this
            // playlist; otherwise AudioItem.empty() is compared instead.
            if(activity.audioService != null) {
               boolean playlistMatchesService = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
               AudioItem serviceAudioItem = playlistMatchesService
                     ? activity.audioService.getCurrentItem() : AudioItem.empty();
               int count = activity.playlist.size();
               itemsSynced = false;
               for(int i = 0; i < count && ! isCancelled(); i++) {
                  AudioItem audioItem = activity.playlist.getItem(i);
                  if(audioItem != null) {
                     String uri = audioItem.uri;
                     boolean audioItemMatchesService = audioItem.isSameAs(serviceAudioItem);
                     // Only items with a cache record are reconciled; the play-state update
                     // further down applies to the service's current item either way.
                     if(activity.audioCacheService.hasCachedFile(uri)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                        // A record flagged as downloaded loses the flag when caching is off or its
                        // file is gone.
                        if (cacheItem.downloaded) {
                           if (! (cachingEnabled && activity.cacheFileExists(cacheItem.fileName))) {
                              activity.audioCacheService.setItemFlag(uri, false);
                              itemsSynced = true;
                           }
                        } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                           // A record in state DOWNLOADED but without the flag gets the flag when
                           // caching is on and the file exists, and is reset to NONE otherwise.
                           if (cachingEnabled && activity.cacheFileExists(cacheItem.fileName))
                              activity.audioCacheService.setItemFlag(uri, true);
                           else
                              activity.audioCacheService.setItemState(uri, CacheItem.CacheItemState.NONE);
                           itemsSynced = true;
                        }
                        // The state below is read from the record fetched at the top of this
                        // iteration.
                        CacheItem.CacheItemState cacheItemState = cacheItem.state;
                        // With the download queue enabled, queued downloads of non-live items are
                        // started again. PLAYING or STREAMING records that are not the service's
                        // current item on this playlist are set to STOPPED.
                        if(autoResume && cacheItemState == CacheItem.CacheItemState.QUEUED) {
                           if(audioItem.isDownloadable() && ! audioItem.type.isLiveStream())
                              activity.audioCacheService.downloadFile(audioItem.uri);
                        } else if((cacheItemState == CacheItem.CacheItemState.PLAYING
                                 || cacheItemState == CacheItem.CacheItemState.STREAMING)
                              && (! playlistMatchesService || ! audioItemMatchesService)) {
                           activity.audioCacheService.setItemState(uri, CacheItem.CacheItemState.STOPPED);
                           itemsSynced = true;
                        }
                     }
                     // The service's current item gets STREAMING or PLAYING while it plays and
                     // PAUSED while paused; when stopped it is left as it is.
                     if(playlistMatchesService && audioItemMatchesService) {
                        CacheItem.CacheItemState state;
                        if(activity.audioService.isPlaying()) {
                           if(activity.audioService.isStreaming())
                              state = CacheItem.CacheItemState.STREAMING;
                           else
                              state = CacheItem.CacheItemState.PLAYING;
                        } else {
                           if(! activity.audioService.isPaused())
                              continue;
                           state = CacheItem.CacheItemState.PAUSED;
                        }
                        activity.audioCacheService.setItemState(uri, state);
                        itemsSynced = true;
                     }
                  }
               }
            } else {
               // Without a bound service, only the downloaded flags are reconciled, using the same
               // rules as above.
               int count = activity.playlist.size();
               itemsSynced = false;
               for(int i = 0; i < count && ! isCancelled(); i++) {
                  AudioItem audioItem = activity.playlist.getItem(i);
                  if(audioItem != null) {
                     String uri = audioItem.uri;
                     if (activity.audioCacheService.hasCachedFile(uri)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                        if (cacheItem.downloaded) {
                           if (cachingEnabled && activity.cacheFileExists(cacheItem.fileName))
                              continue;
                           activity.audioCacheService.setItemFlag(uri, false);
                        } else {
                           if (cacheItem.state != CacheItem.CacheItemState.DOWNLOADED)
                              continue;
                           if (cachingEnabled && activity.cacheFileExists(cacheItem.fileName))
                              activity.audioCacheService.setItemFlag(uri, true);
                           else
                              activity.audioCacheService.setItemState(uri, CacheItem.CacheItemState.NONE);
                        }
                        itemsSynced = true;
                     }
                  }
               }
            }
         } else if(activity.playlist != null) {
            AudioCacheService cacheService = activity.audioCacheService;
         }

         // Boxed to Boolean for onPostExecute; false when nothing changed or no sync could run.
         return itemsSynced;
      }

      @Override
      protected final void onCancelled() {
      }

      /**
       * Runs on the UI thread and redraws the list only when the task was not cancelled and at
       * least one record changed.
       */
      @Override
      protected final void onPostExecute(Object result) {
         Boolean itemsSynced = (Boolean)result;
         if(! isCancelled() && itemsSynced && activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if(adapter != null)
               adapter.notifyDataSetChanged();
         }
      }

   }

}
