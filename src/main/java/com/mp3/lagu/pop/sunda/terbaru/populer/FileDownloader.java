/*
 * Runs download requests one after another on the IntentService worker thread. CANCEL requests are
 * caught earlier, on the main thread in onStartCommand, and stored in a shared concurrent map. The
 * worker checks that map before starting and again after each read, so a cancel can stop a running
 * download. download follows redirects and checks the response, copy streams the body into a .part
 * file that is renamed only when complete, and every outcome goes out as a local broadcast built
 * by result.
 */
package com.mp3.lagu.pop.sunda.terbaru.populer;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time. Each request sends DOWNLOADING, PROGRESS
 * while it runs, then one of DOWNLOADED, CANCELLED or ERROR; every broadcast carries the
 * request's extras. A CANCEL stops the download of its URI that started before it.
 */
public class FileDownloader extends IntentService
{
    private static final String PREFIX = "com.mp3.lagu.pop.sunda.terbaru.populer.";
    /**
     * A sixth 3xx response is not followed; it falls through to the status check and ends in
     * ERROR.
     */
    private static final int MAX_REDIRECTS = 5;

    /** Cancel times by URI, from the CANCEL requests. */
    private final Map<String, Long> cancelled = new ConcurrentHashMap<>();

    public FileDownloader()
    {
        super("FileDownloader");
    }

    /**
     * A CANCEL is recorded here, on the main thread, because the download it stops holds the
     * worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Only CANCEL is handled here; super still queues the intent, and onHandleIntent drops it
        // because it has an action.
        if (intent != null && (PREFIX + "FileDownloader.action.CANCEL").equals(intent.getAction()))
        {
            String uri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
            // A cancel without TIMESTAMP takes the time it arrived; a later cancel for the same
            // URI overwrites the earlier time.
            if (uri != null)
                cancelled.put(uri, intent.getLongExtra(PREFIX + "extra.TIMESTAMP", System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Download requests carry no action, so any intent with one, CANCEL included, is ignored
        // on the worker.
        if (intent == null || intent.getAction() != null)
            return;
        String fromUri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
        String toPath = intent.getStringExtra(PREFIX + "extra.TO_PATH");
        if (fromUri == null || toPath == null)
        {
            broadcast(intent, "ERROR", PREFIX + "extra.ERROR_MESSAGE", "Nothing to download");
            return;
        }
        // A request cancelled while it waited in the queue ends here without touching the network.
        if (isCancelled(intent))
        {
            broadcast(intent, "CANCELLED", null, null);
            return;
        }
        File target = new File(toPath);
        // The target path is only ever created by the rename below, so it never holds a
        // half-written file.
        File partial = new File(toPath + ".part");
        broadcast(intent, "DOWNLOADING", null, null);
        try
        {
            if (download(intent, fromUri, partial))
            {
                // A failed rename becomes an IOException, so the catch deletes the .part file and
                // sends ERROR.
                if (!partial.renameTo(target))
                    throw new IOException("Cannot write " + target);
                broadcast(intent, "DOWNLOADED", null, null);
            }
            else
            {
                partial.delete();
                broadcast(intent, "CANCELLED", null, null);
            }
        }
        catch (IOException e)
        {
            partial.delete();
            broadcast(intent, "ERROR", PREFIX + "extra.ERROR_MESSAGE", e.getMessage());
        }
    }

    private boolean isCancelled(Intent request)
    {
        Long cancelTime = cancelled.get(request.getStringExtra(PREFIX + "extra.FROM_URI"));
        // A cancel counts only if it is not older than the request: a cancel at 1200 stops a
        // request stamped 1000 but not a new one stamped 1300, and a request without TIMESTAMP
        // reads 0 and is stopped by any cancel of its URI.
        return cancelTime != null && cancelTime >= request.getLongExtra(PREFIX + "extra.TIMESTAMP", 0);
    }

    /**
     * Returns false when cancelled midway. Redirects are followed, also between http and https.
     */
    private boolean download(Intent request, String fromUri, File partial) throws IOException
    {
        URL url = new URL(fromUri);
        for (int redirects = 0; ; redirects++)
        {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // HttpURLConnection does not follow redirects between http and https, so following is
            // turned off and the loop does it for both.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            String accept = request.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            try
            {
                int status = connection.getResponseCode();
                String location = connection.getHeaderField("Location");
                if (status / 100 == 3 && location != null && redirects < MAX_REDIRECTS)
                {
                    // A relative Location is resolved against the current address before the next
                    // pass.
                    url = new URL(url, location);
                    continue;
                }
                if (status / 100 != 2)
                    throw new IOException("HTTP " + status + " for " + url);
                String type = connection.getContentType();
                // Parameters are cut off, so "audio/mpeg; charset=x" compares as "audio/mpeg"; a
                // missing header becomes an empty type.
                type = type == null ? "" : type.replaceFirst(";.*$", "").trim().toLowerCase();
                List<String> refused = request.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
                if (refused != null && refused.contains(type))
                    throw new IOException("Refused content type " + type + " for " + url);
                return copy(request, connection, partial);
            }
            finally
            {
                connection.disconnect();
            }
        }
    }

    private boolean copy(Intent request, HttpURLConnection connection, File partial) throws IOException
    {
        File folder = partial.getParentFile();
        if (folder != null)
            folder.mkdirs();
        // getContentLength gives -1 when the server sends no length, and that -1 is passed on as
        // TOTAL_BYTES.
        long total = connection.getContentLength();
        long done = 0;
        long lastProgress = 0;
        InputStream in = connection.getInputStream();
        OutputStream out = new FileOutputStream(partial);
        try
        {
            byte[] buffer = new byte[16384];
            for (int count; (count = in.read(buffer)) > 0; )
            {
                // Checked before each write, so a cancel takes effect within one chunk; the
                // finally still closes both streams and the caller deletes the .part file.
                if (isCancelled(request))
                    return false;
                out.write(buffer, 0, count);
                done += count;
                // At most one PROGRESS every 500 ms; lastProgress starts at 0, so the first chunk
                // reports at once.
                if (SystemClock.elapsedRealtime() - lastProgress >= 500)
                {
                    lastProgress = SystemClock.elapsedRealtime();
                    Intent progress = result(request, "PROGRESS");
                    progress.putExtra(PREFIX + "extra.PROGRESS_BYTES", done);
                    progress.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                }
            }
        }
        finally
        {
            out.close();
            in.close();
        }
        return true;
    }

    private Intent result(Intent request, String name)
    {
        Intent broadcast = new Intent(PREFIX + "FileDownloader.broadcast." + name);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Every request extra is copied, so a receiver can match a broadcast to its download by
        // FROM_URI or TO_PATH.
        broadcast.putExtras(request.getExtras());
        return broadcast;
    }

    private void broadcast(Intent request, String name, String extra, String value)
    {
        Intent broadcast = result(request, name);
        if (extra != null)
            broadcast.putExtra(extra, value);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
