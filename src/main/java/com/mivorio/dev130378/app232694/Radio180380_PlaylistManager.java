/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. The static currentPlaylist is the hand-off between
 * requests: a successful LOAD or EXPAND replaces it, and EXPAND and SAVE read it, so they need a
 * prior load or setCurrentPlaylist. After construction, status changes go through setStatus, which
 * also writes them to a private SharedPreferences file that the static readStatus, isLoading,
 * isSaving and isExpanding helpers read. A CANCEL intent is caught in onStartCommand on the main
 * thread, where it flags the loader and expander in progress and stops the service.
 */
package com.mivorio.dev130378.app232694;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio180380_PlaylistManager extends IntentService
{
    /**
     * Shared by all instances and by callers of the static accessors; only a successful LOAD or
     * EXPAND, or setCurrentPlaylist, replaces it, so failures and cancellations leave the previous
     * playlist in place.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile. Nothing resets it, so once set, a later LOAD in this instance
     * reports CANCELLED_LOADING and an EXPAND with a current playlist reports CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * Both tasks are kept in fields so onStartCommand and onDestroy, on the main thread, can
     * cancel whatever the worker is busy with; savePlaylist also stores its saving loader in
     * loadTask.
     */
    private volatile Playlist.PlaylistExpander expandTask;
    private volatile Playlist.PlaylistLoader loadTask;
    /**
     * Last status set by this instance; it starts as UNKNOWN without writing preferences, and the
     * ERROR and PLAYLIST_NOT_LOADED broadcasts send its name.
     */
    private volatile PlaylistStatus status;

    public Radio180380_PlaylistManager()
    {
        super("Radio180380_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds an explicit LOAD request for the given file with a maximum age of 0, which
     * loadPlaylist treats as no age limit; a LOAD intent lacking that extra gets one day (86400000
     * ms) instead.
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        final Intent intent = new Intent("com.mivorio.dev130378.app232694.Radio180380.PlaylistManager.action.LOAD", null, context, Radio180380_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Reads filename with a fresh loader and returns the playlist, or null when the load is
     * cancelled, fails, is stale or the file is missing. Every outcome but cancellation sets a
     * status that onHandleIntent then reports, and the loader sits in loadTask so a CANCEL
     * arriving meanwhile can mark it cancelled.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
    {
        this.loadTask = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loadTask != null)
        {
            try
            {
                // The clock is read before loading, so the age is measured from the start of the
                // load.
                final long currentTimeMillis = System.currentTimeMillis();
                this.loadTask.load(this, filename);
                // A cancelled load returns null without setting a status, so the status stays as
                // the caller left it; a failed load returns null with ERROR_LOADING.
                if (this.loadTask.isCancelled() || this.loadTask.hasFailed())
                {
                    if (!this.loadTask.isCancelled())
                    {
                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                // A positive maximum age rejects files that are too old or dated in the future
                final long age = currentTimeMillis - this.loadTask.timestamp;
                // Example: with maxAge 86400000 and a file timestamped 90000000 ms before the
                // read, age 90000000 exceeds the limit and the result is STALE; with maxAge 0 the
                // check is skipped.
                if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs))
                {
                    this.setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = this.loadTask.getPlaylist(this);
                this.setStatus(PlaylistStatus.FRESH);
                // AudioService hears of the playlist here, before onHandleIntent checks for
                // cancellation and broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
            catch (FileNotFoundException ex)
            {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex2)
            {
                ex2.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Sends the ERROR broadcast with the current status name, so setStatus must be called first;
     * the filename and playlist id extras are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev130378.app232694.Radio180380.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null)
        {
            intent.putExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null)
        {
            intent.putExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Common prefix of the action and broadcast strings used here; the extra keys use a different
     * prefix without Radio180380 and don't start with it.
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev130378.app232694.Radio180380.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist()
    {
        return Radio180380_PlaylistManager.currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading too.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);
        // An EXPAND with SAVE_AFTER_EXPANDING goes on to savePlaylist, and EXPANDING counts as
        // saving here as well.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the status from the preferences file rather than from a service instance, so any
     * component can call it while the service isn't running. A missing key gives UNKNOWN, and
     * Enum.valueOf throws IllegalArgumentException for a stored string that isn't a PlaylistStatus
     * name.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev130378.app232694.Radio180380.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
        {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", status.name()));
        }
        return status;
    }

    /**
     * Writes playlist to filename and broadcasts PLAYLIST_SAVED with the filename. A null
     * playlist, a null or empty filename, or an IOException ends in ERROR_SAVING and an ERROR
     * broadcast carrying the filename; onDestroy leaves the saving loader alone while the status
     * is SAVING.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            this.setStatus(PlaylistStatus.SAVING);
            this.loadTask = new Playlist.PlaylistLoader(playlist);
            if (this.loadTask == null)
            {
                return;
            }
            try
            {
                this.loadTask.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction("com.mivorio.dev130378.app232694.Radio180380.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.FILENAME", filename);
                this.broadcaster.sendBroadcast(intent);
                return;
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously on the calling thread, so a readStatus after this returns sees
     * the new value.
     */
    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev130378.app232694.Radio180380.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null)
            {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }

    /**
     * Lets callers seed the playlist that EXPAND and SAVE work on without a LOAD.
     */
    static void setCurrentPlaylist(final Playlist currentPlaylist)
    {
        Radio180380_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast goes through this LocalBroadcastManager, so results reach only receivers
        // registered in this app's process.
        this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A pending or running loader is marked cancelled on destruction except while saving, so
        // an interrupted save isn't flagged as cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loadTask != null && (this.loadTask.isPending() || this.loadTask.isRunning()))
        {
            this.loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expandTask != null && (this.expandTask.isPending() || this.expandTask.isRunning()))
        {
            this.expandTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        // IntentService can hand over a null intent when the service is restarted; there is
        // nothing to do then.
        if (intent == null)
        {
            return;
        }
        final String action = intent.getAction();
        if ("com.mivorio.dev130378.app232694.Radio180380.PlaylistManager.action.LOAD".equals(action))
        {
            // LOADING is published before the filename is checked, so isLoading is true for the
            // whole request.
            this.setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.FILENAME");
            final long maxAge = intent.getLongExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (filename != null && !"".equals(filename))
            {
                final Playlist playlist = loadPlaylist(filename, maxAge);
                // The load counts as cancelled if the service flag is set or either task was
                // cancelled, including an expander left from an earlier EXPAND in this instance;
                // the result is then dropped even if a playlist loaded, and currentPlaylist is
                // kept.
                if (!this.cancelled && (this.loadTask == null || !this.loadTask.isCancelled()) && (this.expandTask == null || !this.expandTask.isCancelled()))
                {
                    if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            final Intent loaded = new Intent();
                            loaded.setAction("com.mivorio.dev130378.app232694.Radio180380.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loaded.addCategory("android.intent.category.DEFAULT");
                            Radio180380_PlaylistManager.currentPlaylist = playlist;
                            loaded.putExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.FILENAME", filename);
                            loaded.putExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcaster.sendBroadcast(loaded);
                        }
                        return;
                    }
                    // A null result that wasn't cancelled goes out as PLAYLIST_NOT_LOADED, not
                    // ERROR, and its STATUS extra tells cases such as NOT_FOUND, STALE and
                    // ERROR_LOADING apart.
                    final Intent notLoaded = new Intent();
                    notLoaded.setAction("com.mivorio.dev130378.app232694.Radio180380.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoaded.addCategory("android.intent.category.DEFAULT");
                    notLoaded.putExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.STATUS", this.status.name());
                    notLoaded.putExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.FILENAME", filename);
                    this.broadcaster.sendBroadcast(notLoaded);
                    return;
                }
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // A missing or empty filename is reported as ERROR_LOADING without touching any file.
            this.setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
            return;
        }
        if ("com.mivorio.dev130378.app232694.Radio180380.PlaylistManager.action.EXPAND".equals(action))
        {
            this.setStatus(PlaylistStatus.EXPANDING);
            // EXPAND works on the playlist currently held; without one it ends in ERROR_EXPANDING
            // with neither id nor filename.
            final Playlist source = Radio180380_PlaylistManager.currentPlaylist;
            if (source != null)
            {
                // The id is captured first so cancellation and failure broadcasts name the source
                // playlist.
                final String playlistId = source.id;
                boolean saveAfterExpanding = false;
                // All four string-array resource ids are required: the default 0 is not a valid
                // resource id, and getStringArray throws Resources.NotFoundException for it.
                final int filesResId = intent.getIntExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.FILENAME");
                // Saving needs the SAVE_AFTER_EXPANDING flag and a filename other than ""; a
                // missing filename passes this check and then makes savePlaylist report
                // ERROR_SAVING.
                if (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                {
                    saveAfterExpanding = true;
                }
                Playlist expanded;
                // A CANCEL handled before this point stops the expansion before any resources are
                // read.
                if (this.cancelled)
                {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    return;
                }
                else if (source != null)
                {
                    final Resources resources = getResources();
                    if (resources != null)
                    {
                        this.expandTask = new Playlist.PlaylistExpander(source.id, source.name);
                        if (this.expandTask != null)
                        {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            final Playlist.PlaylistExpander expander = this.expandTask;
                            // The expanded playlist takes the source's id, name, destination,
                            // flags, options and extras, and gets the tracks from the four arrays
                            // added.
                            expander.destination = source.destination;
                            expander.flags = source.flags;
                            expander.options = source.options;
                            expander.extras = source.extras;
                            expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                        else
                        {
                            expanded = null;
                        }
                    }
                    else
                    {
                        expanded = null;
                    }
                }
                else
                {
                    expanded = null;
                }
                // Cancellation during addTracks or build overrides a built result.
                if (this.expandTask != null && this.expandTask.isCancelled())
                {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expanded != null)
                {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the source playlist; only afterwards is
                    // currentPlaylist replaced by the expanded one, whose id PLAYLIST_EXPANDED
                    // carries.
                    AudioService.onPlaylistExpanded(source);
                    if (expanded != null)
                    {
                        final Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.mivorio.dev130378.app232694.Radio180380.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory("android.intent.category.DEFAULT");
                        Radio180380_PlaylistManager.currentPlaylist = expanded;
                        expandedIntent.putExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        this.broadcaster.sendBroadcast(expandedIntent);
                    }
                    // Saving follows the EXPANDED broadcast, moving the status on to SAVING and
                    // then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding)
                    {
                        savePlaylist(expanded, filename);
                        return;
                    }
                }
                else
                {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            }
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
        }
        if ("com.mivorio.dev130378.app232694.Radio180380.PlaylistManager.action.SAVE".equals(action))
        {
            this.setStatus(PlaylistStatus.SAVING);
            // SAVE stores whatever currentPlaylist holds; with none, savePlaylist reports
            // ERROR_SAVING.
            savePlaylist(Radio180380_PlaylistManager.currentPlaylist, intent.getStringExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.FILENAME"));
            return;
        }
        if ("com.mivorio.dev130378.app232694.Radio180380.PlaylistManager.action.CANCEL".equals(action))
        {
            // Cancellation is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread as each intent arrives, while onHandleIntent may still be busy with
     * an earlier one, so a CANCEL acts here instead of waiting its turn. The loader is stopped by
     * setting its state directly and the expander through cancel(); the CANCEL intent is still
     * passed to super and queued, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        if (intent != null && "com.mivorio.dev130378.app232694.Radio180380.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            this.cancelled = true;
            if (this.loadTask != null)
            {
                this.loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expandTask != null)
            {
                this.expandTask.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
