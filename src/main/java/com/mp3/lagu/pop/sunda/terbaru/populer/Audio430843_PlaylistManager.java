/*
 * An IntentService that takes load, expand, save and cancel requests as intents and runs them one
 * at a time on its worker thread. The result sits in a static field that other components read and
 * set. Loading reads a file through a PlaylistLoader and rejects it if it is older than the
 * requested age. Expanding builds a new playlist from the current one plus four string-array
 * resources, and can then save it. Saving writes the current playlist to a file. Cancel requests
 * are caught in onStartCommand before they are queued. Every outcome goes out as a local broadcast
 * whose action starts with the shared prefix, and each status is also stored in SharedPreferences
 * so static helpers can read it.
 */
package com.mp3.lagu.pop.sunda.terbaru.populer;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads playlists from files, expands them with data from array resources and saves them.
 * Sends broadcast messages for loaded, expanded and saved playlists and for errors.
 * Also stores the current {@link com.mp3.lagu.pop.sunda.terbaru.populer.Playlist} for easy
 * retrieval from other components.
 */
public class Audio430843_PlaylistManager extends IntentService
{
    /**
     * Passes the worker thread name to IntentService.
     */
    public Audio430843_PlaylistManager()
    {
        super("Audio430843_PlaylistManager");
    }

    /**
     * Static, so all instances and all callers of the getter and setter share it. Successful loads
     * and expands replace it, and the expand and save actions read it as their input.
     */
    static private Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    /**
     * These fields are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Nothing resets this flag once a cancel sets it. It stays true for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;
    /**
     * The in-memory copy of the status, used by broadcastError and onDestroy. setStatus also
     * writes it to preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Sets a max age of 0, which loadPlaylist treats as no limit. Without the extra,
     * onHandleIntent would use its one-day default.
     */
    static Intent createLoadIntent(Context context, String fileName)
    {
        Intent intent = new Intent(Audio430843_PlaylistManager.getActionPrefix() + "action.LOAD", null, context, Audio430843_PlaylistManager.class);
        intent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.PlaylistManager.extra.FILENAME", fileName);
        //No age restriction
        intent.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * One prefix is shared by the action names and the broadcast action names.
     */
    public static String getActionPrefix()
    {
        return "com.mp3.lagu.pop.sunda.terbaru.populer.Audio430843.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * The static queries read the stored status, so they work from any ContextWrapper even when no
     * instance is running. The stored value stays after the service stops, so it reflects whatever
     * setStatus last wrote.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.LOADING
            || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.SAVING
            || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * commit writes synchronously, so readStatus in another component sees the new value once this
     * returns.
     */
    private void writeStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences("com.mp3.lagu.pop.sunda.terbaru.populer.Audio430843.PlaylistManager", MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if(edit != null)
            {
                edit.putString(key, status.name());
                edit.commit();
            }
        }
    }

    /**
     * Updates memory first, then preferences, so both hold the same value by the time broadcasts
     * are sent.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        writeStatus("STATUS", status);
    }

    /**
     * Returns UNKNOWN if the key was never written. Enum.valueOf throws IllegalArgumentException
     * if the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences("com.mp3.lagu.pop.sunda.terbaru.populer.Audio430843.PlaylistManager", MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS"))
        {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    private void broadcastSaved(String fileName)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(Audio430843_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.PlaylistManager.extra.FILENAME", fileName);

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sends the current status so receivers can tell the cause apart, for example NOT_FOUND,
     * ERROR_LOADING or a CANCELLED_ state. The file name and playlist id are added only when they
     * are not null.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(Audio430843_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.PlaylistManager.extra.STATUS", status.name());

        if(fileName != null)
        {
            broadcast.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.PlaylistManager.extra.FILENAME", fileName);
        }

        if(playlistId != null)
        {
            broadcast.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Must run before any intent is handled, because every broadcast goes through this
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // During a save, the loader is left unflagged so the save can complete. Otherwise a loader
        // that is still loading or saving is marked CANCELLED, and an expander that is running or
        // pending is cancelled.
        if(status != PlaylistStatus.SAVING)
        {
            if(loader != null &&
                    (loader.isLoading() || loader.isSaving()))
            {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if(expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            final String action = intent.getAction();
            if((Audio430843_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action))
            {
                // LOAD action: the file name is required, and an optional max age is read.
                setStatus(PlaylistStatus.LOADING);

                String fileName = intent.getStringExtra("com.mp3.lagu.pop.sunda.terbaru.populer.PlaylistManager.extra.FILENAME");
                // If the extra is absent, the default is 24*60*60*1000 = 86,400,000 ms, which is
                // one day.
                long maxAge = intent.getLongExtra("com.mp3.lagu.pop.sunda.terbaru.populer.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);

                // A null name sends an error without a FILENAME extra. An empty name sends "" as
                // the file name.
                if(fileName == null || "".equals(fileName))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                Playlist playlist = loadPlaylist(fileName, maxAge);

                // Cancellation is checked only after loadPlaylist returns, so a cancelled load
                // reports CANCELLED_LOADING even if a playlist was built. A cancelled loader or
                // expander left over from an earlier intent in this instance also triggers this
                // branch.
                if(cancelled || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                }
                else
                {
                    if(playlist != null)
                    {
                        if(playlist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(Audio430843_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // The shared playlist is replaced before the broadcast, so receivers
                            // that call getCurrentPlaylist get the new one.
                            currentPlaylist = playlist;

                            broadcast.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.PlaylistManager.extra.FILENAME", fileName);
                            broadcast.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else
                    {
                        // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING. It is still LOADING if the loader reported finished or
                        // cancelled.
                        Intent broadcast = new Intent();
                        broadcast.setAction(Audio430843_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        broadcast.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.PlaylistManager.extra.FILENAME", fileName);

                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
            else if((Audio430843_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action))
            {
                // EXPAND action: needs a current playlist to expand.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist base = Audio430843_PlaylistManager.getCurrentPlaylist();

                if(base == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                Playlist expanded = null;
                // The base id is kept so that error broadcasts later in this branch can name the
                // playlist.
                String restoreId = base.id;

                // Each absent extra gives 0, which is not a valid resource id, so all four arrays
                // must be supplied for getStringArray to succeed.
                int filesArray = intent.getIntExtra("com.mp3.lagu.pop.sunda.terbaru.populer.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesArray = intent.getIntExtra("com.mp3.lagu.pop.sunda.terbaru.populer.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsArray = intent.getIntExtra("com.mp3.lagu.pop.sunda.terbaru.populer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesArray = intent.getIntExtra("com.mp3.lagu.pop.sunda.terbaru.populer.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String fileName = intent.getStringExtra("com.mp3.lagu.pop.sunda.terbaru.populer.PlaylistManager.extra.FILENAME");
                // An empty name turns off saving. A null name passes this check, and savePlaylist
                // then reports ERROR_SAVING.
                boolean saveAfter = !"".equals(fileName)
                    && intent.getBooleanExtra("com.mp3.lagu.pop.sunda.terbaru.populer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                // Catches a cancel that arrived before this intent was handled. A cancel during
                // building is caught by the expander check further down.
                if(cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, base.id);
                    return;
                }
                else if(base != null)
                {
                    Resources resources = getResources();

                    if(resources != null)
                    {
                        // The expander starts from the base id and title. The fields below copy
                        // the base's URL, path, cache directory and user agent into it.
                        expander = new Playlist.PlaylistExpander(base.id, base.title);

                        if(expander != null)
                        {
                            String[] files = resources.getStringArray(filesArray);
                            String[] titles = resources.getStringArray(titlesArray);
                            String[] descriptions = resources.getStringArray(descriptionsArray);
                            String[] trackTypes = resources.getStringArray(trackTypesArray);

                            expander.baseUrl = base.baseUrl;
                            expander.basePath = base.basePath;
                            expander.cacheDir = base.cacheDir;
                            expander.userAgent = base.userAgent;

                            expanded = expander
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // onStartCommand can call expander.cancel() while addTracks or build runs, so this
                // is checked even if expanded is not null.
                if(expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, restoreId);
                }
                else
                {
                    if(expanded != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        AudioService.onPlaylistExpanded(base);

                        if(expanded != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(Audio430843_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaced before the broadcast so receivers read the expanded
                            // playlist.
                            currentPlaylist = expanded;

                            broadcast.putExtra("com.mp3.lagu.pop.sunda.terbaru.populer.PlaylistManager.extra.PLAYLIST_ID", expanded.id);

                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // The save runs on the same worker thread right after expanding, so SAVED
                        // or ERROR_SAVING follows the EXPANDED status.
                        if(saveAfter)
                        {
                            savePlaylist(expanded, fileName);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, restoreId);
                    }
                }
            }
            else if((Audio430843_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action))
            {
                // SAVE action: writes whatever playlist is current. A null playlist or a missing
                // name ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist base = Audio430843_PlaylistManager.getCurrentPlaylist();
                String fileName = intent.getStringExtra("com.mp3.lagu.pop.sunda.terbaru.populer.PlaylistManager.extra.FILENAME");

                savePlaylist(base, fileName);
            }
            else if((Audio430843_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action))
            {
                //Do nothing, cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onHandleIntent handles intents in order, so a queued cancel would wait behind the
        // running job. Handling it here, on arrival, lets it flag the active loader and expander
        // at once. stopSelf then ends the service, and onDestroy runs. super still queues the
        // intent, and onHandleIntent ignores it.
        if(intent != null && (Audio430843_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(intent.getAction()))
        {
            //Handle cancellations immediately, before calling onHandleIntent
            cancelled = true;
            if(loader != null)
            {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if(expander != null)
            {
                expander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null when the loader reports cancelled or finished, when the data is stale, when the
     * file is not found, or on an IOException. A playlist is returned only with status FRESH.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeInMillisecs)
    {
        Playlist loaded = null;
        loader = new Playlist.PlaylistLoader();

        if(loader != null)
        {
            try
            {
                // The time is taken before loading, so the time spent loading does not add to the
                // age.
                long currentTime = System.currentTimeMillis();
                loader.load(this, fileName);

                if(loader.isCancelled() || loader.isFinished())
                {
                    return loaded;
                }

                // Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now, age is
                // 90,000,000, so the status is STALE and null is returned. A timestamp in the
                // future gives age < 0 and is also treated as stale. With maxAge 0, any age is
                // accepted.
                long age = currentTime - loader.timestamp;

                //Accept the cached version only if no age restriction was given (maxAge == 0), or if its not too old
                if(maxAgeInMillisecs > 0 && (age < 0 || age > maxAgeInMillisecs))
                {
                    setStatus(PlaylistStatus.STALE);
                }
                else
                {
                    loaded = loader.buildPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(loaded);
                }
            }
            catch(FileNotFoundException fex)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException ioex)
            {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loaded;
    }

    /**
     * error starts out true, so every path that does not reach a successful save (null playlist,
     * null or empty name, IOException) ends in ERROR_SAVING and an error broadcast. The loader
     * field is replaced with one that wraps the playlist, so onStartCommand and onDestroy act on
     * the save in progress.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        boolean error = true;
        if(playlist != null)
        {
            if(fileName != null && !"".equals(fileName))
            {
                setStatus(PlaylistStatus.SAVING);
                loader = new Playlist.PlaylistLoader(playlist);

                if(loader != null)
                {
                    try
                    {
                        loader.save(this, fileName);

                        error = false;
                        setStatus(PlaylistStatus.SAVED);
                        broadcastSaved(fileName);
                    }
                    catch(IOException ioex)
                    {
                        ioex.printStackTrace();
                    }
                }
            }
        }

        if(error)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }
}
