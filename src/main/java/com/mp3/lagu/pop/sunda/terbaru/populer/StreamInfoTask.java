/*
 * doInBackground keeps the stream uri's protocol, host and port and asks fetch for /7.html there.
 * It strips the tags and parses six numbers and a title from the text. fetch returns a body only
 * for HTTP 200 and stops reading once the buffer reaches MAX_PAGE_BYTES.
 */
package com.mp3.lagu.pop.sunda.terbaru.populer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's statistics from its server's SHOUTcast-style /7.html page: current
 * listeners, status, peak, maximum and unique listeners, bitrate and the song title, separated
 * by commas. Anything else, a failed connection included, gives StreamMetadata.empty().
 */
public class StreamInfoTask extends MetadataTask<String>
{
    /**
     * Applies separately to connecting and to each read.
     */
    private static final int TIMEOUT_MILLIS = 10000;
    /**
     * Reading stops once at least this many bytes are buffered, which bounds the text kept in
     * memory.
     */
    private static final int MAX_PAGE_BYTES = 4096;

    /**
     * Told of the statistics of one stream, or of an error with its code.
     */
    public interface DownloadCallback
    {
        void onMetadata(StreamMetadata metadata);

        void onError(String uri, int errorCode);
    }

    public StreamInfoTask(MetadataTaskListener listener)
    {
        super(listener);
    }

    @Override
    protected Object doInBackground(String... uris)
    {
        url = uris[0];
        try
        {
            URL stream = new URL(url);
            // The check is a prefix test, so https uris pass as well as http ones.
            if (!stream.getProtocol().startsWith("http"))
                return StreamMetadata.empty();
            // getPort is -1 when the uri names no port, and the URL then uses the protocol's
            // default. The stream uri's own path and query are not used.
            String page = fetch(new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html"));
            if (page == null || isCancelled())
                return StreamMetadata.empty();
            // The limit of 7 keeps commas inside the title: 12,1,40,100,30,128,Song, Live splits
            // into six numbers and the title "Song, Live".
            String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
            if (fields.length < 7)
                return StreamMetadata.empty();
            return new StreamMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        }
        catch (IOException | NumberFormatException e)
        {
            return StreamMetadata.empty();
        }
    }

    /**
     * The page's first bytes, or null when the server has no such page.
     */
    private static String fetch(URL page) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        // Servers answer other clients with the stream instead of the page.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try
        {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int count; bytes.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) > 0; )
                bytes.write(buffer, 0, count);
            in.close();
            return bytes.toString("UTF-8");
        }
        finally
        {
            connection.disconnect();
        }
    }
}
