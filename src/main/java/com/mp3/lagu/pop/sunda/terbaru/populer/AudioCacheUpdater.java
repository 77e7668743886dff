/*
 * Marks one download as finished in a cache map and writes that map to its file, then reports
 * SAVED or ERROR by local broadcast with the request's extras. The map is the one registered with
 * AudioCacheService under the given name; if none is registered, it is read from the file, or
 * created empty when there is no file. Like AudioCacheSaver, it holds the shared saving
 * notification in the foreground while requests run.
 */
package com.mp3.lagu.pop.sunda.terbaru.populer;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download (KEY downloaded to PATH) in the cache file
 * AUDIO_CACHE_FILENAME, which is not the one AudioCacheService has open, and saves that file.
 * Answers SAVED or ERROR with the request's extras, in the foreground.
 */
public class AudioCacheUpdater extends IntentService
{
    private static final String PREFIX = "com.mp3.lagu.pop.sunda.terbaru.populer.";

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        startForeground(R.id.audio_cache_save_notification, AudioCacheSaver.savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * A registered map is updated in place; otherwise the file is read, or a new map started
     * when there is no file yet.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Any other action, or a null intent, returns without a broadcast, so its sender gets no
        // answer.
        if (intent == null || !(PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction()))
            return;
        String fileName = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        String path = intent.getStringExtra(PREFIX + "extra.PATH");
        String result = "ERROR";
        // A missing or empty file name, or a null key or path, skips straight to an ERROR
        // broadcast and leaves the file untouched.
        if (fileName != null && fileName.length() > 0 && key != null && path != null)
        {
            try
            {
                File file = getFileStreamPath(fileName);
                AudioCacheMap cache = AudioCacheService.getCacheMap(fileName);
                // A registered map is preferred, so the change also reaches the map that other
                // code reads in memory; a new map gets the default size and a null second
                // argument.
                if (cache == null)
                    cache = file.exists() ? AudioCacheMap.read(file)
                        : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                // Only the last path segment is stored, for example "song.mp3" from
                // ".../cache/song.mp3", since the record names a file inside the cache folder.
                cache.setItemFileName(key, new File(path).getName());
                cache.setItemFlag(key, true);
                cache.setItemState(key, CacheItem.CacheItemState.DOWNLOADED);
                // The file is written even when the map came from the registry; an IOException
                // from read or write yields ERROR.
                cache.write(file);
                result = "SAVED";
            }
            catch (IOException e)
            {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
