/*
 * An IntentService that loads a saved cache map on its worker thread and reports the outcome
 * through LocalBroadcastManager. The result name becomes the end of the broadcast action, so a
 * receiver registers for one of three actions, and the copied extras tell it which request the
 * answer belongs to.
 */
package com.mp3.lagu.pop.sunda.terbaru.populer;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files, registers its map with AudioCacheService
 * under that name and answers LOADED, FILE_NOT_FOUND or ERROR, with the request's extras. Files
 * are read one at a time, in the order asked.
 */
public class AudioCacheLoader extends IntentService
{
    private static final String PREFIX = "com.mp3.lagu.pop.sunda.terbaru.populer.";

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent is skipped, and nothing is broadcast for it.
        if (intent == null)
            return;
        String fileName = intent.getStringExtra(PREFIX + "extra.FILENAME");
        String result;
        // A missing or empty name is reported as FILE_NOT_FOUND without a lookup.
        File file = fileName != null && fileName.length() > 0 ? getFileStreamPath(fileName) : null;
        if (file == null || !file.exists())
            result = "FILE_NOT_FOUND";
        else
        {
            try
            {
                // The map is registered only after a complete read; a read that throws never
                // reaches putCacheMap, so AudioCacheService keeps what it had.
                AudioCacheService.putCacheMap(fileName, AudioCacheMap.read(file));
                result = "LOADED";
            }
            catch (IOException e)
            {
                result = "ERROR";
            }
        }
        // Example: a successful read sends the action PREFIX +
        // "AudioCacheLoader.broadcast.LOADED".
        Intent broadcast = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets a receiver tell which file the result is for.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
