/*
 * Runs MediaMetadataRetriever on the first AssetFileDescriptor off the main thread and hands
 * MetadataTask either a TrackInfo or null.
 */
package com.mp3.lagu.pop.sunda.terbaru.populer;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset. The task closes the descriptor it is given.
 */
public class AssetInfoTask extends MetadataTask<AssetFileDescriptor>
{
    public AssetInfoTask(MetadataTaskListener listener)
    {
        super(listener);
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... assets)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // The offset and length pick out the asset's bytes inside the package file; the
            // descriptor on its own refers to the whole file.
            retriever.setDataSource(assets[0].getFileDescriptor(), assets[0].getStartOffset(), assets[0].getLength());
            return new TrackInfo(retriever);
        }
        catch (RuntimeException e)
        {
            // Media the retriever rejects gives null instead of an exception.
            return null;
        }
        finally
        {
            // Release and close run on success and failure alike, and only after TrackInfo has
            // finished reading from the retriever.
            try
            {
                retriever.release();
                assets[0].close();
            }
            catch (IOException e)
            {
                // nothing left to free
            }
        }
    }
}
