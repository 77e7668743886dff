/*
 * Keeps one cache file's items in an access-ordered LinkedHashMap, so every get or put moves a key
 * to the end, and trim removes from the front, where the least recently used key sits. The setters
 * create an item on first use through entry, trim the map back to size and then tell
 * statusListener. Dropping an item that has a download starts a FileDeleteTask and tells
 * deleteListener when it ends. read and write share a versioned binary format: a version, a count,
 * and then per item its key, state name, downloaded flag, file name and progress.
 */
package com.mp3.lagu.pop.sunda.terbaru.populer;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The contents of one cache file: a CacheItem per audio URL. Holds at most size items; the least
 * recently used one is dropped beyond that, and its downloaded file deleted. Every method locks
 * the map, since services and worker threads share it.
 */
public class AudioCacheMap
{
    /**
     * write puts this number first and read checks it first; a file with any other number is
     * rejected.
     */
    private static final int FILE_VERSION = 1;

    /** A shared empty map that AudioCacheService replaces and never changes. */
    static final AudioCacheMap BASE_CACHE = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);

    /**
     * Told when the deletion of an evicted item's file ends, with the item's key, the path deleted
     * and whether the deletion worked.
     */
    public interface CacheDeleteListener
    {
        void onDeleted(String filename, String path, boolean success);
    }

    /**
     * The fields are volatile, so a listener set on one thread is seen by the threads that fire
     * it, without taking the lock.
     */
    volatile CacheDeleteListener deleteListener;
    volatile AudioCacheController.CacheStatusListener statusListener;

    private final int size;
    /**
     * The third argument, true, makes iteration follow access order, which trim relies on to find
     * the eldest entry.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    /**
     * deleteListener may be null; statusListener starts null and is set later.
     */
    AudioCacheMap(int size, CacheDeleteListener deleteListener)
    {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    synchronized boolean contains(String key)
    {
        // containsKey does not count as an access, so this check leaves the LRU order alone.
        return key != null && items.containsKey(key);
    }

    /**
     * A copy of the item, or an empty item for an unknown key.
     */
    synchronized CacheItem getItem(String key)
    {
        // get does count as an access, so reading an item moves it to the newest end.
        CacheItem item = key != null ? items.get(key) : null;
        // An unknown or null key yields CacheItem.emptyItem() instead of null, so getItemState,
        // isDownloaded and getFileName need no null check.
        return item != null ? item.copy() : CacheItem.emptyItem();
    }

    synchronized CacheItem.CacheItemState getItemState(String key)
    {
        return getItem(key).state;
    }

    /**
     * The record alone decides; whether the file still exists is the caller's check.
     */
    synchronized boolean isDownloaded(String key)
    {
        CacheItem item = getItem(key);
        // A flag without a name counts as not downloaded.
        return item.downloaded && item.fileName.length() > 0;
    }

    synchronized String getFileName(String key)
    {
        return getItem(key).fileName;
    }

    /**
     * The path in the cache folder of a key's file, or of a file name given instead of a key;
     * "" for an empty argument.
     */
    synchronized String getAbsolutePath(String keyOrFileName)
    {
        if (keyOrFileName == null || keyOrFileName.length() == 0)
            return "";
        CacheItem item = items.get(keyOrFileName);
        // Example: for a key .../song.mp3 whose item has the fileName song.mp3, the result is the
        // cache path + "/song.mp3"; for an unknown argument x.mp3 it is the cache path + "/x.mp3".
        String fileName = item != null && item.fileName.length() > 0 ? item.fileName : keyOrFileName;
        return getCachePath() + File.separator + fileName;
    }

    /**
     * The folder all maps keep their downloads in, set when AudioCacheService starts; the shared
     * Music folder until then.
     */
    static volatile File cacheFolder;

    /**
     * Not synchronized; cacheFolder is read once into a local, so a concurrent change cannot come
     * between the null check and the use.
     */
    String getCachePath()
    {
        File folder = cacheFolder;
        // The fallback folder lies under the shared Music directory of external storage.
        return folder != null ? folder.getPath()
            : new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "LaguPopSunda").getPath();
    }

    /**
     * The last segment of the URL with only safe characters, made unique among this map's files
     * by a number before the extension.
     */
    synchronized String generateFileName(String key)
    {
        // The query and fragment are dropped first, so the name comes only from the path.
        String name = key.replaceFirst("[?#].*$", "");
        // Trace: .../My Song.mp3?x=1 becomes My Song.mp3, then My_Song.mp3.
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // A URL that ends in a slash leaves nothing, so a fixed base name is used.
        if (name.length() == 0)
            name = "audio";
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a leading dot in the base, so a name like .mp3 has no extension.
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String candidate = name;
        // If My_Song.mp3 belongs to another key, My_Song-1.mp3 is tried, then My_Song-2.mp3, until
        // a name is free; the key's own item never blocks its own name.
        for (int number = 1; isFileNameTaken(candidate, key); number++)
            candidate = base + "-" + number + extension;
        return candidate;
    }

    private boolean isFileNameTaken(String fileName, String key)
    {
        // This is a linear scan over every item; iterating the entry set does not change the
        // access order.
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
            if (!entry.getKey().equals(key) && fileName.equals(entry.getValue().fileName))
                return true;
        return false;
    }

    synchronized void setItemState(String key, CacheItem.CacheItemState state)
    {
        // entry creates the item when it is missing, and that can evict the least recent item.
        entry(key).state = state;
        changed(key);
    }

    synchronized void setItemFlag(String key, boolean downloaded)
    {
        entry(key).downloaded = downloaded;
        changed(key);
    }

    synchronized void setItemFileName(String key, String fileName)
    {
        // Null is stored as "", since other methods call length() on fileName.
        entry(key).fileName = fileName != null ? fileName : "";
        changed(key);
    }

    synchronized void setItemProgress(String key, int progress)
    {
        entry(key).progress = progress;
        changed(key);
    }

    synchronized void setItemStateAndProgress(String key, int progress, CacheItem.CacheItemState state)
    {
        // One lookup and one notification cover both fields, so the listener never sees the new
        // progress with the old state.
        CacheItem item = entry(key);
        item.progress = progress;
        item.state = state;
        changed(key);
    }

    /**
     * Copies the other map's items into this one; the other's item wins, but a download recorded
     * here is kept when the other has none, so its file is not lost.
     */
    void merge(AudioCacheMap other)
    {
        // The other map is copied under its own lock, which is released before this map's lock is
        // taken; the two locks are never held together, so two maps merging into each other cannot
        // deadlock.
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other)
        {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
                copies.put(entry.getKey(), entry.getValue().copy());
        }
        synchronized (this)
        {
            for (Map.Entry<String, CacheItem> entry : copies.entrySet())
            {
                CacheItem mine = items.get(entry.getKey());
                CacheItem theirs = entry.getValue();
                // Example: here the item is downloaded as song.mp3, there it is only QUEUED; the
                // result keeps QUEUED, but with downloaded true and the name song.mp3.
                if (mine != null && mine.downloaded && !theirs.downloaded)
                {
                    theirs.downloaded = true;
                    theirs.fileName = mine.fileName;
                }
                items.put(entry.getKey(), theirs);
                // Trimming after each put keeps size a bound during the merge, and an item merged
                // early can be evicted by the ones merged after it.
                trim();
            }
        }
    }

    private CacheItem entry(String key)
    {
        CacheItem item = items.get(key);
        if (item == null)
        {
            item = new CacheItem();
            items.put(key, item);
            // The new item is the newest, so trim drops older items first.
            trim();
        }
        return item;
    }

    private void changed(String key)
    {
        // The field is read once into a local, because another thread may replace the volatile
        // field between the check and the call.
        AudioCacheController.CacheStatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, items.get(key).state);
    }

    private void trim()
    {
        Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
        // Removes from the eldest end until at most size items remain. Example: with size 2 and
        // the keys a, b, c in access order, a is removed.
        while (items.size() > size && eldest.hasNext())
        {
            final Map.Entry<String, CacheItem> entry = eldest.next();
            eldest.remove();
            // Only items with a recorded download have a file to delete; the others just leave the
            // map.
            if (entry.getValue().downloaded && entry.getValue().fileName.length() > 0)
            {
                // The path is built from the removed entry and captured, so the callback reports
                // the path that was deleted.
                final String path = getCachePath() + File.separator + entry.getValue().fileName;
                new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
                {
                    @Override
                    public void onFileDeleted(boolean success)
                    {
                        // The field is read when the callback runs, so the listener that is
                        // current at that time is told.
                        CacheDeleteListener listener = deleteListener;
                        if (listener != null)
                            listener.onDeleted(entry.getKey(), path, success);
                    }
                }).execute(path);
            }
        }
    }

    /**
     * Reads a cache file written by write. A download that was running when the file was saved
     * is queued again.
     */
    static AudioCacheMap read(File file) throws IOException
    {
        // A map that is read has no listeners and uses the default size; items go into items
        // directly, so nothing is trimmed while reading.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try
        {
            // The reads below must follow write's order exactly.
            if (in.readInt() != FILE_VERSION)
                throw new IOException("Unknown cache file version: " + file);
            for (int count = in.readInt(); count > 0; count--)
            {
                CacheItem item = new CacheItem();
                String key = in.readUTF();
                try
                {
                    // An unknown state name becomes NONE instead of failing the whole file.
                    item.state = CacheItem.CacheItemState.valueOf(in.readUTF());
                }
                catch (IllegalArgumentException unknown)
                {
                    item.state = CacheItem.CacheItemState.NONE;
                }
                if (item.state == CacheItem.CacheItemState.DOWNLOADING)
                    item.state = CacheItem.CacheItemState.QUEUED;
                item.downloaded = in.readBoolean();
                item.fileName = in.readUTF();
                item.progress = in.readInt();
                map.items.put(key, item);
            }
        }
        finally
        {
            // Closing in finally also releases the file when a read fails part way.
            in.close();
        }
        return map;
    }

    /**
     * Writes a temporary file and renames it, so a failed write leaves the old file.
     */
    synchronized void write(File file) throws IOException
    {
        // The .tmp file sits next to the target, so renameTo stays within one folder.
        File temp = new File(file.getPath() + ".tmp");
        DataOutputStream out = new DataOutputStream(new FileOutputStream(temp));
        try
        {
            out.writeInt(FILE_VERSION);
            // The count comes before the items; read uses it to know how many items to expect.
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet())
            {
                out.writeUTF(entry.getKey());
                // The state is stored by name, so reordering the enum does not change how saved
                // files read.
                out.writeUTF(entry.getValue().state.name());
                out.writeBoolean(entry.getValue().downloaded);
                out.writeUTF(entry.getValue().fileName);
                out.writeInt(entry.getValue().progress);
            }
        }
        finally
        {
            // The stream is closed before the rename, so all data is written to the temporary file
            // first.
            out.close();
        }
        // A failed rename leaves the old file in place, reports an IOException and leaves the .tmp
        // file behind.
        if (!temp.renameTo(file))
            throw new IOException("Cannot replace " + file);
    }
}
