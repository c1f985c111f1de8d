/*
 * Runs playlist loading, expanding and saving as queued background work, and reports each outcome
 * through local broadcasts and a status kept in shared preferences. onHandleIntent takes each
 * queued intent on the worker thread and dispatches on its action to loadPlaylist, the expansion
 * steps or savePlaylist. The load, expand and save branches record progress through setStatus, so
 * static helpers such as getStatus and isLoadingOrExpanding can read it from any ContextWrapper
 * without a service instance. The static currentPlaylist is shared state: a successful load or
 * expand replaces it, and expand and save both start from it, so a load or setCurrentPlaylist must
 * come first. Cancel intents are acted on in onStartCommand on the main thread, which flags
 * cancellation and stops the service instead of waiting in the queue.
 */
package com.mivorio.dev130378.app232694;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio180384_PlaylistManager
extends
IntentService
{

    /**
     * Preference file that holds only the last status, under PREFKEY_STATUS, as an enum constant
     * name.
     */
    private static final String PREFS_NAME = "com.mivorio.dev130378.app232694.Radio180384.PlaylistManager";
    private static final String PREFKEY_STATUS = "STATUS";
    /**
     * Returned by getPrefix; every action and broadcast string below begins with it, while the
     * extras use a different prefix.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev130378.app232694.Radio180384.PlaylistManager.";
    static final String ACTION_LOAD = "com.mivorio.dev130378.app232694.Radio180384.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.mivorio.dev130378.app232694.Radio180384.PlaylistManager.action.EXPAND";
    static final String ACTION_CANCEL = "com.mivorio.dev130378.app232694.Radio180384.PlaylistManager.action.CANCEL";
    static final String ACTION_SAVE = "com.mivorio.dev130378.app232694.Radio180384.PlaylistManager.action.SAVE";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev130378.app232694.Radio180384.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app232694.Radio180384.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev130378.app232694.Radio180384.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev130378.app232694.Radio180384.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev130378.app232694.Radio180384.PlaylistManager.broadcast.ERROR";
    static final String EXTRA_FILENAME = "com.mivorio.dev130378.app232694.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app232694.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app232694.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app232694.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app232694.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app232694.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app232694.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app232694.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = "com.mivorio.dev130378.app232694.PlaylistManager.extra.STATUS";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel these, while
     * onHandleIntent replaces and uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last status, kept in step with the preference by setStatus;
     * broadcastError and the not-loaded broadcast report its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Static so it outlives each service instance; an IntentService stops once its queue drains,
     * and the next intent reads what the previous one stored here.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    public Radio180384_PlaylistManager()
    {
        super("Radio180384_PlaylistManager");
    }
    
    /**
     * Sets a max age of 0, which loadPlaylist treats as no age limit, so the stored playlist is
     * accepted however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(Radio180384_PlaylistManager.ACTION_LOAD, null, context, Radio180384_PlaylistManager.class);
        intent.putExtra(Radio180384_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Radio180384_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Returns the playlist only when the loader neither cancelled nor failed and its timestamp
     * passes the age test; every other outcome returns null, with the reason left in status.
     * Example: now = 10,000, loader.timestamp = 4,000 and maxAgeMillis = 5,000 give age 6,000 >
     * 5,000, so status becomes STALE and null is returned.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist result = null;
        this.loader = new Playlist.PlaylistLoader();
        if(this.loader != null)
        {
            try
            {
                // Captured before loading, so a timestamp the loader records after this moment
                // gives a negative age, which fails the age >= 0 test unless maxAgeMillis is 0 or
                // less.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                // A cancelled loader that has not failed matches neither this test nor the
                // hasFailed one, so status stays LOADING and onHandleIntent then sets
                // CANCELLED_LOADING.
                if(!this.loader.isCancelled() && !this.loader.hasFailed())
                {
                    long age = now - this.loader.timestamp;
                    if(maxAgeMillis <= 0L || (age >= 0 && age <= maxAgeMillis))
                    {
                        result = this.loader.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // The audio side is told about the playlist before onHandleIntent sends
                        // BROADCAST_PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(result);
                    }
                    else
                    {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                }
                else if(this.loader.hasFailed())
                {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch(FileNotFoundException e)
            {
                // FileNotFoundException is caught before its superclass IOException, so a missing
                // file is reported as NOT_FOUND rather than ERROR_LOADING.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e)
            {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the persisted status so callers outside the service can see it, and gives UNKNOWN when
     * nothing was ever stored; valueOf throws IllegalArgumentException if the stored string names
     * no PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains(PREFKEY_STATUS))
        {
            String status = prefs.getString(PREFKEY_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(status);
        }
        return(result);
    }

    public static String getPrefix()
    {
        return(ACTION_PREFIX);
    }

    /**
     * Lets other code seed the playlist that later EXPAND and SAVE intents work on.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist through a PlaylistLoader wrapper and sends BROADCAST_PLAYLIST_SAVED with
     * the filename on success; a null playlist, a null or empty filename, or an IOException each
     * end in ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if(playlist == null || filename == null || "".equals(filename))
        {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }
        
        // Set before the loader is replaced, so onDestroy sees SAVING and does not mark this
        // loader cancelled in the middle of a write.
        this.setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlist);
        if(this.loader != null)
        {
            try
            {
                this.loader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(Radio180384_PlaylistManager.EXTRA_FILENAME, filename);
                this.broadcastManager.sendBroadcast(intent);
            }
            catch(IOException e)
            {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_SAVING);
                this.broadcastError(filename, null);
            }
        }
    }
    
    /**
     * commit writes synchronously, so a getStatus call made right after sees the new value; the
     * volatile field is updated first for the broadcasts on this thread that read it.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        this.status = newStatus;
        
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString(PREFKEY_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }
    
    /**
     * The intent carries the current status name, so setStatus must run first for the right
     * failure to be reported; a null filename or id is left out of the intent.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if(filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return(Radio180384_PlaylistManager.currentPlaylist);
    }

    /**
     * These derive from the persisted status, so they report a state even when no service instance
     * is running, including a status written by an earlier instance.
     */
    static boolean isExpanding(ContextWrapper wrapper)
    {
        return(Radio180384_PlaylistManager.getStatus(wrapper) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus status = Radio180384_PlaylistManager.getStatus(wrapper);
        return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus status = Radio180384_PlaylistManager.getStatus(wrapper);
        return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Set only by a cancel intent in onStartCommand; the load branch checks it after loading and
     * the expand branch checks it before expanding.
     */
    private volatile boolean cancelled;

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Obtained here, before any intent is handled, because every branch of onHandleIntent may
        // broadcast.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
        // The loader is skipped while SAVING so a save in progress is not cut short; a pending or
        // running load or expansion is marked cancelled as the service is torn down.
        if(this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning()))
        {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(this.expander != null && (this.expander.isPending() || this.expander.isRunning()))
        {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            // Runs on the IntentService worker thread one intent at a time in arrival order, so
            // load, expand and save never overlap within one instance.
            final String action = intent.getAction();

            if(ACTION_LOAD.equals(action))
            {
                this.setStatus(PlaylistStatus.LOADING);

                final String passedFilename = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent always supplies 0, so this 86,400,000 ms (24 hour) default
                // applies only to load intents built without the extra.
                long passedMaxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if(passedFilename == null || "".equals(passedFilename))
                {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(passedFilename, null);
                }
                else
                {
                    Playlist playlist = this.loadPlaylist(passedFilename, passedMaxAgeMillis);
                    // Any cancellation, whether from the flag, the loader or the expander, takes
                    // precedence over the load result and is reported as CANCELLED_LOADING.
                    if(this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(passedFilename, null);
                    }
                    else
                    {
                        if(playlist != null)
                        {
                            if(playlist != null)
                            {
                                Intent loaded = new Intent();
                                loaded.setAction(BROADCAST_PLAYLIST_LOADED);
                                loaded.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before broadcasting, so receivers that call
                                // getCurrentPlaylist find the new playlist.
                                Radio180384_PlaylistManager.currentPlaylist = playlist;
                                loaded.putExtra(EXTRA_FILENAME, passedFilename);
                                loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                this.broadcastManager.sendBroadcast(loaded);
                            }
                        }
                        else
                        {
                            // Reached for NOT_FOUND, STALE or ERROR_LOADING; the status extra
                            // tells receivers which one.
                            Intent notLoaded = new Intent();
                            notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoaded.putExtra(EXTRA_STATUS, this.status.name());
                            notLoaded.putExtra(EXTRA_FILENAME, passedFilename);
                            this.broadcastManager.sendBroadcast(notLoaded);
                        }
                    }
                }

                return; // end of action load
            }
            
            if(ACTION_EXPAND.equals(action))
            {
                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = Radio180384_PlaylistManager.currentPlaylist;
                if(playlist != null)
                {
                    String playlistId = playlist.id;
                    // A missing extra leaves 0, which is not a valid resource id, so
                    // getStringArray below throws Resources.NotFoundException; callers must supply
                    // all four ids.
                    int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the boolean extra and a filename that is not empty; a null
                    // filename still passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    
                    // Stays null if there are no resources or no expander, which leads to the
                    // ERROR_EXPANDING branch below.
                    Playlist expandedPlaylist = null;
                    // Checked before the expander is built, so a cancel that arrived during
                    // earlier work stops this expansion before it starts.
                    if(this.cancelled)
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                        return;
                    }
                    else if(playlist != null)
                    {
                        Resources res = this.getResources();
                        if(res != null)
                        {
                            this.expander = new Playlist.PlaylistExpander(
                                    playlist.id, playlist.name);

                            if(this.expander != null)
                            {
                                String[] fileNames = res.getStringArray(filesResourceId);
                                String[] titles = res.getStringArray(titlesResourceId);
                                String[] descriptions = res.getStringArray(descriptionsResourceId);
                                String[] trackTypes = res.getStringArray(trackTypesResourceId);

                                this.expander.trackPrefix = playlist.trackPrefix;
                                this.expander.trackSuffix = playlist.trackSuffix;
                                this.expander.directory = playlist.directory;
                                this.expander.trackDirectory = playlist.trackDirectory;

                                expandedPlaylist = this.expander.addTracks(
                                        fileNames,
                                        titles,
                                        descriptions,
                                        trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is tested before the result, so a cancelled expansion is
                    // reported as CANCELLED_EXPANDING even if build returned a playlist.
                    if(this.expander != null && this.expander.isCancelled())
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                    else if(expandedPlaylist != null)
                    {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if(expandedPlaylist != null)
                        {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the shared playlist, so later SAVE intents and receivers of
                            // this broadcast use the expanded one.
                            Radio180384_PlaylistManager.currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }
                        if(saveAfterExpanding)
                        {
                            // Runs on the same worker thread right after the broadcast, so status
                            // goes EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                            this.savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else
                    {
                        // something went wrong so the playlist didn't expand
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // something went wrong so the playlist didn't expand
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // With no currentPlaylist there is nothing to expand, and the error broadcast
                    // carries neither filename nor id.
                    this.broadcastError(null, null);
                }

                return; // end of action expand
            }
            
            if(ACTION_SAVE.equals(action))
            {
                this.setStatus(PlaylistStatus.SAVING);
                Playlist playlist = Radio180384_PlaylistManager.currentPlaylist;
                String passedFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds; if nothing was loaded or set it is null,
                // and savePlaylist reports ERROR_SAVING.
                this.savePlaylist(playlist, passedFilename);

                return; // end action save
            }
            
            if(ACTION_CANCEL.equals(action))
            {
                // The cancel work already happened in onStartCommand, so the queued copy only
                // needs to be consumed.
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null)
        {
            String action = intent.getAction();

            // Handled here on the main thread rather than in the queue, so a running load or
            // expansion is flagged at once; the intent still goes to super and later reaches the
            // empty CANCEL branch.
            if(ACTION_CANCEL.equals(action))
            {
                this.cancelled = true;
                if(this.loader != null)
                {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(this.expander != null)
                {
                    this.expander.cancel();
                }
                // stopSelf leads to onDestroy, which cancels any loader or expander that is still
                // pending or running.
                this.stopSelf();
            }
        }
        
        return super.onStartCommand(intent, flags, startId);
    }
    
}
