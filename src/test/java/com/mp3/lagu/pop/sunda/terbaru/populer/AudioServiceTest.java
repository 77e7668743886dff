/*
 * Robolectric tests of AudioService with a playlist built from resource arrays. Intents are
 * started at the service, and a local receiver records every broadcast as a short string in
 * events. Each test then checks that list, the playlist's current index and playerState, and the
 * service's state queries. playFor advances the main looper's clock so tracks can run to their
 * end.
 */
package com.mp3.lagu.pop.sunda.terbaru.populer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
    /**
     * Package prefix: broadcast actions are P + "broadcast." + name, and extras are P + "extra." +
     * name.
     */
    private static final String P = "com.mp3.lagu.pop.sunda.terbaru.populer.";
    private final Host host = new Host();
    private final List<String> events = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void handOverPlaylist()
    {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"})
            filter.addAction(P + "broadcast." + name);
        // Added so broadcasts that carry the default category still match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String name = intent.getAction().substring((P + "broadcast.").length());
                String state = intent.getStringExtra(P + "extra.STATE");
                String error = intent.getStringExtra(P + "extra.ERROR_MESSAGE");
                // A state change is recorded as its state, such as Playing. An error is recorded
                // as ERROR:message. Anything else is recorded by its short action name, such as
                // TRACK_CHANGED.
                events.add(state != null ? state : error != null ? name + ":" + error : name);
            }
        }, filter);
        Playlist.Builder builder = new Playlist.Builder(host.app).fromResources(host.app,
            R.array.Audio430843_track_files, R.array.Audio430843_track_titles,
            R.array.Audio430843_track_descriptions, R.array.Audio430843_track_types);
        builder.id = "Audio430843/playlist_1";
        playlist = builder.build();
        service = host.service(AudioService.class);
        // The playlist is handed to the service directly, so playing needs no load intent.
        service.setPlaylist(playlist);
    }

    @After
    public void stopServices()
    {
        host.stopAll();
    }

    /**
     * An index of -2 leaves TRACK_INDEX out, for actions that take no track. Any other value, -1
     * included, is sent as the index.
     */
    private void send(String action, int index) throws Exception
    {
        Intent intent = new Intent(action, null, host.app, AudioService.class);
        if (index != -2)
            intent.putExtra(P + "extra.TRACK_INDEX", index);
        host.app.startService(intent);
        host.settle();
    }

    /**
     * Advances the main looper's clock by millis and runs whatever falls due, so playback moves on
     * without real waiting.
     */
    private void playFor(int millis)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playPauseResumeAndStopAreBroadcastInOrder() throws Exception
    {
        send(service.getPlayAction(), 0);
        assertEquals("[NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED, Preparing, Playing]", events.toString());
        assertTrue(service.isPlaying());
        assertEquals("Sunda 1: Asset One", service.getNowPlayingText());
        assertEquals(Host.TRACK_MILLIS, service.getDuration());
        assertFalse(service.isStreaming());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);

        playFor(1000);
        send(service.getPauseAction(), -2);
        assertTrue(service.isPaused());
        int position = service.getCurrentPosition();
        // Play with index 0 while paused on track 0 resumes. The position is then at least the
        // paused one, which is at least the 1000 ms played.
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        assertTrue(position >= 1000 && service.getCurrentPosition() >= position);

        send(service.getStopAction(), -2);
        assertTrue(service.isStopped());
        // After stop, the position is reported as -1, not 0.
        assertEquals(-1, service.getCurrentPosition());
        assertEquals("Stopped", events.get(events.size() - 1));
    }

    @Test
    public void nextAndPreviousMoveThePlayingTrack() throws Exception
    {
        send(service.getPlayAction(), 0);
        send(service.getNextAction(), -2);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Sunda 1: Asset Two", service.getCurrentItem().title);
        send(service.getPreviousAction(), -2);
        // Two previous steps from index 1 go to 0 and then wrap to 3, the streamed track, whose
        // duration is -1.
        send(service.getPreviousAction(), -2);
        assertEquals(3, playlist.getCurrentIndex());
        assertTrue(service.isStreaming());
        assertEquals(-1, service.getDuration());
    }

    @Test
    public void endOfTrackFollowsTheRepeatMode() throws Exception
    {
        // ONE_TRACK replays track 3 after its end. ALL_TRACKS then wraps past the end to 0. OFF
        // keeps the index on 3 and stops.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 3);
        // Advances 100 ms past Host.TRACK_MILLIS, so the end of the track falls inside the
        // advanced time.
        playFor(Host.TRACK_MILLIS + 100);
        assertEquals(3, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        playFor(Host.TRACK_MILLIS + 100);
        assertEquals(0, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 3);
        playFor(Host.TRACK_MILLIS + 100);
        assertEquals(3, playlist.getCurrentIndex());
        assertTrue(service.isStopped());
    }

    @Test
    public void unplayableTrackStopsAndReportsTheError() throws Exception
    {
        // The shadow player throws for track 2's uri, so the service must stop first and then
        // broadcast the error with the track's text.
        ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getItemUri(2)), new IOException("unreachable"));
        send(service.getPlayAction(), 2);

        assertTrue(service.isStopped());
        assertEquals("ERROR:Unable to play Sunda 1: Remote File", events.get(events.size() - 1));
        assertEquals("Stopped", events.get(events.size() - 2));
    }

    @Test
    public void downloadThenPlayWaitsForItsPlaylist() throws Exception
    {
        Intent load = new Intent("test.LOAD", null, host.app, AudioCacheService.class);
        Intent play = new Intent(service.getPlayAction(), null, host.app, AudioService.class);
        play.putExtra(P + "extra.TRACK_INDEX", 1);
        // The play intent names a playlist the service does not hold, and it carries a
        // PendingIntent that loads it.
        play.putExtra(P + "extra.PLAYLIST_ID", "Audio430845/playlist_2");
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 7, load, 0));
        host.app.startService(play);
        host.settle();
        // Until that playlist arrives, the service stays stopped and only fires the load intent.
        assertTrue(service.isStopped());
        assertEquals("test.LOAD", host.started.get(host.started.size() - 1).getAction());

        Playlist.Builder builder = new Playlist.Builder(host.app).fromResources(host.app,
            R.array.Audio430845_track_files, R.array.Audio430845_track_titles,
            R.array.Audio430845_track_descriptions, R.array.Audio430845_track_types);
        builder.id = "Audio430845/playlist_2";
        Playlist loaded = builder.build();
        // Handing the loaded playlist over through the static onPlaylistLoaded lets the waiting
        // request start track 1 of it.
        AudioService.onPlaylistLoaded(loaded);
        host.settle();
        assertTrue(loaded.isIdentical(service.getPlaylist()));
        assertEquals("Sunda 2: Asset Two", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }
}
