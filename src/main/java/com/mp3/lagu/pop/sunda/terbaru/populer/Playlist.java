/*
 * Holds a fixed list of AudioItems with a current index and an optional shuffled order, and moves
 * through them in next and previous according to ShuffleMode and RepeatMode. Builder and its
 * subclass PlaylistExpander gather tracks from resource arrays or fetched m3u files, and the
 * private constructor freezes them. PlaylistLoader writes a playlist as JSON through toJson and
 * reads one back in two calls, load then buildPlaylist, with a state field another thread can set
 * to CANCELLED. The synchronized methods share the playlist's monitor, and the private play-order
 * helpers rely on their callers holding it.
 */
package com.mp3.lagu.pop.sunda.terbaru.populer;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen in display order, with the current track and the shuffle and repeat
 * modes that decide which track comes next. The track list never changes after build; the current
 * index and the shuffle order are guarded by the playlist's lock, since the UI thread and worker
 * threads share one instance.
 */
public class Playlist
{
    /**
     * Log tag for remote entries the expander could not fetch.
     */
    private static final String TAG = "Playlist";

    /**
     * SHUFFLE makes next, previous and the order comparison walk the order array instead of the
     * list.
     */
    public enum ShuffleMode
    {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * Consulted only by automatic advances in next; manual steps and previous ignore it.
     */
    public enum RepeatMode
    {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum PlaylistSource
    {
        /** Built from the screen's track arrays. */
        AUTOMATIC
    }

    public enum AdvanceReason
    {
        /** The user asked for another track; the step always moves. */
        MANUAL,
        /** The current track ended. */
        AUTOMATIC
    }

    /** Identifies the playlist; a reloaded or expanded copy keeps it. */
    public final String id;
    public final String title;
    /** The asset folder of the asset tracks; null or "" for the root of the assets. */
    public final String folder;
    public final PlaylistSource source;
    public final String activityClassName;
    public final String baseUrl;
    public final String basePath;
    public final String cacheDir;
    public final String userAgent;
    public final String artist;
    public final String description;
    public final String imageUrl;
    public final String genre;
    public final String year;
    public final String info;

    /**
     * Public and written without the lock; a switch to SHUFFLE draws an order on first need, and
     * an existing order is kept across later switches.
     */
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    /** The state AudioService is in while it holds this playlist. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * An unmodifiable copy made at construction, so later changes to the builder's list do not
     * reach it.
     */
    private final List<AudioItem> items;
    /**
     * Either -1 or a valid index into items; the constructor, setCurrentIndex and the steps keep
     * it in that range.
     */
    private int currentIndex;
    /** Play order while shuffling: order[position] is an index into items. */
    private int[] order;

    private Playlist(Builder builder)
    {
        id = builder.id;
        title = builder.title;
        folder = builder.folder;
        source = builder.source;
        activityClassName = builder.activityClassName;
        baseUrl = builder.baseUrl;
        basePath = builder.basePath;
        cacheDir = builder.cacheDir;
        userAgent = builder.userAgent;
        artist = builder.artist;
        description = builder.description;
        imageUrl = builder.imageUrl;
        genre = builder.genre;
        year = builder.year;
        info = builder.info;
        shuffleMode = builder.shuffleMode;
        repeatMode = builder.repeatMode;
        items = Collections.unmodifiableList(new ArrayList<>(builder.items));
        // With 5 tracks a builder index of 7 becomes 4 and -1 becomes 0, so a non-empty playlist
        // always starts with a current track; an empty one gets -1.
        currentIndex = items.isEmpty() ? -1 : Math.max(0, Math.min(builder.currentIndex, items.size() - 1));
    }

    /**
     * True when the track arrays hold a remote playlist, which only the playlist manager can
     * expand, off the main thread.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes)
    {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        // Pairs are read up to the shorter array, and a PLAYLIST entry with no file is not
        // counted.
        for (int i = 0; i < types.length && i < files.length; i++)
            if (AudioItem.UriType.fromToken(types[i]) == AudioItem.UriType.PLAYLIST && files[i].length() > 0)
                return true;
        return false;
    }

    /**
     * Called before a screen compares its playlist with the service's. A debug build can check
     * the model here; this build checks nothing.
     */
    public static void checkState()
    {
    }

    public int size()
    {
        return items.size();
    }

    /**
     * Null for an index outside the list.
     */
    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index)
    {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    /**
     * -1 when no track is current.
     */
    public synchronized int getCurrentIndex()
    {
        return currentIndex;
    }

    /**
     * An index outside -1 .. size() - 1 is ignored.
     */
    public synchronized void setCurrentIndex(int index)
    {
        // -1 is accepted and clears the current track; any other out-of-range value leaves it
        // unchanged.
        if (index >= -1 && index < items.size())
            currentIndex = index;
    }

    public synchronized AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    public synchronized boolean isCurrentIndex(int index)
    {
        // False when nothing is current, even for index -1.
        return index == currentIndex && isValidIndex(index);
    }

    /**
     * The first index holding this very item, or -1.
     */
    public int indexOf(AudioItem item)
    {
        // Compares by reference, so a separate object with the same fields, such as one from a
        // reload, is not found.
        for (int i = 0; i < items.size(); i++)
            if (items.get(i) == item)
                return i;
        return -1;
    }

    /**
     * The first index of a track with this uri, or -1.
     */
    public int indexOfUri(String uri)
    {
        // Matches by equals on uri; a null uri returns -1, and among duplicates the first wins.
        if (uri != null)
            for (int i = 0; i < items.size(); i++)
                if (uri.equals(items.get(i).uri))
                    return i;
        return -1;
    }

    /**
     * Moves to the next track in play order. An automatic advance replays the track under
     * ONE_TRACK and stops at the end under OFF, returning false; ALL_TRACKS and a manual step wrap
     * to the first track.
     */
    public synchronized boolean next(AdvanceReason reason)
    {
        int size = items.size();
        if (size == 0)
            return false;
        // The index stays put and true tells the caller to play the same track again; with no
        // current track the advance falls through to a normal step.
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return true;
        // positionOf(-1) gives -1 in either mode, so from no current track the step lands on
        // position 0, the first in play order.
        int position = positionOf(currentIndex) + 1;
        if (position >= size)
        {
            // Example with 5 sequential tracks at index 4: position 5 is past the end, so an
            // automatic advance under OFF returns false and stays on 4, while ALL_TRACKS or a
            // manual step goes to 0.
            if (reason != AdvanceReason.MANUAL && repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves to the previous track in play order, from the first to the last.
     */
    public synchronized boolean previous()
    {
        int size = items.size();
        if (size == 0)
            return false;
        // From the first track, or from no current track (position -2), the step wraps to the last
        // position.
        int position = positionOf(currentIndex) - 1;
        if (position < 0)
            position = size - 1;
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * A new random play order that starts with the current track, so it keeps playing.
     */
    public synchronized void shuffle()
    {
        // Every index except the current one; with no current track all of them.
        List<Integer> rest = new ArrayList<>();
        for (int i = 0; i < items.size(); i++)
            if (i != currentIndex)
                rest.add(i);
        Collections.shuffle(rest, new Random());
        order = new int[items.size()];
        int position = 0;
        // Putting the current track at position 0 lets next walk the rest of the new order from
        // it: with 4 tracks and current 2, the order is 2 followed by 0, 1 and 3 in random order.
        if (isValidIndex(currentIndex))
            order[position++] = currentIndex;
        for (int index : rest)
            order[position++] = index;
    }

    /**
     * True when both play the same tracks in the same order.
     */
    public boolean hasSameOrder(Playlist other)
    {
        // Each side's uri list is taken under its own lock in turn, never both at once, and taking
        // it can draw a shuffle order as a side effect.
        return other != null && (other == this || playOrderUris().equals(other.playOrderUris()));
    }

    /**
     * The same playlist, by id: a reloaded or expanded copy matches.
     */
    public boolean isSamePlaylist(Playlist other)
    {
        // A null id matches nothing, not even the same instance.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * This very instance.
     */
    public boolean isIdentical(Playlist other)
    {
        return other == this;
    }

    /**
     * Lists the uris in play order; in SHUFFLE this can draw a new order through playOrder.
     */
    private synchronized List<String> playOrderUris()
    {
        List<String> uris = new ArrayList<>();
        for (int position = 0; position < items.size(); position++)
            uris.add(items.get(indexAt(position)).uri);
        return uris;
    }

    private int[] playOrder()
    {
        // Null means sequential, where positions and indices coincide; every caller holds the
        // lock, so the order is never replaced mid-step.
        if (shuffleMode != ShuffleMode.SHUFFLE)
            return null;
        // Draws an order lazily the first time SHUFFLE needs one.
        if (order == null || order.length != items.size())
            shuffle();
        return order;
    }

    private int indexAt(int position)
    {
        int[] playOrder = playOrder();
        return playOrder != null ? playOrder[position] : position;
    }

    private int positionOf(int index)
    {
        int[] playOrder = playOrder();
        if (playOrder == null)
            return index;
        for (int position = 0; position < playOrder.length; position++)
            if (playOrder[position] == index)
                return position;
        // Reached when the index is not in the order, as for index -1.
        return -1;
    }

    /**
     * Synchronized so the index and modes are written as one snapshot; the shuffle order and
     * playerState are not written, so a loaded SHUFFLE playlist draws a fresh order.
     */
    synchronized JSONObject toJson(long timestamp) throws JSONException
    {
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items)
            tracks.put(item.toJson());
        // org.json drops a key whose value is null, so null fields are absent from the file and
        // come back as null through optString.
        return new JSONObject()
            .put("timestamp", timestamp)
            .put("id", id)
            .put("title", title)
            .put("folder", folder)
            .put("source", source.name())
            .put("activityClassName", activityClassName)
            .put("baseUrl", baseUrl)
            .put("basePath", basePath)
            .put("cacheDir", cacheDir)
            .put("userAgent", userAgent)
            .put("artist", artist)
            .put("description", description)
            .put("imageUrl", imageUrl)
            .put("genre", genre)
            .put("year", year)
            .put("info", info)
            .put("shuffleMode", shuffleMode.name())
            .put("repeatMode", repeatMode.name())
            .put("currentIndex", currentIndex)
            .put("items", tracks);
    }

    /**
     * Builds a playlist. The screens build one from their track arrays, or a template without
     * tracks that the playlist manager expands.
     */
    public static class Builder
    {
        public String id;
        public String title;
        public String folder;
        /**
         * A builder left untouched yields AUTOMATIC, sequential play and no repeat.
         */
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        public String baseUrl;
        public String basePath;
        public String cacheDir;
        public String userAgent;
        public String artist;
        public String description;
        public String imageUrl;
        public String genre;
        public String year;
        public String info;

        /**
         * Filled by fromResources, addTracks or the loader, and copied by the Playlist
         * constructor.
         */
        final List<AudioItem> items = new ArrayList<>();
        /**
         * Defaults to 0, so a built playlist starts on its first track unless this is set;
         * out-of-range values are clamped at build.
         */
        int currentIndex;

        /**
         * The context is not used; fromResources takes its own.
         */
        public Builder(Context context)
        {
        }

        /**
         * Used by PlaylistLoader, which sets every field itself.
         */
        Builder()
        {
        }

        /**
         * Adds the tracks of the four index-aligned arrays. A remote playlist entry is left out:
         * only PlaylistExpander fetches it.
         */
        public Builder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes)
        {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++)
            {
                AudioItem entry = entry(files, titles, descriptions, types, i);
                if (entry.type != AudioItem.UriType.PLAYLIST)
                    items.add(entry);
            }
            return this;
        }

        static AudioItem entry(String[] files, String[] titles, String[] descriptions, String[] types, int i)
        {
            // The files array sets the count; missing titles and descriptions become empty strings
            // and a missing type token is passed to fromToken as null, so shorter arrays never
            // throw.
            return new AudioItem(files[i], i < titles.length ? titles[i] : "",
                i < descriptions.length ? descriptions[i] : "", null, null, null,
                AudioItem.UriType.fromToken(i < types.length ? types[i] : null));
        }

        public Playlist build()
        {
            return new Playlist(this);
        }
    }

    /**
     * Builds a playlist from the track arrays and expands each remote playlist entry into the
     * tracks it lists, fetched over HTTP. An entry that can't be fetched is left out and the
     * others stay. Runs on a worker thread; cancel() may come from any thread.
     */
    public static class PlaylistExpander extends Builder
    {
        private enum State
        {
            PENDING,
            RUNNING,
            FINISHED,
            CANCELLED
        }

        /**
         * Volatile so the worker's isCancelled checks see a cancel from another thread; every
         * change goes through the synchronized moveTo or cancel.
         */
        private volatile State state = State.PENDING;

        /**
         * Sets only id and title; userAgent, read by fetchPlaylist, must be assigned before
         * addTracks for it to be sent.
         */
        public PlaylistExpander(String id, String title)
        {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            // When already cancelled, moveTo refuses and the loop below ends at once.
            moveTo(State.RUNNING);
            // Cancellation is checked between entries here and between lines in fetchPlaylist.
            for (int i = 0; i < files.length && !isCancelled(); i++)
            {
                AudioItem entry = entry(files, titles, descriptions, types, i);
                if (entry.type != AudioItem.UriType.PLAYLIST)
                    items.add(entry);
                else
                {
                    try
                    {
                        // Fetched tracks take the place of the playlist entry, keeping the arrays'
                        // order.
                        items.addAll(fetchPlaylist(entry));
                    }
                    catch (IOException e)
                    {
                        // Also covers a bad address, since MalformedURLException is an
                        // IOException; the entry is skipped and the loop continues.
                        Log.w(TAG, "Playlist entry not expanded: " + entry.uri, e);
                    }
                }
            }
            return this;
        }

        /**
         * Null once cancelled.
         */
        @Override
        public Playlist build()
        {
            Playlist playlist = super.build();
            // moveTo and cancel share the lock: a cancel before this transition yields null, and
            // one after it is ignored because the state is FINISHED.
            return moveTo(State.FINISHED) ? playlist : null;
        }

        public synchronized void cancel()
        {
            // Any state but FINISHED, PENDING included, becomes CANCELLED.
            if (state != State.FINISHED)
                state = State.CANCELLED;
        }

        public boolean isCancelled()
        {
            return state == State.CANCELLED;
        }

        public boolean isPending()
        {
            return state == State.PENDING;
        }

        public boolean isRunning()
        {
            return state == State.RUNNING;
        }

        private synchronized boolean moveTo(State next)
        {
            if (state == State.CANCELLED)
                return false;
            state = next;
            return true;
        }

        /**
         * Reads an m3u playlist: each line not starting with # names a track, relative to the
         * playlist's address, and an #EXTINF line before it gives its title.
         */
        private List<AudioItem> fetchPlaylist(AudioItem entry) throws IOException
        {
            URL url = new URL(entry.uri);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Ten-second connect and read timeouts bound how long a cancel can wait on a stalled
            // server.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (userAgent != null)
                connection.setRequestProperty("User-Agent", userAgent);
            try
            {
                // A non-2xx status throws, which addTracks logs before skipping the entry.
                if (connection.getResponseCode() / 100 != 2)
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                List<AudioItem> tracks = new ArrayList<>();
                String trackTitle = null;
                String line;
                // A cancel stops reading and returns the tracks found so far; addTracks adds them
                // and then stops.
                while ((line = reader.readLine()) != null && !isCancelled())
                {
                    line = line.trim();
                    // "#EXTINF:215,Song Name" sets the next title to "Song Name"; an #EXTINF line
                    // without a comma clears it.
                    if (line.startsWith("#EXTINF:"))
                        trackTitle = line.indexOf(',') >= 0 ? line.substring(line.indexOf(',') + 1).trim() : null;
                    else if (line.length() > 0 && !line.startsWith("#"))
                    {
                        // A relative line resolves against the playlist's own address, so "a.mp3"
                        // points into the playlist's folder; the line itself is the title when no
                        // #EXTINF came before it.
                        tracks.add(new AudioItem(new URL(url, line).toString(), trackTitle != null ? trackTitle : line,
                            entry.description, null, null, null, AudioItem.UriType.FILE));
                        // Reset so a title applies only to the track right after its #EXTINF line.
                        trackTitle = null;
                    }
                }
                return tracks;
            }
            finally
            {
                connection.disconnect();
            }
        }
    }

    /**
     * Saves a playlist to a private file, and loads one in two steps: load reads the file and its
     * save time (timestamp), so the caller can judge its age before buildPlaylist makes the
     * playlist. Setting state to CANCELLED from another thread stops it.
     */
    public static class PlaylistLoader
    {
        public enum LoadState
        {
            PENDING,
            LOADING,
            SAVING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        /**
         * Public so another thread can set CANCELLED directly; moveTo never leaves CANCELLED.
         */
        public volatile LoadState state = LoadState.PENDING;
        /** When the loaded file was saved, in System.currentTimeMillis time. */
        public volatile long timestamp;

        /**
         * Null for a loader that only loads; save then throws.
         */
        private final Playlist playlist;
        /**
         * Set by a successful load and read by buildPlaylist, so the two must run in that order on
         * the same loader.
         */
        private JSONObject json;

        public PlaylistLoader()
        {
            this(null);
        }

        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file.
         */
        public void load(Context context, String fileName) throws IOException
        {
            // A loader already cancelled returns quietly without reading, leaving json null so
            // buildPlaylist returns null.
            if (!moveTo(LoadState.LOADING))
                return;
            try
            {
                InputStream in = context.openFileInput(fileName);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try
                {
                    byte[] buffer = new byte[8192];
                    for (int count; (count = in.read(buffer)) > 0; )
                        bytes.write(buffer, 0, count);
                }
                finally
                {
                    in.close();
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                // A missing or non-numeric timestamp is a JSONException and fails the load; after
                // success the state stays LOADING until buildPlaylist runs.
                timestamp = json.getLong("timestamp");
            }
            catch (JSONException e)
            {
                // moveTo refuses when cancelled, so the state stays CANCELLED, but the error is
                // still thrown.
                moveTo(LoadState.FAILED);
                throw new IOException("Unreadable playlist file " + fileName, e);
            }
            catch (IOException e)
            {
                moveTo(LoadState.FAILED);
                throw e;
            }
        }

        /**
         * The playlist read by load, or null when nothing was read or the load was cancelled.
         */
        public Playlist buildPlaylist(Context context) throws IOException
        {
            // The cancel check comes first, so a cancel between load and this call discards the
            // data read.
            if (json == null || isCancelled())
                return null;
            try
            {
                Builder builder = new Builder();
                // The null fallback turns keys that toJson left out for null values back into
                // null.
                builder.id = json.optString("id", null);
                builder.title = json.optString("title", null);
                builder.folder = json.optString("folder", null);
                // An unknown name throws IllegalArgumentException and a missing one JSONException;
                // both end as FAILED with an IOException.
                builder.source = PlaylistSource.valueOf(json.getString("source"));
                builder.activityClassName = json.optString("activityClassName", null);
                builder.baseUrl = json.optString("baseUrl", null);
                builder.basePath = json.optString("basePath", null);
                builder.cacheDir = json.optString("cacheDir", null);
                builder.userAgent = json.optString("userAgent", null);
                builder.artist = json.optString("artist", null);
                builder.description = json.optString("description", null);
                builder.imageUrl = json.optString("imageUrl", null);
                builder.genre = json.optString("genre", null);
                builder.year = json.optString("year", null);
                builder.info = json.optString("info", null);
                builder.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // The Playlist constructor clamps this to the loaded track count.
                builder.currentIndex = json.getInt("currentIndex");
                JSONArray tracks = json.getJSONArray("items");
                for (int i = 0; i < tracks.length(); i++)
                    builder.items.add(AudioItem.fromJson(tracks.getJSONObject(i)));
                Playlist loaded = builder.build();
                // A cancel that lands while building still discards the playlist.
                return moveTo(LoadState.FINISHED) ? loaded : null;
            }
            catch (JSONException | IllegalArgumentException e)
            {
                moveTo(LoadState.FAILED);
                throw new IOException("Unreadable playlist", e);
            }
        }

        /**
         * Writes to a temporary file first, so a failed or cancelled save leaves the old file.
         */
        public void save(Context context, String fileName) throws IOException
        {
            // Also refuses a loader cancelled before saving.
            if (playlist == null || !moveTo(LoadState.SAVING))
                throw new IOException("Nothing to save to " + fileName);
            File file = context.getFileStreamPath(fileName);
            File temp = new File(file.getPath() + ".tmp");
            try
            {
                OutputStream out = new FileOutputStream(temp);
                try
                {
                    // toJson runs under the playlist's lock, so the saved index and modes match
                    // each other.
                    out.write(playlist.toJson(System.currentTimeMillis()).toString().getBytes("UTF-8"));
                }
                finally
                {
                    out.close();
                }
            }
            catch (JSONException e)
            {
                throw new IOException("Playlist not saved to " + fileName, e);
            }
            // Cancellation is checked only once the whole file is written; the rename then puts
            // the finished file in place of the old one.
            if (isCancelled() || !temp.renameTo(file))
            {
                temp.delete();
                moveTo(LoadState.FAILED);
                throw new IOException("Playlist not saved to " + fileName);
            }
            moveTo(LoadState.FINISHED);
        }

        public boolean isPending()
        {
            return state == LoadState.PENDING;
        }

        public boolean isLoading()
        {
            return state == LoadState.LOADING;
        }

        public boolean isSaving()
        {
            return state == LoadState.SAVING;
        }

        /**
         * Also true between a successful load and buildPlaylist, because load leaves the state at
         * LOADING.
         */
        public boolean isRunning()
        {
            return state == LoadState.LOADING || state == LoadState.SAVING;
        }

        public boolean isFinished()
        {
            return state == LoadState.FINISHED;
        }

        public boolean hasFailed()
        {
            return state == LoadState.FAILED;
        }

        public boolean isCancelled()
        {
            return state == LoadState.CANCELLED;
        }

        /**
         * CANCELLED is final; any other state may be replaced, FAILED and FINISHED included.
         */
        private synchronized boolean moveTo(LoadState next)
        {
            if (state == LoadState.CANCELLED)
                return false;
            state = next;
            return true;
        }
    }
}
