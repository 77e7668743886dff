/*
 * Exercises Playlist and its loader and expander directly, without services. It covers stepping
 * and repeat rules, shuffling, saving and loading a file, and expanding remote entries from the
 * test media server. screenPlaylist() builds the Audio430843 screen's four-item playlist from its
 * resource arrays. The expander tests read the same arrays and fetch the remote entries, which
 * turn them into six items.
 */
package com.mp3.lagu.pop.sunda.terbaru.populer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    private final Context context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception
    {
        TestMedia.startServer();
    }

    private Playlist screenPlaylist()
    {
        // Built from the resource arrays without expanding, so size() is 4.
        Playlist.Builder builder = new Playlist.Builder(context).fromResources(context,
            R.array.Audio430843_track_files, R.array.Audio430843_track_titles,
            R.array.Audio430843_track_descriptions, R.array.Audio430843_track_types);
        builder.id = "Audio430843/playlist_1";
        return builder.build();
    }

    @Test
    public void automaticAdvanceFollowsRepeatModeAndManualStepAlwaysMoves()
    {
        Playlist playlist = screenPlaylist();
        assertEquals(4, playlist.size());
        // Index 3 is the last of the four items.
        playlist.setCurrentIndex(3);

        // Under the default repeat mode, an automatic advance at the end returns false and stays
        // put. A manual step wraps from 3 to 0, and previous() from 0 wraps back to 3.
        assertFalse(playlist.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(3, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(3, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats the current item on an automatic advance, while a manual step still
        // moves on, wrapping 3 to 0.
        assertTrue(playlist.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(3, playlist.getCurrentIndex());
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(3);
        // ALL_TRACKS wraps an automatic advance from 3 to 0.
        assertTrue(playlist.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shuffledPlaylistVisitsEveryTrackOnceFromTheCurrentOne()
    {
        Playlist playlist = screenPlaylist();
        Playlist copy = screenPlaylist();
        playlist.setCurrentIndex(2);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffling keeps index 2 as the starting point. Each automatic advance must land on an
        // item not yet visited, and the loop ends when next() returns false after all four.
        playlist.shuffle();

        Set<Integer> visited = new HashSet<>();
        visited.add(playlist.getCurrentIndex());
        while (playlist.next(Playlist.AdvanceReason.AUTOMATIC))
            assertTrue(visited.add(playlist.getCurrentIndex()));
        assertEquals(4, visited.size());
        // The copy holds the same items but was neither shuffled nor moved, so isSamePlaylist
        // holds and isIdentical does not.
        assertTrue(playlist.hasSameOrder(playlist));
        assertTrue(copy.isSamePlaylist(playlist));
        assertFalse(copy.isIdentical(playlist));
    }

    @Test
    public void savedPlaylistLoadsBackWithItsSaveTime() throws Exception
    {
        Playlist playlist = screenPlaylist();
        playlist.setCurrentIndex(1);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Taken before saving, so the timestamp written during save must be at or after it.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(playlist).save(context, "test_playlist.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "test_playlist.json");
        assertTrue(loader.timestamp >= before);
        // load() only reads the file; the loader counts as finished once buildPlaylist has run.
        assertFalse(loader.isFinished());
        Playlist loaded = loader.buildPlaylist(context);

        assertTrue(loaded.isSamePlaylist(playlist));
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(playlist.getItemUri(3), loaded.getItemUri(3));
        // Item 3 is the live stream, and its type survives the round trip.
        assertTrue(loaded.getItem(3).type.isLiveStream());
        assertTrue(loader.isFinished());
    }

    @Test(expected = FileNotFoundException.class)
    public void loadingAMissingFileThrowsFileNotFound() throws Exception
    {
        new Playlist.PlaylistLoader().load(context, "missing_playlist.json");
    }

    @Test
    public void cancelledLoaderBuildsNothing() throws Exception
    {
        new Playlist.PlaylistLoader(screenPlaylist()).save(context, "test_playlist.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "test_playlist.json");
        // Setting the state by hand marks the loader cancelled between load and build, so
        // buildPlaylist returns null.
        loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        assertNull(loader.buildPlaylist(context));
    }

    @Test
    public void expanderFetchesTheRemotePlaylistFromTheServer()
    {
        assertTrue(Playlist.isExpandable(context, R.array.Audio430843_track_types, R.array.Audio430843_track_files));
        String[] files = context.getResources().getStringArray(R.array.Audio430843_track_files);
        // Runs on the test thread, fetching from the test server as it adds the tracks.
        Playlist expanded = new Playlist.PlaylistExpander("Audio430843/playlist_1", null)
            .addTracks(files,
                context.getResources().getStringArray(R.array.Audio430843_track_titles),
                context.getResources().getStringArray(R.array.Audio430843_track_descriptions),
                context.getResources().getStringArray(R.array.Audio430843_track_types))
            .build();

        // Four resource entries become six items.
        assertEquals(6, expanded.size());
        assertEquals(TestMedia.BASE + "/media/remote_2.ogg", expanded.getItemUri(4));
        assertEquals("Remote Three", expanded.getItem(5).title);
        assertTrue(expanded.getItem(5).isDownloadable());
        assertTrue(expanded.getItem(0).isAsset());
    }

    @Test
    public void entryThatCannotBeFetchedLeavesTheOthers()
    {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("x", null);
        Playlist expanded = expander.addTracks(
            new String[] {TestMedia.BASE + "/media/missing.m3u", "lagu_1.ogg"},
            new String[] {"Missing", "Asset"}, new String[] {"", ""}, new String[] {"playlist", "asset"})
            .build();

        // The entry whose playlist cannot be fetched is dropped; only the asset remains, at index
        // 0.
        assertEquals(1, expanded.size());
        assertEquals("lagu_1.ogg", expanded.getItemUri(0));

        Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("x", null);
        cancelled.cancel();
        // A cancelled expander builds null.
        assertNull(cancelled.addTracks(new String[] {"lagu_1.ogg"}, new String[0], new String[0], new String[0]).build());
    }
}
