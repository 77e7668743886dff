/*
 * Drives each screen's playlist manager service directly with EXPAND, LOAD and CANCEL intents,
 * then checks the local broadcasts it sends and the status it saves. Each parameter row pairs a
 * screen with its playlist name and the static setter and getter that hold the manager's playlist,
 * called by reflection. listen() records every broadcast as its action suffix, with ":STATUS"
 * appended when that extra is set, so tests compare ordered strings. host.settle() runs each
 * request through the service, and stopAll() runs after every test.
 */
package com.mp3.lagu.pop.sunda.terbaru.populer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Each playlist manager, driven with the intents its screen sends.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest
{
    private static final String P = "com.mp3.lagu.pop.sunda.terbaru.populer.";
    /**
     * Extra keys are the same for every manager; actions and broadcasts use the per-screen
     * prefix().
     */
    private static final String EXTRA = P + "PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers()
    {
        // Each row holds the screen name, the playlist name, and the static setter and getter on
        // the manager for its playlist; one screen uses the shared pair instead of the current
        // one.
        return Arrays.asList(new Object[][] {
            {"Audio430843", "playlist_1", "setCurrentPlaylist", "getCurrentPlaylist"},
            {"Audio430845", "playlist_2", "setSharedPlaylist", "getSharedPlaylist"},
            {"Audio430846", "playlist_3", "setCurrentPlaylist", "getCurrentPlaylist"},
            {"Audio430847", "playlist_4", "setCurrentPlaylist", "getCurrentPlaylist"},
            {"Audio430922", "playlist_5", "setCurrentPlaylist", "getCurrentPlaylist"}});
    }

    private final String screen;
    private final String playlistId;
    private final String setter;
    private final String getter;
    private final Class<? extends Service> manager;
    private final Host host = new Host();
    private final List<String> broadcasts = new ArrayList<>();

    public PlaylistManagerTest(String screen, String playlist, String setter, String getter) throws Exception
    {
        this.screen = screen;
        // Playlist ids take the form screen/playlist, for example "Audio430843/playlist_1".
        this.playlistId = screen + "/" + playlist;
        this.setter = setter;
        this.getter = getter;
        // The manager class is looked up as screen + "_PlaylistManager", so a row naming a missing
        // class fails in the constructor.
        manager = Class.forName(P + screen + "_PlaylistManager").asSubclass(Service.class);
    }

    @BeforeClass
    public static void startServer() throws Exception
    {
        TestMedia.startServer();
    }

    @Before
    public void listen()
    {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(prefix() + "broadcast." + name);
        // Adding the default category lets the filter match broadcasts that carry it; intents
        // without categories match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Records, for example, "PLAYLIST_NOT_LOADED:STALE", or just "PLAYLIST_SAVED" when
                // no STATUS extra is sent.
                String status = intent.getStringExtra(EXTRA + "STATUS");
                broadcasts.add(intent.getAction().substring((prefix() + "broadcast.").length())
                    + (status != null ? ":" + status : ""));
            }
        }, filter);
    }

    @After
    public void stopServices()
    {
        host.stopAll();
    }

    private String prefix()
    {
        return P + screen + ".PlaylistManager.";
    }

    private String status()
    {
        // The last status the manager wrote to its per-screen preferences, or null if none.
        return host.app.getSharedPreferences(P + screen + ".PlaylistManager", 0).getString("STATUS", null);
    }

    private Playlist current()
    {
        // Reads the manager's static playlist through the getter named in the parameters.
        return ReflectionHelpers.callStaticMethod(manager, getter);
    }

    private int array(String name)
    {
        // Arrays are looked up by name, such as Audio430843_track_files; getIdentifier returns 0
        // when one is missing.
        return host.app.getResources().getIdentifier(screen + "_track_" + name, "array", host.app.getPackageName());
    }

    /** What the screen's expandPlaylist sends, after placing its template playlist. */
    private void expand() throws Exception
    {
        // The manager expands into the playlist already held by the setter, so that playlist is
        // placed first with the id the saved file should carry.
        Playlist.Builder template = new Playlist.Builder(host.app);
        template.id = playlistId;
        ReflectionHelpers.callStaticMethod(manager, setter, ReflectionHelpers.ClassParameter.from(Playlist.class, template.build()));
        Intent intent = new Intent(prefix() + "action.EXPAND", null, host.app, manager);
        intent.putExtra(EXTRA + "FILES_RES_ID", array("files"));
        intent.putExtra(EXTRA + "TITLES_RES_ID", array("titles"));
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"));
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"));
        intent.putExtra(EXTRA + "FILENAME", screen + "_playlist.json");
        // Saving after expanding is what produces the PLAYLIST_SAVED broadcast and the "SAVED"
        // status checked afterwards.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // Only queued on the shadow application; nothing runs until settle().
        host.app.startService(intent);
    }

    private void load(String fileName, long maxAge) throws Exception
    {
        Intent intent = new Intent(prefix() + "action.LOAD", null, host.app, manager);
        intent.putExtra(EXTRA + "FILENAME", fileName);
        // Maximum age in milliseconds; 86400000 is one day.
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        host.app.startService(intent);
    }

    @Test
    public void expandedPlaylistIsSavedAndLoadsBackFresh() throws Exception
    {
        expand();
        host.settle();
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts.toString());
        assertEquals("SAVED", status());
        // The screen's arrays expand to six items, as PlaylistTest also shows for one screen.
        assertEquals(6, current().size());

        load(screen + "_playlist.json", 86400000L);
        host.settle();
        // Index 2, because the expansion already sent the first two broadcasts.
        assertEquals("PLAYLIST_LOADED", broadcasts.get(2));
        assertEquals("FRESH", status());
        Playlist loaded = current();
        assertEquals(playlistId, loaded.id);
        // The last expanded item keeps its remote URI across the save and load.
        assertEquals(TestMedia.BASE + "/media/remote_3.ogg", loaded.getItemUri(5));
    }

    @Test
    public void oldOrMissingFileIsNotLoaded() throws Exception
    {
        expand();
        host.settle();
        // as if saved two days ago
        File file = host.app.getFileStreamPath(screen + "_playlist.json");
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // Only the saved timestamp is moved back two days, beyond the one-day maximum age passed
        // to load, so the file counts as stale.
        saved.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        Files.write(file.toPath(), saved.toString().getBytes("UTF-8"));
        load(screen + "_playlist.json", 86400000L);
        host.settle();
        assertEquals("PLAYLIST_NOT_LOADED:STALE", broadcasts.get(2));

        // This file was never written, so the status is NOT_FOUND.
        load("missing.json", 0L);
        host.settle();
        assertEquals("PLAYLIST_NOT_LOADED:NOT_FOUND", broadcasts.get(3));
        assertEquals("NOT_FOUND", status());
    }

    @Test
    public void unreadableFileMissingTemplateAndCancelEndInErrors() throws Exception
    {
        // Writes text that is not valid JSON into the app's files directory, where LOAD reads
        // from.
        FileOutputStream out = host.app.openFileOutput("broken.json", 0);
        out.write("{not json".getBytes("UTF-8"));
        out.close();
        load("broken.json", 0L);
        host.settle();
        assertEquals("PLAYLIST_NOT_LOADED:ERROR_LOADING", broadcasts.get(0));

        // Clearing the held playlist leaves an EXPAND, sent here without extras, nothing to expand
        // into.
        ReflectionHelpers.callStaticMethod(manager, setter, ReflectionHelpers.ClassParameter.from(Playlist.class, null));
        host.app.startService(new Intent(prefix() + "action.EXPAND", null, host.app, manager));
        host.settle();
        assertEquals("ERROR:ERROR_EXPANDING", broadcasts.get(1));

        load("broken.json", 0L);
        // CANCEL is queued right behind LOAD and both run in one settle(); the load then ends as
        // cancelled rather than as an unreadable file.
        host.app.startService(new Intent(prefix() + "action.CANCEL", null, host.app, manager));
        host.settle();
        assertEquals("ERROR:CANCELLED_LOADING", broadcasts.get(2));
        assertTrue(status().startsWith("CANCELLED"));

        // cancelled before the expansion was handled
        host.app.startService(new Intent(prefix() + "action.CANCEL", null, host.app, manager));
        expand();
        host.settle();
        // The subList from index 3 shows this expansion sent exactly one broadcast: no
        // PLAYLIST_EXPANDED and no PLAYLIST_SAVED.
        assertEquals("[ERROR:CANCELLED_EXPANDING]", broadcasts.subList(3, broadcasts.size()).toString());
        assertEquals("CANCELLED_EXPANDING", status());
    }
}
