/*
 * Base for the metadata AsyncTasks: a subclass sets url and returns either a StreamMetadata or a
 * TrackInfo, possibly null, from doInBackground, and onPostExecute routes that object to the
 * listener method for its type.
 */
package com.mp3.lagu.pop.sunda.terbaru.populer;

import android.os.AsyncTask;

/**
 * Looks up a track's metadata off the main thread and tells its listener once, on the main
 * thread; a cancelled task tells nothing. Every lookup that is not cancelled ends in a call, with
 * empty results when nothing was found.
 */
public abstract class MetadataTask<Params> extends AsyncTask<Params, Void, Object>
{
    public interface MetadataTaskListener
    {
        /** A file's or an asset's tags, or null when none could be read. */
        void onGetMetadataFinished(TrackInfo info, String url);

        /** A live stream's statistics, or StreamMetadata.empty(). */
        void onGetStreamMetadataFinished(StreamMetadata metadata, String url);
    }

    /**
     * Called without a null check, so it must not be null.
     */
    final MetadataTaskListener listener;
    /** The uri looked up; null for an asset. */
    String url;

    MetadataTask(MetadataTaskListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(Object result)
    {
        // Anything that is not a StreamMetadata, null included, is cast to TrackInfo and goes to
        // onGetMetadataFinished.
        if (result instanceof StreamMetadata)
            listener.onGetStreamMetadataFinished((StreamMetadata) result, url);
        else
            listener.onGetMetadataFinished((TrackInfo) result, url);
    }
}
