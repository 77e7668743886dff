/*
 * Plays tracks one at a time through a single MediaPlayer that is rebuilt for every track. Start
 * commands drive it. A PLAY naming a playlist it does not hold sends the supplied load
 * PendingIntent and waits: the playlist comes back through the static onPlaylistLoaded, which
 * finds the service through instance on the main thread. The playback state lives in state, is
 * mirrored into playlist.playerState and is broadcast on every change. The cache map that
 * AudioCacheService registers for the cache file supplies downloaded files and keeps resume
 * positions. The service is in the foreground while preparing or playing, keeps its notification
 * when paused, and drops it on stop or failure.
 */
package com.mp3.lagu.pop.sunda.terbaru.populer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the playlist a screen hands over, one track at a time, and moves on at the end of a
 * track by the playlist's repeat and shuffle modes. Screens bind to it and start it with the
 * PLAY, PAUSE, STOP, NEXT and PREVIOUS actions; it tells them what happens through local
 * broadcasts. An asset plays from the app, a downloaded track from the cache, anything else
 * streams from its uri.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener
{
    private static final String PREFIX = "com.mp3.lagu.pop.sunda.terbaru.populer.";
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    private static final String CHANNEL_ID = "audio_playback";

    public enum PlaybackState
    {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    /** The running service, for the playlist managers' hooks; null when there is none. */
    private static AudioService instance;
    /**
     * Posts the static hooks onto the main thread, where every service field is read and written.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Where the next track that is prepared starts, in milliseconds; used once. */
    public int startPosition;
    /** When set, a track starts where it was last paused or stopped instead. */
    private boolean resumePlayback = true;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean streaming;
    private String nowPlayingText = "";
    private LocalBroadcastManager broadcastManager;

    /** A download-then-play request that waits for its playlist to be loaded. */
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private PendingIntent pendingLoadIntent;

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        instance = this;
    }

    @Override
    public void onDestroy()
    {
        // Only clears the reference if it still points here, so a newer instance created meanwhile
        // keeps it.
        if (instance == this)
            instance = null;
        // saveProgress reads the player's position, so it must run before releasePlayer nulls the
        // player.
        saveProgress();
        releasePlayer();
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * Binding with any action, START included, gives the service itself.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new AudioBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action))
        {
            String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
            // -1 when absent; play treats an invalid index as the current track, or the first.
            int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
            // Only a different playlist id goes through the load path; the same id, or none, plays
            // from the playlist already held.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
                requestPlaylist(playlistId, index,
                    (PendingIntent) intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT"));
            else
                play(index);
        }
        else if (getPauseAction().equals(action))
            pause();
        else if (getStopAction().equals(action))
            stop();
        else if (getNextAction().equals(action))
        {
            // NEXT and PREVIOUS always rebuild the player, even when the playlist lands on the
            // same index; a false result changes nothing.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL))
                playTrack(playlist.getCurrentIndex());
        }
        else if (getPreviousAction().equals(action))
        {
            if (playlist != null && playlist.previous())
                playTrack(playlist.getCurrentIndex());
        }
        // Not restarted by the system after its process is killed.
        return START_NOT_STICKY;
    }

    public String getPlayAction()
    {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction()
    {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction()
    {
        return PREFIX + "audio.action.STOP";
    }

    public String getNextAction()
    {
        return PREFIX + "audio.action.NEXT";
    }

    public String getPreviousAction()
    {
        return PREFIX + "audio.action.PREVIOUS";
    }

    /**
     * Called by a playlist manager, on its worker thread, with each playlist it loads; serves a
     * download-then-play request waiting for that playlist.
     */
    public static void onPlaylistLoaded(final Playlist loaded)
    {
        // Loads for any other playlist id are ignored, and nothing happens if no service is
        // running.
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                AudioService service = instance;
                if (service != null && loaded != null && loaded.id != null
                        && loaded.id.equals(service.pendingPlaylistId))
                {
                    service.pendingPlaylistId = null;
                    // The waiting index applies to the loaded playlist and goes through play, so
                    // an invalid index falls back to the current track or the first.
                    service.setPlaylist(loaded);
                    service.play(service.pendingTrackIndex);
                }
            }
        });
    }

    /**
     * Called by a playlist manager with the playlist it has just expanded and saved again. A
     * download-then-play request waiting for that playlist loads it once more.
     */
    public static void onPlaylistExpanded(final Playlist base)
    {
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                AudioService service = instance;
                if (service != null && base != null && base.id != null
                        && base.id.equals(service.pendingPlaylistId))
                    service.sendLoadIntent();
            }
        });
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    /**
     * Replaces the playlist without touching the player, so the track that plays goes on. A null
     * playlist is ignored.
     */
    public void setPlaylist(Playlist newPlaylist)
    {
        if (newPlaylist != null)
        {
            playlist = newPlaylist;
            // The new playlist starts with the service's current state.
            playlist.playerState = state;
        }
    }

    public void setResumePlayback(boolean resume)
    {
        resumePlayback = resume;
    }

    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public PlaybackState getPlaybackState()
    {
        return state;
    }

    public boolean isPrepared()
    {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public boolean isPlaying()
    {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped()
    {
        return state == PlaybackState.Stopped;
    }

    /**
     * True while the track is read from the network rather than from the app or the cache.
     */
    public boolean isStreaming()
    {
        return streaming;
    }

    /**
     * Milliseconds, or -1 when nothing is prepared.
     */
    public int getCurrentPosition()
    {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /**
     * Milliseconds, or -1 when nothing is prepared or the track is a live stream.
     */
    public int getDuration()
    {
        return isPrepared() && !currentItem.type.isLiveStream() ? player.getDuration() : -1;
    }

    public void seekTo(int position)
    {
        if (isPrepared() && !currentItem.type.isLiveStream())
            player.seekTo(position);
    }

    /**
     * The current track's title, its uri when it has none, or "" with no track.
     */
    public String getNowPlayingText()
    {
        return nowPlayingText;
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode)
    {
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Resumes the track when it is the one paused; a PLAY for the track already playing or
     * preparing changes nothing. An invalid index plays the current track, or the first.
     */
    private void play(int index)
    {
        if (playlist == null || playlist.size() == 0)
            return;
        if (!playlist.isValidIndex(index))
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        AudioItem item = playlist.getItem(index);
        // The same track is matched by uri, not by index, and in that case the playlist's current
        // index is left as it was.
        if (player != null && AudioItem.areSame(item, currentItem) && state != PlaybackState.Stopped)
        {
            if (state == PlaybackState.Paused)
            {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        playTrack(index);
    }

    private void playTrack(int index)
    {
        // The outgoing track's position is saved before its player is released.
        saveProgress();
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        // An empty or null title shows the uri instead.
        setNowPlayingText(currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri);
        Intent trackChanged = broadcast("TRACK_CHANGED");
        trackChanged.putExtra(PREFIX + "extra.TRACK_INDEX", index);
        trackChanged.putExtra(PREFIX + "extra.PLAYLIST_ID", playlist.id);
        broadcastManager.sendBroadcast(trackChanged);

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try
        {
            setDataSource(currentItem);
            // Screens hear Preparing before prepareAsync, and Playing only when onPrepared runs
            // later.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
            // Only reached when setting the source succeeded, so a failed track never puts the
            // service in the foreground.
            startForeground(R.id.audio_playback_notification, buildNotification());
        }
        catch (IOException | RuntimeException e)
        {
            fail(getString(R.string.error_playing_track, nowPlayingText));
        }
    }

    private void setDataSource(AudioItem item) throws IOException
    {
        // Reset first so a previous track's flag does not carry over to an asset or a cached file.
        streaming = false;
        if (item.isAsset())
        {
            String folder = playlist.folder;
            // Example: folder "pop" and uri "a.mp3" open "pop/a.mp3"; with a null or empty folder
            // the uri is used alone.
            AssetFileDescriptor afd = getAssets().openFd(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // MediaPlayer allows the caller to close the descriptor once setDataSource has
            // returned.
            afd.close();
            return;
        }
        AudioCacheMap cache = AudioCacheService.getCacheMap(AUDIO_CACHE_FILENAME);
        // The cached copy is used only when the record says downloaded and the file still exists;
        // otherwise the uri is played.
        if (cache != null && cache.isDownloaded(item.uri) && new File(cache.getAbsolutePath(item.uri)).exists())
        {
            player.setDataSource(cache.getAbsolutePath(item.uri));
            return;
        }
        // A local path is not remote, so it leaves streaming false.
        streaming = item.isRemote();
        player.setDataSource(item.uri);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer)
    {
        int start = startPosition;
        startPosition = 0;
        AudioCacheMap cache = AudioCacheService.getCacheMap(AUDIO_CACHE_FILENAME);
        // When resuming is on, the saved progress replaces startPosition even when it is 0; for
        // example, a startPosition of 30000 with a saved progress of 0 starts at 0.
        if (resumePlayback && cache != null)
            start = cache.getItem(currentItem.uri).progress;
        // Live streams are never seeked.
        if (start > 0 && !currentItem.type.isLiveStream())
            mediaPlayer.seekTo(start);
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    /**
     * At the end of a track the playlist decides what comes next: the same track under
     * ONE_TRACK, the first after the last under ALL_TRACKS, nothing at the end under OFF.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer)
    {
        AudioCacheMap cache = AudioCacheService.getCacheMap(AUDIO_CACHE_FILENAME);
        // A finished track's saved position goes back to 0, so its next play starts at the
        // beginning.
        if (cache != null && cache.contains(currentItem.uri))
            cache.setItemProgress(currentItem.uri, 0);
        if (playlist != null && playlist.next(Playlist.AdvanceReason.AUTOMATIC))
            playTrack(playlist.getCurrentIndex());
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
    {
        fail(getString(R.string.error_playing_track, nowPlayingText));
        // Returning true tells MediaPlayer the error is handled, so onCompletion is not called for
        // it.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer)
    {
        // A seek that finishes after the player was stopped or released is not reported.
        if (isPrepared())
        {
            Intent positionChanged = broadcast("POSITION_CHANGED");
            positionChanged.putExtra(PREFIX + "extra.SEEK_POSITION", mediaPlayer.getCurrentPosition());
            broadcastManager.sendBroadcast(positionChanged);
        }
    }

    private void pause()
    {
        // Only Playing can pause; a PAUSE while preparing, paused or stopped is ignored.
        if (state == PlaybackState.Playing)
        {
            player.pause();
            saveProgress();
            setState(PlaybackState.Paused);
            // false keeps the notification shown while the service leaves the foreground.
            stopForeground(false);
        }
    }

    private void stop()
    {
        // The position is saved before the player is released, as in onDestroy.
        saveProgress();
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopForeground(true);
        // stopSelf ends the started service; clients still bound keep it alive.
        stopSelf();
    }

    /**
     * Stopped is told before the error, so the screens keep showing the message.
     */
    private void fail(String message)
    {
        // Unlike stop, the service is not stopped, so a later PLAY can try again.
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopForeground(true);
        Intent error = broadcast("ERROR");
        error.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(error);
    }

    /**
     * Keeps the position of a paused or stopped track in the cache, for resuming it later.
     */
    private void saveProgress()
    {
        AudioCacheMap cache = AudioCacheService.getCacheMap(AUDIO_CACHE_FILENAME);
        // Nothing is saved for a live stream or while no track is prepared.
        if (cache != null && isPrepared() && !currentItem.type.isLiveStream())
            cache.setItemProgress(currentItem.uri, player.getCurrentPosition());
    }

    private void releasePlayer()
    {
        if (player != null)
        {
            player.release();
            player = null;
        }
    }

    private void requestPlaylist(String playlistId, int index, PendingIntent loadIntent)
    {
        // A new request replaces any earlier one that is still waiting.
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        pendingLoadIntent = loadIntent;
        sendLoadIntent();
    }

    private void sendLoadIntent()
    {
        if (pendingLoadIntent != null)
        {
            try
            {
                pendingLoadIntent.send();
            }
            catch (PendingIntent.CanceledException e)
            {
                // A cancelled intent ends the wait, so a later load of that playlist does not
                // start playing.
                pendingPlaylistId = null;
            }
        }
    }

    private void setNowPlayingText(String text)
    {
        nowPlayingText = text;
        Intent textChanged = broadcast("NOW_PLAYING_TEXT_CHANGED");
        textChanged.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", text);
        broadcastManager.sendBroadcast(textChanged);
    }

    /**
     * The playlist shows the same state as the service.
     */
    private void setState(PlaybackState newState)
    {
        state = newState;
        if (playlist != null)
            playlist.playerState = newState;
        Intent stateChanged = broadcast("STATE_CHANGED");
        stateChanged.putExtra(PREFIX + "extra.STATE", newState.name());
        // PLAYER_TYPE is always STREAM, sent as its ordinal, so receivers read it as an int.
        stateChanged.putExtra(PREFIX + "extra.PLAYER_TYPE", PlayerType.STREAM.ordinal());
        broadcastManager.sendBroadcast(stateChanged);
    }

    private Intent broadcast(String name)
    {
        Intent intent = new Intent(PREFIX + "broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * Opens the screen of the playlist that plays.
     */
    private Notification buildNotification()
    {
        Intent open = new Intent();
        // With no activity class name, the intent names no component.
        if (playlist.activityClassName != null)
            open.setClassName(this, playlist.activityClassName);
        open.putExtra("fromNotification", true);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(nowPlayingText)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
            .setOngoing(true)
            .build();
    }
}
