/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Every step records a PlaylistStatus in a volatile
 * field and in private SharedPreferences, so the static helpers such as isLoading can read
 * progress from any ContextWrapper without a service instance. The current playlist lives in the
 * static loadedPlaylist field: a load or expand writes it, expand and save read it, so expand and
 * save fail with an error status until something has been stored there. Cancel requests are caught
 * in onStartCommand on the main thread, where they flag the instance, cancel the active loader or
 * expander and stop the service.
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

public class Radio180382_PlaylistManager extends IntentService {

	/**
	 * Qualified with the class name because ACTION_NAME_PREFIX is declared further down; it is a
	 * compile-time constant, so its value is already available here.
	 */
	private static final String ACTION_LOAD_PLAYLIST = Radio180382_PlaylistManager.ACTION_NAME_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = Radio180382_PlaylistManager.ACTION_NAME_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = Radio180382_PlaylistManager.ACTION_NAME_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = Radio180382_PlaylistManager.ACTION_NAME_PREFIX + "action.CANCEL";
	
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread; the
	 * persisted copy, not this field, is what the static getters see.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by savePlaylist as well as loadPlaylist, so onDestroy and a cancel act on whichever
	 * of the two jobs ran last.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives each service instance and is shared with the static getter and setter
	 * below.
	 */
	private static Playlist loadedPlaylist; 
	/**
	 * Set only in onStartCommand and never cleared in this class; the instance is stopped right
	 * after it is set.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Counts EXPANDING as well as LOADING, and reads the persisted status, so it works whether or
	 * not the service is running.
	 */
	static boolean isLoading(ContextWrapper context)
    {
		PlaylistStatus status = Radio180382_PlaylistManager.getStatus(context);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Also true during EXPANDING, so an expand in progress reports as both loading and saving.
     */
    static boolean isSaving(ContextWrapper context)
    {
    	PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	return (getStatus(context)==PlaylistStatus.EXPANDING);
    }
    
    /**
     * Returns UNKNOWN when there are no prefs or no stored key; Enum.valueOf throws
     * IllegalArgumentException if the stored name matches no PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    	if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
    		status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
    }
    
    public static String getActionNamePrefix() {
    	return ACTION_NAME_PREFIX;
    }
    
    /**
     * commit() writes synchronously on the worker thread, so the status is stored before any
     * broadcast that follows, and a receiver calling getStatus sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	
    	//Persist the status so that we can query it later
    	SharedPreferences prefs = this.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor prefEditor = prefs.edit();
    		if (prefEditor != null) {
    			prefEditor.putString(PREF_KEY_STATUS, status.name());
    			prefEditor.commit();
    		}
    	}
    }
    
    static Playlist getLoadedPlaylist() {
    	return loadedPlaylist;
    }
    
    /**
     * Lets other code supply the playlist that the expand and save actions work on.
     */
    static void setLoadedPlaylist(Playlist playlist) {
    	loadedPlaylist = playlist;
    }
    
    /**
     * Sends the current status field as EXTRA_STATUS, so each caller sets the status first; a null
     * file name or ID is left out of the intent.
     */
    private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
    }
    
	public Radio180382_PlaylistManager() {
		super("Radio180382_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, whereas an intent without this
	 * extra gets the one-day default (86,400,000 ms) in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent i = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio180382_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, fileName);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return i;		
	}
	
	/**
	 * Returns the playlist only when the load finished without cancellation or failure and is
	 * fresh enough, and then also sets FRESH and notifies AudioService; every other path returns
	 * null with the status explaining why.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
		Playlist result = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long startTime = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Age is measured from when this call started; for example, with maxAge
					// 86,400,000 and a timestamp two days old, age is 172,800,000, so the result
					// is STALE and null is returned.
					long age = startTime - loader.timestamp;
					// A negative age, meaning a timestamp later than the start time, also counts
					// as stale.
					if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
				else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException exc) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException exc) {
				exc.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	/**
	 * A null playlist, or a null or empty file name, goes straight to ERROR_SAVING plus an error
	 * broadcast. Otherwise loader is replaced by a saving loader, which onDestroy leaves running
	 * while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(Radio180382_PlaylistManager.EXTRA_FILENAME, fileName);
					broadcaster.sendBroadcast(broadcastIntent);
				}
				catch (IOException exc) {
					exc.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}		
	}

	/**
	 * Runs on the single worker thread, so intents are handled one after another in arrival order.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action))
			{
				// Set before the file name is checked, so an empty name goes LOADING then
				// ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);				
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (fileName != null && !"".equals(fileName)) {
					Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMilliSecs);
					// Any of the three cancel signals discards the result, even a successfully
					// loaded playlist.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist itself is kept in a static field rather than sent as an extra
								Radio180382_PlaylistManager.loadedPlaylist = loadedPlaylist;
								broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
						}
						else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}					
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist result = null;
				String playlistId = null;
				
				// Reads the static field once, so a setLoadedPlaylist call during the job does not
				// change which playlist is expanded.
				final Playlist playlistToExpand = loadedPlaylist;				
				if (playlistToExpand != null) {
					playlistId = playlistToExpand.id;
					// 0 is not a valid resource ID, so all four IDs must be supplied, or
					// getStringArray throws Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descResId = intent.getIntExtra(EXTRA_DESC_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// An empty name disables saving, but a null name passes this test;
					// savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				
					// Checked before any work starts; this path returns without the later result
					// handling.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					}
					else if (playlistToExpand != null) {
						Resources res = this.getResources();
						if (res != null) {
							// The new playlist takes its ID, name and metadata from the old one,
							// and its tracks are built from the four resource arrays.
							expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.description = playlistToExpand.description;
								expander.album = playlistToExpand.album;
								expander.artist = playlistToExpand.artist;
								expander.imageUrl = playlistToExpand.imageUrl;
								result = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Cancellation of the expander overrides any result that was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						if (result != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the playlist as it was before expansion; the
							// expanded one goes into loadedPlaylist below.
							AudioService.onPlaylistExpanded(playlistToExpand);
							
							if (result != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replacing the static playlist means a later save action writes
								// the expanded version.
								Radio180382_PlaylistManager.loadedPlaylist = result;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
							
							// Saving runs on the same worker thread after the expanded broadcast,
							// moving the status through SAVING to SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(result, fileName);
							}	
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);					
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Radio180382_PlaylistManager.loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));				
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
	    // Local broadcasts only reach receivers registered in this process.
	    broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Runs on the main thread. A running or pending load is cancelled unless the status is SAVING,
	 * so a save in progress is not cut off; an expander is always cancelled.
	 */
	@Override
	public void onDestroy() {
    	//Cancel a running load job unless we are saving
    	if (status != PlaylistStatus.SAVING) {
    		if (loader != null && (loader.isRunning() || loader.isPending())) {
    			// The loader is cancelled by setting its state field directly, whereas the
    			// expander uses cancel().
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
    	}
    	
    	if (expander != null && (expander.isRunning() || expander.isPending())) {
    		expander.cancel();
    	}
    	
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				//Handled here, since onHandleIntent() would only see the cancellation
				//after the current job has finished
	    		if (loader != null) {
	    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    		}
	    		if (expander != null) {
	    			expander.cancel();
	    		}
								
				// stopSelf() with no start ID stops the service even if other requests are still
				// queued.
				this.stopSelf();
			}
		}
		
		// The super call queues every intent for onHandleIntent, including cancel, which is
		// ignored there.
		return super.onStartCommand(intent, flags, startId);
	}
	
    private static final String PREF_KEY_STATUS = "STATUS";
	
	public static final String ACTION_NAME_PREFIX = "com.mivorio.dev130378.app232694.Radio180382.PlaylistManager.";
	
	public static final String ACTION_BROADCAST_NAME_PREFIX = ACTION_NAME_PREFIX + "broadcast."; 
	
	/**
	 * Broadcast action: the specified playlist is loaded.
	 * This action will carry the name of the file the playlist was loaded from in the {@link EXTRA_FILENAME} extra; 
	 * and the ID of the playlist loaded in the {@link EXTRA_PLAYLIST_ID} extra.
	 */
	public static final String ACTION_PLAYLIST_LOADED = ACTION_BROADCAST_NAME_PREFIX + "PLAYLIST_LOADED";
	
	/**
	 * Broadcast action: the specified playlist is expanded.
	 * This action will carry the ID of the playlist expanded in the {@link EXTRA_PLAYLIST_ID} extra.
	 */
	public static final String ACTION_PLAYLIST_EXPANDED = ACTION_BROADCAST_NAME_PREFIX + "PLAYLIST_EXPANDED";

	/**
	 * Broadcast action: the specified playlist is saved.
	 * This action will carry the filename of the playlist saved in the {@link EXTRA_FILENAME} extra.
	 */
	public static final String ACTION_PLAYLIST_SAVED = ACTION_BROADCAST_NAME_PREFIX + "PLAYLIST_SAVED";
	
	/**
	 * Broadcast action: the specified file could not be loaded.
	 * This action will carry the name of the file in the {@link EXTRA_FILENAME} extra
	 * and the status in the {@link EXTRA_STATUS} extra.
	 */
	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_NAME_PREFIX + "PLAYLIST_NOT_LOADED";

	/**
	 * Broadcast action: an error occurred during loading, expanding or saving playlist.
	 * This action will carry the status in the {@link EXTRA_STATUS} extra; 
	 * and optionally the name of the file in the {@link EXTRA_FILENAME} extra
	 * and the ID of the playlist in the {@link EXTRA_PLAYLIST_ID} extra.
	 */
	public static final String ACTION_PLAYLIST_ERROR = ACTION_BROADCAST_NAME_PREFIX + "ERROR";
	
	/**
	 * Extra keys use a different prefix from the action names, so they cannot be built from
	 * ACTION_NAME_PREFIX.
	 */
	public static final String EXTRA_NAME_PREFIX = "com.mivorio.dev130378.app232694.PlaylistManager.";
	
	public static final String EXTRA_FILENAME = EXTRA_NAME_PREFIX + "extra.FILENAME";
	
	public static final String EXTRA_PLAYLIST_ID = EXTRA_NAME_PREFIX + "extra.PLAYLIST_ID";

	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_NAME_PREFIX + "extra.MAX_AGE_MILLISECS";
	
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_NAME_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	public static final String EXTRA_FILES_RES_ID = EXTRA_NAME_PREFIX + "extra.FILES_RES_ID";
	
	public static final String EXTRA_TITLES_RES_ID = EXTRA_NAME_PREFIX + "extra.TITLES_RES_ID";

	public static final String EXTRA_DESC_RES_ID = EXTRA_NAME_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_NAME_PREFIX + "extra.TRACK_TYPES_RES_ID";
	
	public static final String EXTRA_STATUS = EXTRA_NAME_PREFIX + "extra.STATUS";
	
	/*
	 * Shared Prefs
	 */
	private static final String PREF_NAME =
		"com.mivorio.dev130378.app232694.Radio180382.PlaylistManager";
	
}
