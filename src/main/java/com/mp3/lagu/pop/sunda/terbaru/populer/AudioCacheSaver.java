/*
 * Saves a cache map that AudioCacheService holds in memory to the app-private file of the same
 * name, on the IntentService worker thread, then reports the outcome by local broadcast.
 * onStartCommand raises the foreground notification before the base class queues the request.
 * onHandleIntent then looks the map up by the FILENAME extra, writes it, and broadcasts an action
 * that ends in SAVED, ERROR or CANCELLED. The notification is removed in onDestroy, which
 * IntentService reaches once its queue has run empty.
 */
package com.mp3.lagu.pop.sunda.terbaru.populer;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that file in the app's
 * files, in the foreground, and answers SAVED, ERROR, or CANCELLED when no map is registered.
 */
public class AudioCacheSaver extends IntentService
{
    /**
     * Prefix of every action and extra name; senders and receivers must build the same strings.
     */
    private static final String PREFIX = "com.mp3.lagu.pop.sunda.terbaru.populer.";

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * On the channel AudioCacheService creates, with an id of its own so stopping it leaves the
     * download notification.
     */
    static Notification savingNotification(Context context)
    {
        return new NotificationCompat.Builder(context, "audio_cache")
            .setContentTitle(context.getString(R.string.status_saving_cache))
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setOngoing(true)
            .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on each start, before super queues the intent, so the service is in the foreground
        // while onHandleIntent runs; the fixed id makes repeated starts reuse one notification.
        startForeground(R.id.audio_cache_save_notification, savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;
        String fileName = intent.getStringExtra(PREFIX + "extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCacheMap(fileName);
        // Stays CANCELLED when no map is registered under the name; no file is touched then.
        String result = "CANCELLED";
        if (cache != null)
        {
            try
            {
                cache.write(getFileStreamPath(fileName));
                result = "SAVED";
            }
            catch (IOException e)
            {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every request extra lets a receiver read back the FILENAME it asked for.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
