/*
 * Runs the app's StreamInfoTask and AssetInfoTask against the shared test media server and
 * Robolectric's metadata shadows, recording what reaches the listener. Each callback stores its
 * result and increments calls, and host.until() waits on calls. So every test expects exactly one
 * callback, or none after cancelling.
 */
package com.mp3.lagu.pop.sunda.terbaru.populer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import com.sun.net.httpserver.HttpServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class MetadataTaskTest
{
    /**
     * Used only for until() and settle(), which run the tasks' results delivered to the main
     * thread; no screen is launched here.
     */
    private final Host host = new Host();
    private StreamMetadata metadata;
    private TrackInfo info;
    /**
     * Counts callbacks of either kind; one is expected per task.
     */
    private int calls;

    private final MetadataTask.MetadataTaskListener listener = new MetadataTask.MetadataTaskListener()
    {
        @Override
        public void onGetMetadataFinished(TrackInfo trackInfo, String url)
        {
            info = trackInfo;
            calls++;
        }

        @Override
        public void onGetStreamMetadataFinished(StreamMetadata streamMetadata, String url)
        {
            metadata = streamMetadata;
            calls++;
        }
    };

    @BeforeClass
    public static void startServer() throws Exception
    {
        // Starts the server that TestMedia.BASE URLs reach, once before the class's tests.
        TestMedia.startServer();
    }

    private StreamMetadata statisticsOf(String uri) throws Exception
    {
        new StreamInfoTask(listener).execute(uri);
        // Waits up to ten seconds for the single callback; the assertion fails on timeout.
        assertTrue(host.until(() -> calls == 1));
        return metadata;
    }

    @Test
    public void statisticsCountTheConnectedListener() throws Exception
    {
        // An open connection that has already read a byte is the one listener the server counts
        // while the statistics are fetched.
        InputStream listening = new URL(TestMedia.BASE + "/live").openStream();
        try
        {
            listening.read();
            StreamMetadata stats = statisticsOf(TestMedia.BASE + "/live");
            assertEquals(1, stats.currentListeners);
            assertEquals(1, stats.status);
            assertTrue(stats.peakListeners >= 1);
            assertEquals(32, stats.maxListeners);
            assertTrue(stats.uniqueListeners >= 1);
            assertEquals(16, stats.bitrate);
            assertEquals("remote_1", stats.getSongTitle());
        }
        finally
        {
            listening.close();
        }
    }

    @Test
    public void serverWithoutStatisticsGivesEmptyMetadata() throws Exception
    {
        // Port 0 picks a free port. With no handlers registered, this server has no statistics to
        // give.
        HttpServer plain = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        plain.start();
        try
        {
            // assertSame, because a failed lookup returns the shared empty instance rather than a
            // new object.
            assertSame(StreamMetadata.empty(), statisticsOf("http://localhost:" + plain.getAddress().getPort() + "/stream"));
        }
        finally
        {
            plain.stop(0);
        }
    }

    @Test
    public void refusedConnectionGivesEmptyMetadata() throws Exception
    {
        // Nothing is expected to listen on port 1, so the connection is refused.
        assertSame(StreamMetadata.empty(), statisticsOf("http://localhost:1/stream"));
    }

    @Test
    public void cancelledTaskTellsNothing() throws Exception
    {
        StreamInfoTask task = new StreamInfoTask(listener);
        task.execute(TestMedia.BASE + "/live");
        // Cancelled right after execute. until() only waits for FINISHED and its result is not
        // checked, and the extra settle() flushes any callback still posted.
        task.cancel(true);
        host.until(() -> task.getStatus() == android.os.AsyncTask.Status.FINISHED);
        host.settle();
        assertEquals(0, calls);
    }

    @Test
    public void assetTagsAreRead() throws Exception
    {
        AssetFileDescriptor asset = host.app.getAssets().openFd("lagu_1.ogg");
        // The device's decoder reads the tags of the asset at this offset of the package.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset@" + offset);
        // The transform maps a file descriptor to "asset@" plus its offset, so the retriever
        // resolves the asset to this key. The tags below are added under that same key, built from
        // the asset's start offset in the package.
        DataSource source = DataSource.toDataSource("asset@" + asset.getStartOffset());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Lagu Satu");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Penyanyi Sunda");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DATE, "2019");

        new AssetInfoTask(listener).execute(asset);
        assertTrue(host.until(() -> calls == 1));
        assertEquals("Lagu Satu", info.title);
        assertEquals("Penyanyi Sunda", info.artist);
        // No album tag was added, so the field stays null.
        assertNull(info.album);
        assertEquals("2019", info.year);
    }
}
