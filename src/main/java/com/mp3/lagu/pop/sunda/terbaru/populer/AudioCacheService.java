/*
 * Keeps one active audio cache map, tied to a cache file name, and runs its downloads, loads and
 * saves by starting separate services and listening for their local broadcasts. Public calls such
 * as queueDownload, selectFile and deleteCachedFile change the active map and start work. The four
 * inner receivers take the results, update the map and the shared name fields, and re-send
 * AudioCache broadcasts to the rest of the app. Cache maps are shared through a static registry
 * keyed by file name, which is how a map is found again when a file is reselected or a load
 * finishes. A download started by queueDownload raises activeDownloads and holds the foreground
 * notification; each counted end lowers it, and at zero the service saves changed data and leaves
 * the foreground.
 */
package com.mp3.lagu.pop.sunda.terbaru.populer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Most controller methods near the end delegate to currentCache and fall back to an empty string,
 * false or an empty item when it is null, which is the case after onDestroy has run.
 */
public class AudioCacheService extends Service implements AudioCacheController
{
    /**
     * One id is used both for startForeground and for the progress updates, so notify() rewrites
     * the foreground notification in place instead of adding a second one.
     */
    private static final int NOTIFICATION_ID = R.id.audio_download_notification;

    /**
     * Static, so it outlives a single service instance and is shared by every caller of
     * putCacheMap and getCacheMap; created lazily on the first put, so getCacheMap must handle a
     * null registry.
     */
    private static Map<String, AudioCacheMap> cacheRegistry = null;

    /**
     * A null cache removes the entry instead of storing it, because ConcurrentHashMap accepts no
     * null values; a null or empty name is ignored. For example putCacheMap("a", null) deletes the
     * map for "a" and putCacheMap("", map) does nothing.
     */
    public static final void putCacheMap(String filename, AudioCacheMap cache)
    {
        if (filename != null && filename.length() > 0)
        {
            if (cacheRegistry == null)
                cacheRegistry = new ConcurrentHashMap<>();
            if (cacheRegistry != null)
            {
                if (cache != null)
                    cacheRegistry.put(filename, cache);
                else
                    cacheRegistry.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, for a registry that was never created, and for an
     * unknown name; callers such as setCurrentFile treat null as "not loaded yet".
     */
    public static final AudioCacheMap getCacheMap(String filename)
    {
        AudioCacheMap cache = null;

        if (filename != null && filename.length() > 0)
            if (cacheRegistry != null)
                cache = cacheRegistry.get(filename);

        return cache;
    }
    /**
     * Value passed as the first constructor argument of every AudioCacheMap this service creates,
     * so a change here affects the field initializer, setCurrentFile and onCreate alike.
     */
    static int getDefaultCacheSize()
    {
        return 1024;
    }
    /**
     * Receive the results of a download
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        /**
         * Each branch reacts only when the download belongs to the active cache file or the active
         * map already holds the URL; other downloads are otherwise ignored here, except that a
         * DOWNLOADED result is still passed on to the cache file that started it.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // The file name is the AUDIO_CACHE_FILENAME that queueDownload put into the download
            // request, so comparing it with currentFileName shows whether the active file started
            // this download.
            final String filename = intent.getStringExtra(
                    "com.mp3.lagu.pop.sunda.terbaru.populer.extra.AUDIO_CACHE_FILENAME");
            // The download was started for the current cache file
            final boolean isCurrent = filename != null && filename.equals(currentFileName);

            // This branch has no return, but the action matches none of the later checks, so
            // nothing else runs. The URL is added to pendingDownloads, which makes a later end
            // result for it count against activeDownloads.
            if ("com.mp3.lagu.pop.sunda.terbaru.populer.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    // The contains check also accepts downloads started for another cache file, as
                    // long as the active map has an entry for the same URL.
                    if (isCurrent || currentCache.contains(fromUri))
                    {
                        String toPath = intent.getStringExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.TO_PATH");
                        currentCache.setItemState(fromUri, CacheItem.CacheItemState.DOWNLOADING);
                        addPendingDownload(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }

            // A finished download sets the downloaded flag and the DOWNLOADED state, may start
            // playback, and releases one count of activeDownloads; a download started for another
            // file is also written into that file through the updater service.
            if ("com.mp3.lagu.pop.sunda.terbaru.populer.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrent || currentCache.contains(fromUri))
                    {
                        String toPath = intent.getStringExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.TO_PATH");
                        currentCache.setItemFlag(fromUri, true);
                        currentCache.setItemState(fromUri, CacheItem.CacheItemState.DOWNLOADED);
                        // The caller intent can contain PendingIntents which should be fired
                        boolean forAutoplay = intent.getBooleanExtra(
                                "com.mp3.lagu.pop.sunda.terbaru.populer.extra.AUTOPLAY", false);
                        // A cancelled PendingIntent is ignored so that the counting and broadcasts
                        // below still run.
                        if (forAutoplay)
                        {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(
                                    "com.mp3.lagu.pop.sunda.terbaru.populer.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null)
                            {
                                try
                                {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException ex)
                                {
                                    // ignore
                                }
                            }
                        }
                        // Must be worked out before the URL is removed from pendingDownloads
                        // below; after removal isPending would return false and a pending download
                        // from another file would never release its count.
                        boolean clearDownload = isCurrent ? true : isPending(fromUri);
                        // The set is dropped to null once empty, matching the lazy creation in
                        // addPendingDownload and the null check in isPending.
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (clearDownload)
                        {
                            // Example: two downloads queued give activeDownloads 2; the first end
                            // leaves 1 and the notification stays, the second gives 0, so the
                            // cache is saved if changed and stopForeground(true) removes the
                            // notification. The clamp keeps extra ends from driving the count
                            // below zero.
                            --activeDownloads;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Record the download in the cache file that started it
                    if (!isCurrent)
                    {
                        // Runs even when the block above has already handled the URL, because the
                        // cache file named in the result is not the active one and needs its own
                        // record of the download.
                        String toPath = intent.getStringExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.TO_PATH");
                        if (filename != null && filename.length() > 0
                                && fromUri != null && fromUri.length() > 0
                                && toPath != null && toPath.length() > 0)
                        {
                            // All extras of the result, autoplay ones included, are copied first;
                            // the three putExtra calls after that override the name, key and path.
                            // The outcome arrives as an AudioCacheUpdater broadcast handled by
                            // AudioCacheUpdaterReceiver.
                            Intent updaterService = new Intent(
                                    "com.mp3.lagu.pop.sunda.terbaru.populer.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null)
                                updaterService.putExtras(intent.getExtras());
                            updaterService.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterService.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.KEY", fromUri);
                            updaterService.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.PATH", toPath);
                            ContextCompat.startForegroundService(
                                    AudioCacheService.this,
                                    updaterService);
                        }
                    }
                }
                return;
            }

            // Progress only updates the notification; the item state in the map is left as it is.
            if ("com.mp3.lagu.pop.sunda.terbaru.populer.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrent || currentCache.contains(fromUri))
                    {
                        long progressBytes = intent.getLongExtra(
                                "com.mp3.lagu.pop.sunda.terbaru.populer.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra(
                                "com.mp3.lagu.pop.sunda.terbaru.populer.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.TO_PATH");
                        // Show only the file name of the target path
                        if (toPath == null)
                            toPath = "";
                        // Example: "/music/a/song.mp3" becomes "song.mp3"; a backslash is searched
                        // only when the path has no slash, and a path with neither stays whole.
                        int index = toPath.lastIndexOf('/');
                        if (index < 0)
                            index = toPath.lastIndexOf('\\');
                        if (index >= 0)
                            toPath = toPath.substring(index + 1);
                        // The builder is cached and shared, so setContentText changes it for later
                        // builds too; queueDownload resets the text to an empty string for each
                        // new download.
                        Notification notification = getNotificationBuilder()
                                .setContentText(toPath)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        notificationManager.notify(NOTIFICATION_ID, notification);
                    }
                }
                return;
            }

            // A download was cancelled
            if ("com.mp3.lagu.pop.sunda.terbaru.populer.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrent || currentCache.contains(fromUri))
                    {
                        currentCache.setItemState(fromUri, CacheItem.CacheItemState.CANCELLED);
                        if (isCurrent || isPending(fromUri))
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }

            // Download error
            if ("com.mp3.lagu.pop.sunda.terbaru.populer.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrent || currentCache.contains(fromUri))
                    {
                        currentCache.setItemState(fromUri, CacheItem.CacheItemState.ERROR);
                        String errorMessage = intent.getStringExtra(
                                "com.mp3.lagu.pop.sunda.terbaru.populer.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mp3.lagu.pop.sunda.terbaru.populer.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.FILE", errorMessage);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        else
                            broadcastError();
                        // Counting follows the same rule as a cancel: only downloads of the active
                        // file or ones in pendingDownloads lower activeDownloads.
                        if (isCurrent || isPending(fromUri))
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }
        }
    }
    /**
     * Receive the results of a cache save
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        /**
         * Only results for saverFileName count, so a result for an older save whose name was
         * replaced by a newer startSaver call is ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mp3.lagu.pop.sunda.terbaru.populer.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                // Send a broadcast only when the file being saved is affected
                String filename = intent.getStringExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.FILENAME");
                if (filename != null && filename.equals(saverFileName))
                {
                    // Setting lastSavedTime makes isChangedSinceSave false until the next status
                    // change raises lastChangeTime; for example a change at 1000 and a save
                    // reported at 1500 leave nothing to save.
                    lastSavedTime = System.currentTimeMillis();
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mp3.lagu.pop.sunda.terbaru.populer.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);
                    // Start a queued load now
                    saverFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0)
                    {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
                return;
            }
            // A save was cancelled
            if ("com.mp3.lagu.pop.sunda.terbaru.populer.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                // A cancelled save does not touch lastSavedTime, so the cache still counts as
                // changed and the next saveIfChanged tries again.
                String filename = intent.getStringExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.FILENAME");
                if (filename != null && filename.equals(saverFileName))
                {
                    broadcastCancelled(filename);
                    // Start a queued load now
                    saverFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0)
                    {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
                return;
            }
            // Save error
            if ("com.mp3.lagu.pop.sunda.terbaru.populer.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                // Same as the cancel branch apart from the broadcast: the changed state remains
                // and a queued load still starts.
                String filename = intent.getStringExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.FILENAME");
                if (filename != null && filename.equals(saverFileName))
                {
                    broadcastError();
                    // Start a queued load now
                    saverFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0)
                    {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }
    /**
     * Receive the results of a cache load
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        /**
         * Results carrying the MERGE_AND_DELETE extra come from mergeAndDelete and are never
         * checked against loadingFileName; plain results come from startLoader and must match the
         * file being loaded.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mp3.lagu.pop.sunda.terbaru.populer.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.FILENAME");
                if (filename != null && filename.length() > 0)
                {
                    // Merge the loaded cache and delete its file
                    if (intent.getBooleanExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.MERGE_AND_DELETE", false))
                    {
                        boolean merged = false;
                        // The active file is never merged into itself. The loaded map is taken
                        // from the registry, gets this service's listeners, takes in the old
                        // active map through merge, and becomes the active map under the unchanged
                        // currentFileName.
                        if (!filename.equals(currentFileName))
                        {
                            AudioCacheMap cache = getCacheMap(filename);
                            if (cache != null)
                            {
                                cache.deleteListener = deleteListener;
                                cache.statusListener = broadcastStatusListener;
                                if (cache != currentCache && currentCache != null)
                                    cache.merge(currentCache);
                                currentCache = cache;
                                putCacheMap(currentFileName, currentCache);
                                // Delete the cache file.
                                File file = AudioCacheService.this.getFileStreamPath(filename);
                                final String temp = file.getAbsolutePath();
                                if (file.exists())
                                {
                                    FileDeleteTask task = new FileDeleteTask(
                                            new FileDeleteTask.FileDeleteCallback()
                                            {
                                                @Override
                                                public void onFileDeleted(boolean success)
                                                {
                                                // do not treat cache file deletion as an error
                                                }
                                            });
                                    task.execute(temp);
                                }
                                // Mark that this file has already been merged
                                markNotFound(AudioCacheService.this, filename);
                                merged = true;
                                // The merged map is now registered only under currentFileName; its
                                // old name is dropped so getCacheMap cannot return it for the
                                // deleted file.
                                if (cacheRegistry != null)
                                    cacheRegistry.remove(filename);
                            }
                        }
                        if (merged)
                        {
                            // Raising lastChangeTime makes the next saveIfChanged write the merged
                            // result under the active file name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else
                    {
                        // Nothing to do if a different file has been selected meanwhile
                        if (filename.equals(currentFileName))
                        {
                            // setCurrentFile now finds the map registered under this name; when
                            // that map is still the same object as currentCache the merge is
                            // skipped by the identity check there.
                            setCurrentFile(filename, true);
                            if (filename.equals(queuedFileName))
                                queuedFileName = "";
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // loadingFileName is cleared only in this case, so startLoader keeps
                            // refusing a second load for the same name until a load result arrives
                            // for it.
                            loadingFileName = "";
                        }
                    }
                }
                return;
            }
            // A load was cancelled
            if ("com.mp3.lagu.pop.sunda.terbaru.populer.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.FILENAME");
                // Cancel results for a file that is not the one being loaded are ignored.
                if (filename != null && filename.equals(loadingFileName))
                {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
                return;
            }
            if ("com.mp3.lagu.pop.sunda.terbaru.populer.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.FILENAME");
                // A file to be merged does not exist: do not try again
                if (intent.getBooleanExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.MERGE_AND_DELETE", false))
                {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }
                if (filename != null && filename.equals(loadingFileName))
                {
                    broadcastError();
                    loadingFileName = "";
                }
                return;
            }
            // A failed merge is neither reported nor marked, so a later mergeAndDelete call for
            // the same file will try again.
            if ("com.mp3.lagu.pop.sunda.terbaru.populer.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.FILENAME");
                // Report only for the loading file, not merge and delete
                if (!intent.getBooleanExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.MERGE_AND_DELETE", false)
                        && filename != null && filename.equals(loadingFileName))
                {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }
    /**
     * Receive the results of recording a download in another cache file
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        /**
         * The updater reports on downloads that were written into a cache file other than the
         * active one.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mp3.lagu.pop.sunda.terbaru.populer.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.KEY");
                if (fromUri != null && fromUri.length() > 0)
                {
                    String toPath = intent.getStringExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.PATH");
                    boolean forAutoplay = intent.getBooleanExtra(
                            "com.mp3.lagu.pop.sunda.terbaru.populer.extra.AUTOPLAY", false);
                    // Playback is started here because the download finished for a cache file that
                    // was not the active one when the result arrived.
                    if (forAutoplay)
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(
                                "com.mp3.lagu.pop.sunda.terbaru.populer.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                        {
                            try
                            {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException ex)
                            {
                                // ignore
                            }
                        }
                    }
                    // A URL still pending means the downloader receiver did not count it, which
                    // happens when the active map has no entry for it; the count is released here
                    // instead. Example: queue a URL, switch to another file, and the download
                    // finishes: only this branch lowers activeDownloads.
                    if (isPending(fromUri))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        --activeDownloads;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        // Already counted by the downloader receiver, or never counted, so only
                        // the broadcast is sent.
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
                return;
            }
            // The update was cancelled
            if ("com.mp3.lagu.pop.sunda.terbaru.populer.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.KEY");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isPending(fromUri))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            // Error
            if ("com.mp3.lagu.pop.sunda.terbaru.populer.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.KEY");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isPending(fromUri))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Name of the cache file the active map belongs to; empty until selectFile or a load chooses
     * one.
     */
    private String currentFileName = "";
    /**
     * Name of the save in flight, or empty; startSaver uses it to drop a second request for the
     * same name, and saver results are matched against it.
     */
    private String saverFileName;
    /**
     * Name of the load in flight, or empty; startLoader refuses another load for the same name
     * while it is set.
     */
    private String loadingFileName;
    /**
     * A load waiting for a save to finish; the saver receiver starts it once the save ends,
     * whatever the outcome.
     */
    private String queuedFileName = "";
    /**
     * Time of the last item status change, compared with lastSavedTime to decide whether the cache
     * needs saving.
     */
    private long lastChangeTime;
    private long lastSavedTime;
    // Number of downloads holding the foreground notification
    private int activeDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    // Sends the audio cache broadcasts
    LocalBroadcastManager broadcastManager;
    /**
     * Set on every map made active, so file deletions done by the map itself are reported as
     * DELETED or as an error message broadcast.
     */
    private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener()
    {
        @Override
        public void onDeleted(String filename, String path, boolean success)
        {
            if (success)
            {
                broadcastDeleted(filename, path);
            }
            else
            {
                broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Field initializers run in order before onCreate, so deleteListener must stay declared above
     * this line or a null listener would be passed in.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
    /**
     * Each change raises lastChangeTime, which is what makes saveIfChanged and ONLY_IF_CHANGED
     * saves do work, then broadcasts the change and forwards it to statusListener when one is set.
     */
    private AudioCacheController.CacheStatusListener broadcastStatusListener = new AudioCacheController.CacheStatusListener()
    {
        @Override
        public void onStatusChanged(String filename, CacheItem.CacheItemState state)
        {
            lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastStatusChange(filename, state);
            if (statusListener != null)
            {
                statusListener.onStatusChanged(filename, state);
            }
        }
    };
    // Downloads of this service that have not finished yet
    private Set<String> pendingDownloads;
    /**
     * A receiver field is non-null only while it is registered; onCreate registers a receiver only
     * when its field is null and onDestroy sets it back to null.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheController.CacheStatusListener statusListener;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Without a registered map a fresh empty map becomes active at once and a load is started; the
     * merge flag has no effect then. With a registered map, merge true folds the previous active
     * map into it before the switch.
     */
    private void setCurrentFile(String filename, boolean merge)
    {
        AudioCacheMap cache = getCacheMap(filename);
        if (cache == null)
        {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            currentCache.statusListener = broadcastStatusListener;
            putCacheMap(filename, currentCache);
            startLoader(filename);
        }
        else
        {
            cache.deleteListener = deleteListener;
            cache.statusListener = broadcastStatusListener;
            if (merge)
            {
                if (currentCache != null && cache != currentCache)
                    cache.merge(currentCache);
            }
            currentCache = cache;
        }
        // Set after the map is chosen, so a loader result for this name can match currentFileName.
        currentFileName = filename;
    }

    /**
     * Set semantics make adding a URL twice harmless, as happens when queueDownload adds it and
     * the DOWNLOADING result adds it again.
     */
    private void addPendingDownload(String url)
    {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(url);
    }

    /**
     * Built once and reused for every download notification; the channel id must match the channel
     * created in onCreate on Android 8 and later, and setOnlyAlertOnce keeps progress updates from
     * alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Called once per download that starts. Every DOWNLOADED, CANCELLED or ERROR result that ends a
     * counted download decrements activeDownloads again.
     */
    private void showForegroundNotification(Notification notification)
    {
        // startForeground with the same id replaces the shown notification, so only the count
        // grows with each download.
        activeDownloads++;
        startForeground(NOTIFICATION_ID, notification);
    }

    /**
     * Strict comparison: a change and a save with the same timestamp count as saved.
     */
    private boolean isChangedSinceSave()
    {
        return lastChangeTime > lastSavedTime;
    }
    // Save if the cache has changed since the last save
    private void saveIfChanged()
    {
        if (isChangedSinceSave())
        {
            System.currentTimeMillis();
            // Goes through startSaver, so nothing happens while a save for the same name is still
            // running or when no file name has been chosen.
            startSaver(currentFileName, currentCache);
        }
    }
    // Register and save the current cache
    private void persistCurrent()
    {
        // Keeping the outgoing map registered lets setCurrentFile reuse it if this file is
        // selected again, instead of starting a load.
        putCacheMap(currentFileName, currentCache);
        saveFile(currentFileName);
    }
    // Save the current cache under the given file name
    private void saveFile(String filename)
    {
        startSaver(filename, currentCache);
    }

    /**
     * The saver intent carries only the file name, so the map is registered under that name first.
     * A request for another name while a save runs replaces saverFileName, and the older save's
     * results are then ignored by the saver receiver.
     */
    private void startSaver(String filename, AudioCacheMap cache)
    {
        if (filename != null && filename.length() > 0 && cache != null)
        {
            if (!filename.equals(saverFileName))
            {
                Intent cacheSaver = new Intent(this, AudioCacheSaver.class);
                putCacheMap(filename, cache);
                cacheSaver.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.FILENAME", filename);
                saverFileName = filename;
                ContextCompat.startForegroundService(this, cacheSaver);
            }
        }
    }

    /**
     * Both loadingFileName and the queued name are updated before or after the start; a matching
     * queued name is cleared so the saver receiver does not start the same load again.
     */
    final void startLoader(String filename)
    {
        // Do not start a load if there is another load active for the same file
        if (filename != null && filename.length() > 0)
        {
            if (!filename.equals(loadingFileName))
            {
                Intent cacheLoader = new Intent(this, AudioCacheLoader.class);
                cacheLoader.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.FILENAME", filename);
                loadingFileName = filename;
                startService(cacheLoader);
                if (filename.equals(queuedFileName))
                    queuedFileName = "";
            }
        }
    }

    /**
     * Null-safe: a null key or an empty set both answer false.
     */
    final boolean isPending(String key)
    {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Every AudioCache broadcast carries CATEGORY_DEFAULT, so an IntentFilter that listens for it
     * must list that category or it will not match.
     */
    void broadcastDownloading(String fromUri, String toPath)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mp3.lagu.pop.sunda.terbaru.populer.AudioCache.broadcast.DOWNLOADING");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent from the downloader receiver for active-file downloads and from the updater receiver
     * for downloads written into another file.
     */
    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mp3.lagu.pop.sunda.terbaru.populer.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }
    // Broadcast that a cache file was loaded
    final void broadcastLoaded(String filename)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mp3.lagu.pop.sunda.terbaru.populer.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }
    // Broadcast an error.
    final void broadcastError()
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mp3.lagu.pop.sunda.terbaru.populer.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcast);
    }
    // Broadcast an error with a message.
    final void broadcastErrorMessage(String filename, String error)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mp3.lagu.pop.sunda.terbaru.populer.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.ERROR_MESSAGE", error);
        broadcast.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.FILE", filename);
        broadcastManager.sendBroadcast(broadcast);
    }
    // Broadcast that a cache load or save was cancelled
    final void broadcastCancelled(String filename)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mp3.lagu.pop.sunda.terbaru.populer.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }
    // Broadcast that a downloaded file was deleted
    final void broadcastDeleted(String filename, String path)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mp3.lagu.pop.sunda.terbaru.populer.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.FROM_URI", filename);
        broadcast.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcast);
    }
    // Broadcast a change of an item's status
    final void broadcastStatusChange(String filename, CacheItem.CacheItemState state)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mp3.lagu.pop.sunda.terbaru.populer.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.STATUS", state.name());
        broadcast.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.FILE", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent by queueDownload when an entry is flagged downloaded and its file still exists, instead
     * of starting a new download.
     */
    final void broadcastAlreadyInCache(String fromUri, String toPath)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mp3.lagu.pop.sunda.terbaru.populer.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    public IBinder onBind(Intent intent)
    {
        // A new binder wrapping this service is made for each onBind call.
        return new AudioBinder<>(this);
    }

    public void onCreate()
    {
        super.onCreate();
        // Must come first: the receiver registrations below and every broadcast method use
        // broadcastManager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Downloads go to the app's own Music folder, which needs no storage permission.
        AudioCacheMap.cacheFolder = getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android 8; earlier versions ignore the channel id
        // given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The map built by the field initializer has no status listener yet; it is replaced when
        // null or when it is AudioCacheMap.BASE_CACHE, and then given broadcastStatusListener.
        if (currentCache == null || currentCache == AudioCacheMap.BASE_CACHE)
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        currentCache.statusListener = broadcastStatusListener;
        if (downloaderReceiver == null)
        {
            IntentFilter downloaderFilter = new IntentFilter(
                    "com.mp3.lagu.pop.sunda.terbaru.populer.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.mp3.lagu.pop.sunda.terbaru.populer.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.mp3.lagu.pop.sunda.terbaru.populer.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.mp3.lagu.pop.sunda.terbaru.populer.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.mp3.lagu.pop.sunda.terbaru.populer.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }
        if (saverReceiver == null)
        {
            IntentFilter saverFilter = new IntentFilter(
                    "com.mp3.lagu.pop.sunda.terbaru.populer.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.mp3.lagu.pop.sunda.terbaru.populer.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.mp3.lagu.pop.sunda.terbaru.populer.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Starting from an empty name rather than null gives the saver checks a defined
                // value.
                saverFileName = "";
            }
        }
        if (loaderReceiver == null)
        {
            IntentFilter loaderFilter = new IntentFilter(
                    "com.mp3.lagu.pop.sunda.terbaru.populer.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.mp3.lagu.pop.sunda.terbaru.populer.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.mp3.lagu.pop.sunda.terbaru.populer.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.mp3.lagu.pop.sunda.terbaru.populer.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null)
        {
            IntentFilter updaterFilter = new IntentFilter(
                    "com.mp3.lagu.pop.sunda.terbaru.populer.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.mp3.lagu.pop.sunda.terbaru.populer.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.mp3.lagu.pop.sunda.terbaru.populer.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    /**
     * Receivers are unregistered first so that no result arrives after currentCache is cleared
     * below.
     */
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing the name before saveIfChanged below lets the final save start even when a
            // save of the same file was still running; its result is no longer received.
            saverFileName = "";
        }
        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName= "";
        }
        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Save changes that have not been written yet
        saveIfChanged();
        // The map may stay in the static registry after the service is gone, so its listeners are
        // detached to stop it calling into this instance.
        if (currentCache != null)
        {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    public void onLowMemory()
    {

        super.onLowMemory();
    }

    /**
     * Expects a non-null intent with a non-null action. START_NOT_STICKY asks Android not to
     * recreate the service with a null intent after a kill, which this method could not handle.
     */
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if (action.equals("com.mp3.lagu.pop.sunda.terbaru.populer.AudioCache.action.START"))
        {
            // Nothing to do
        }
        else if (action.equals("com.mp3.lagu.pop.sunda.terbaru.populer.AudioCache.action.SAVE_CACHE"))
        {
            // Without a FILENAME extra the active file is used; if neither exists, the save is
            // dropped by startSaver's empty-name check.
            String filename = intent.getStringExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                filename = currentFileName;
            // Do not save an unchanged cache if only changed caches are saved
            boolean changedOnly = intent.getBooleanExtra(
                    "com.mp3.lagu.pop.sunda.terbaru.populer.extra.ONLY_IF_CHANGED", false);
            // Example: ONLY_IF_CHANGED true with lastChangeTime 1000 and lastSavedTime 1500 saves
            // nothing; without the extra the save always starts unless one for the same name is
            // running.
            if (!changedOnly || isChangedSinceSave())
                saveFile(filename);
        }
        else if (action.equals("com.mp3.lagu.pop.sunda.terbaru.populer.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                filename = currentFileName;
            // Same fallback to the active file as SAVE_CACHE; an empty result makes startLoader do
            // nothing.
            startLoader(filename);
        }

        else if (action.equals("com.mp3.lagu.pop.sunda.terbaru.populer.AudioCache.action.SET_ITEM"))
        {
        }
        else if (action.equals("com.mp3.lagu.pop.sunda.terbaru.populer.AudioCache.action.DOWNLOAD"))
        {
            // Missing boolean extras read as false, and a missing AUTOPLAY_INTENT reads as null.
            queueDownload(intent.getStringExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.FROM_URI"),
                    intent.getBooleanExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.AUTOPLAY", false),
                    (PendingIntent) intent.getParcelableExtra(
                            "com.mp3.lagu.pop.sunda.terbaru.populer.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.mp3.lagu.pop.sunda.terbaru.populer.AudioCache.action.DELETE"))
        {
            String filename = intent.getStringExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.FROM_URI");
            // The DELETE action takes the item's URL from FROM_URI, like the download actions.
            deleteCachedFile(filename);
        }

        return START_NOT_STICKY;
    }

    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }
    @Override

    public boolean onUnbind(Intent intent)
    {
        // Allow rebinds
        return true;
    }

    /**
     * Expects a non-null name. The loader is started directly rather than through startLoader, so
     * loadingFileName is left alone and a merge neither blocks nor is blocked by a normal load.
     */
    public void mergeAndDelete(String filename)
    {

        if (filename.length() > 0 && !isMarkedNotFound(this, filename))
        {
            // Never merge the current file
            if (!filename.equals(currentFileName))
            {
                Intent cacheLoader = new Intent(this, AudioCacheLoader.class);
                cacheLoader.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.FILENAME", filename);
                cacheLoader.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.MERGE_AND_DELETE", true);
                startService(cacheLoader);
            }
        }
    }
    /**
     * Stored in the app's private preferences file "AudioCacheService" under "notfound_" plus the
     * name, so "old.cache" becomes "notfound_old.cache"; apply() writes in the background. The
     * mark is only set in this class, never cleared.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            SharedPreferences preferences = context.getSharedPreferences(
                    "AudioCacheService", MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    String key = "notfound_".concat(filename);
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }
    /**
     * Answers true only for a name marked by markNotFound; an empty or null name answers false.
     */
    private static boolean isMarkedNotFound(Context context, String filename)
    {
        boolean found = false;
        if (filename != null && filename.length() > 0)
        {
            SharedPreferences preferences = context.getSharedPreferences(
                    "AudioCacheService", MODE_PRIVATE);
            if (preferences != null)
            {
                String key = "notfound_".concat(filename);
                found = preferences.getBoolean(key, false);
            }
        }
        return found;
    }

    /**
     * Expects a non-null name. Leaving a named file saves it and switches without merging; with no
     * named file yet, items gathered in the initial unnamed map are merged into the chosen file.
     */
    public void selectFile(String filename)
    {
        if (filename.length() > 0)
        {
            // Same cache already in use.
            if (currentCache == null || !filename.equals(currentFileName))
            {
                if (currentCache != null && currentFileName != null && currentFileName.length() > 0)
                {
                    // Save the current file before activating a new file.
                    persistCurrent();
                    setCurrentFile(filename, false);
                }
                else
                {
                    setCurrentFile(filename, true);
                }
            }
        }
    }
    /**
     * Only QUEUED or DOWNLOADING items are cancelled; the downloader's CANCELLED broadcast then
     * sets the state and releases the download count.
     */
    public void cancelDownload(String url)
    {
        if (currentCache != null && url != null && url.length() > 0)
        {
            CacheItem.CacheItemState state = currentCache.getItemState(url);
            // Only queued or running downloads can be cancelled
            if (state == CacheItem.CacheItemState.QUEUED || state == CacheItem.CacheItemState.DOWNLOADING)
            {
                Intent intent = new Intent("com.mp3.lagu.pop.sunda.terbaru.populer.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.FROM_URI", url);
                intent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Returns true once a delete is accepted (downloads enabled and the item flagged downloaded),
     * before the file is actually gone; a failed delete is reported only through the error
     * broadcast. A missing file resets the item at once without any broadcast.
     */
    public boolean deleteCachedFile(final String filename)
    {
        boolean okToDelete = false;
        if (currentCache != null && filename != null && filename.length() > 0)
        {
            okToDelete = true;
            if (!DownloadPreferences.isDownloadEnabled())
            {
                okToDelete = false;
            }
            else if (!currentCache.isDownloaded(filename))
            {
                okToDelete = false;
            }
            if (okToDelete)
            {
                // An empty or null path leaves the item unchanged although the method still
                // returns true.
                final String path = currentCache.getAbsolutePath(filename);
                if (path != null && path.length() > 0)
                {
                    File file = new File(path);
                    if (file.exists())
                    {
                        FileDeleteTask task = new FileDeleteTask(
                                new FileDeleteTask.FileDeleteCallback()
                                {
                                    @Override
                                    public void onFileDeleted(boolean success)
                                    {
                                        // The callback reads currentCache when the task finishes,
                                        // so a file switch in the meantime makes it update the
                                        // newly active map.
                                        if (success)
                                        {
                                            currentCache.setItemFlag(filename, false);
                                            currentCache.setItemState(filename, CacheItem.CacheItemState.READY);
                                            broadcastDeleted(filename, path);
                                        }
                                        else
                                        {
                                            broadcastErrorMessage(filename,
                                                    getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                });
                        task.execute(path);
                    }
                    else
                    {
                        currentCache.setItemFlag(filename, false);
                        currentCache.setItemState(filename, CacheItem.CacheItemState.READY);
                    }
                }
            }
        }
        return okToDelete;
    }

    /**
     * Returns CacheItem.emptyItem() when no map is active.
     */
    public CacheItem getItem(String fromUri)
    {
        if (currentCache != null)
        {
            return currentCache.getItem(fromUri);
        }
        return CacheItem.emptyItem();
    }

    /**
     * Returns true when the URL is already pending, already on disk, or a download was started;
     * false when no map is active, the URL is empty, or downloads are disabled. A repeat call for
     * a pending URL does not raise activeDownloads again.
     */
    public boolean queueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        // Do not download this URL if it is already being downloaded
        if (isPending(fromUri))
        {
            return true;
        }
        if (currentCache != null && fromUri != null && fromUri.length() > 0)
        {
            // Overwriting downloads ignore previous entries
            if (!overwrite && currentCache.isDownloaded(fromUri))
            {
                // The downloaded flag alone is not trusted: the file is checked on disk, and a
                // missing file falls through to a new download.
                String toPath = currentCache.getAbsolutePath(fromUri);
                // Double check that the file exists in audio folder.
                File file = new File(toPath);
                if (file.exists())
                {
                    // Setting READY fires the status listener, so the change also raises
                    // lastChangeTime and sends a status broadcast.
                    currentCache.setItemState(fromUri, CacheItem.CacheItemState.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    // A cached track plays at once when play was asked for.
                    if (autoplay && autoplayIntent != null)
                    {
                        try
                        {
                            autoplayIntent.send();
                        }
                        catch (PendingIntent.CanceledException ex)
                        {
                            // ignore
                        }
                    }
                    return true;
                }
                // If the file does NOT exist, it needs to be downloaded again.
            }
            if (DownloadPreferences.isDownloadEnabled())
            {
                // The target folder is created before the download starts; mkdirs does nothing
                // when it already exists.
                currentCache.setItemState(fromUri, CacheItem.CacheItemState.QUEUED);
                File dir = new File(currentCache.getCachePath());
                dir.mkdirs();
                String fileName = currentCache.generateFileName(fromUri);
                // The generated name must be stored before getAbsolutePath is called below,
                // because the target path is taken from the item's file name.
                currentCache.setItemFileName(fromUri, fileName);
                // The download runs in a separate service
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.TO_PATH",
                        currentCache.getAbsolutePath(fromUri));
                downloadIntent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.AUTOPLAY", autoplay);
                // Retain information about which cache triggered the download
                downloadIntent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.AUDIO_CACHE_FILENAME",
                        currentFileName);
                downloadIntent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.TIMESTAMP",
                        System.currentTimeMillis());
                if (autoplayIntent != null)
                    downloadIntent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.AUTOPLAY_INTENT",
                            autoplayIntent);
                // OVERWRITE is sent as false even for overwrite requests; the overwrite argument
                // only skips the already-downloaded check above.
                downloadIntent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                // An HTML reply is listed as unacceptable so an error page is not saved as audio.
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra(
                        "com.mp3.lagu.pop.sunda.terbaru.populer.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // Only a download that starts holds the foreground notification, so every one
                // is given back by its DOWNLOADED, CANCELLED or ERROR result.
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // The count and foreground start come before startService, and the URL is marked
                // pending after it, so a result always finds the download counted.
                showForegroundNotification(notification);
                startService(downloadIntent);
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Each setter below silently does nothing when no map is active, such as after onDestroy.
     */
    public void setItemProgress(String url, int progress)
    {
        if (currentCache != null)
            currentCache.setItemProgress(url, progress);
    }

    public void setItemStateAndProgress(String url, int progress, CacheItem.CacheItemState state)
    {
        if (currentCache != null)
            currentCache.setItemStateAndProgress(url, progress, state);
    }

    public void setItemState(String url, CacheItem.CacheItemState state)
    {
        if (currentCache != null)
            currentCache.setItemState(url, state);
    }

    public void setItemFlag(String url, boolean downloaded)
    {
        if (currentCache != null)
            currentCache.setItemFlag(url, downloaded);
    }

    public String getCachePath()
    {
        return currentCache != null ? currentCache.getCachePath() : "";
    }

    /**
     * A plain download with no overwrite and no autoplay.
     */
    public boolean downloadFile(String url)
    {
        return queueDownload(url, false, false, null);
    }

    public boolean hasCachedFile(String url)
    {
        // True for any entry in the map, including queued or failed ones; isDownloaded checks the
        // downloaded flag instead.
        return currentCache != null ? currentCache.contains(url) : false;
    }

    public boolean isDownloaded(String url)
    {
        return currentCache != null ? currentCache.isDownloaded(url) : false;
    }

    /**
     * Returns an empty string rather than null when no map is active.
     */
    public String getFilePath(String url)
    {
        return currentCache != null ? currentCache.getAbsolutePath(url) : "";
    }

    public String getFileName(String url)
    {
        return currentCache != null ? currentCache.getFileName(url) : "";
    }
}
