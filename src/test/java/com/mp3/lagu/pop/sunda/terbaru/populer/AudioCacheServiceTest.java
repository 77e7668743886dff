/*
 * Robolectric tests that drive AudioCacheService against a local test server. Each test gets a
 * service using the cache file audio_cache.dat, then downloads, cancels, deletes or merges through
 * it. The tests check item states, the files on disk and whether the service left the foreground.
 * All services are stopped through host after every test.
 */
package com.mp3.lagu.pop.sunda.terbaru.populer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    private static final String REMOTE = TestMedia.BASE + "/media/remote_1.ogg";
    private final Host host = new Host();
    private AudioCacheService cache;

    /**
     * The server is started once for the whole class, before any service exists.
     */
    @BeforeClass
    public static void startServer() throws Exception
    {
        TestMedia.startServer();
    }

    @Before
    public void selectCacheFile() throws Exception
    {
        cache = host.service(AudioCacheService.class);
        cache.selectFile("audio_cache.dat");
        host.settle();
    }

    @After
    public void stopServices()
    {
        host.stopAll();
    }

    /**
     * Gives the path where the cache keeps url's file. It needs an item for url, so call it only
     * after that url was queued.
     */
    private File fileOf(String url)
    {
        return new File(cache.getFilePath(cache.getItem(url).fileName));
    }

    @Test
    public void downloadedFileIsCachedSavedAndLoadedBack() throws Exception
    {
        assertTrue(cache.downloadFile(REMOTE));
        host.settle();

        CacheItem item = cache.getItem(REMOTE);
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, item.state);
        assertTrue(item.downloaded);
        assertArrayEquals(Files.readAllBytes(new File("stubs/media/remote_1.ogg").toPath()),
            Files.readAllBytes(fileOf(REMOTE).toPath()));
        // Once nothing is left to download, the service must have left the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());

        // The finished download was saved; a new service instance loads it back.
        host.stopAll();
        // Drops the map kept under that name, so the reloaded service cannot just reuse the one
        // already in memory.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService reloaded = host.service(AudioCacheService.class);
        reloaded.selectFile("audio_cache.dat");
        host.settle();
        assertTrue(reloaded.getItem(REMOTE).downloaded);
    }

    @Test
    public void downloadAndPlayFiresTheAutoplayIntent() throws Exception
    {
        Intent play = new Intent("test.PLAY", null, host.app, AudioCacheService.class);
        // The PendingIntent targets AudioCacheService with the action test.PLAY, so its start
        // shows up in host.started.
        cache.queueDownload(REMOTE, false, true, PendingIntent.getService(host.app, 1, play, 0));
        host.settle();

        assertTrue(host.started.stream().anyMatch(intent -> "test.PLAY".equals(intent.getAction())));

        // A track already in the cache plays at once.
        host.started.clear();
        // Request code 2 makes this a distinct PendingIntent. The exact list then proves a single
        // start for a track already cached.
        cache.queueDownload(REMOTE, false, true, PendingIntent.getService(host.app, 2, play, 0));
        host.settle();
        assertEquals("[test.PLAY]", host.started.stream().map(Intent::getAction).collect(Collectors.toList()).toString());
    }

    @Test
    public void cancelledDownloadLeavesNoFile() throws Exception
    {
        String live = TestMedia.BASE + "/live";
        cache.downloadFile(live);
        host.startPending();
        // The cancel is sent between host.startPending and host.settle.
        cache.cancelDownload(live);
        host.settle();

        assertEquals(CacheItem.CacheItemState.CANCELLED, cache.getItem(live).state);
        assertFalse(new File(fileOf(live) + ".part").exists());
        assertFalse(fileOf(live).exists());
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws Exception
    {
        cache.downloadFile(REMOTE);
        host.settle();
        final File file = fileOf(REMOTE);
        assertTrue(file.exists());

        assertTrue(cache.deleteCachedFile(REMOTE));
        // Deletion is not assumed to be immediate, so both conditions are polled through
        // host.until. The item afterwards is READY again rather than removed.
        assertTrue(host.until(() -> !file.exists() && !cache.getItem(REMOTE).downloaded));
        assertEquals(CacheItem.CacheItemState.READY, cache.getItem(REMOTE).state);
    }

    @Test
    public void olderCacheFileIsMergedAndDeleted() throws Exception
    {
        // An older cache map written by hand under another file name, marking one url as
        // downloaded with the file name track.ogg.
        AudioCacheMap older = new AudioCacheMap(16, null);
        older.setItemFileName("http://old/track.ogg", "track.ogg");
        older.setItemFlag("http://old/track.ogg", true);
        final File olderFile = host.app.getFileStreamPath("Audio430843_cache.dat");
        older.write(olderFile);

        cache.mergeAndDelete("Audio430843_cache.dat");
        // The older entry, with its flag and file name, must end up in the map under
        // audio_cache.dat, and the older file must be deleted.
        assertTrue(host.until(() -> !olderFile.exists()));
        assertTrue(cache.getItem("http://old/track.ogg").downloaded);
        assertEquals(AudioCacheService.getCacheMap("audio_cache.dat").getFileName("http://old/track.ogg"), "track.ogg");
    }

    @Test
    public void httpErrorAndRefusedTypeEndInError() throws Exception
    {
        String missing = TestMedia.BASE + "/media/missing.ogg";
        String page = TestMedia.BASE + "/media/notice.html";
        // A missing file and an HTML page are queued before one settle, so both failures are
        // handled in the same run.
        cache.downloadFile(missing);
        cache.downloadFile(page);
        host.settle();

        assertEquals(CacheItem.CacheItemState.ERROR, cache.getItem(missing).state);
        assertEquals(CacheItem.CacheItemState.ERROR, cache.getItem(page).state);
        // A refused page must not leave a file in the cache.
        assertFalse(fileOf(page).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }
}
