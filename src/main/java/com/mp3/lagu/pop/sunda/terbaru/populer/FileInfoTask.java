/*
 * Reads tags with MediaMetadataRetriever on the worker thread and returns a TrackInfo, or null on
 * failure, which MetadataTask passes to onGetMetadataFinished.
 */
package com.mp3.lagu.pop.sunda.terbaru.populer;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a file on this device or on a web server.
 */
public class FileInfoTask extends MetadataTask<String>
{
    public FileInfoTask(MetadataTaskListener listener)
    {
        super(listener);
    }

    @Override
    protected Object doInBackground(String... uris)
    {
        // Kept for onPostExecute, which hands it back with the result.
        url = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            if (url.startsWith("http://") || url.startsWith("https://"))
                retriever.setDataSource(url, new HashMap<String, String>());
            else
                retriever.setDataSource(url.startsWith("file://") ? url.substring("file://".length()) : url);
            return new TrackInfo(retriever);
        }
        catch (RuntimeException e)
        {
            // Unreadable sources throw runtime exceptions; the listener then receives null.
            return null;
        }
        finally
        {
            try
            {
                retriever.release();
            }
            catch (IOException e)
            {
                // nothing left to free
            }
        }
    }
}
