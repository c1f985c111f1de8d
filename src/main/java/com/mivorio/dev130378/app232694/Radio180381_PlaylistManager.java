/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent action. Each step writes a PlaylistStatus to a field and to
 * private SharedPreferences, so readStatus and the static is-helpers can report progress from any
 * context without binding. Results go out as local broadcasts that carry only a filename, a
 * playlist id and a status. The Playlist itself passes through the static sharedPlaylist field,
 * which a load fills and an expand both reads and replaces. Cancel intents are handled in
 * onStartCommand on the main thread, which sets volatile flags that the worker checks between
 * steps.
 */
package com.mivorio.dev130378.app232694;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev130378.app232694.Playlist.PlaylistExpander;
import com.mivorio.dev130378.app232694.Playlist.PlaylistLoader;
import com.mivorio.dev130378.app232694.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio180381_PlaylistManager extends IntentService
{
	private static final String PREFIX = "com.mivorio.dev130378.app232694.Radio180381.PlaylistManager.";
	private static final String PREF_KEY = "com.mivorio.dev130378.app232694.Radio180381.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev130378.app232694.Radio180381.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev130378.app232694.Radio180381.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev130378.app232694.Radio180381.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev130378.app232694.Radio180381.PlaylistManager.action.CANCEL";

	private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev130378.app232694.Radio180381.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app232694.Radio180381.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev130378.app232694.Radio180381.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev130378.app232694.Radio180381.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.mivorio.dev130378.app232694.Radio180381.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev130378.app232694.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app232694.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev130378.app232694.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app232694.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app232694.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app232694.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app232694.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app232694.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app232694.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * 86400000 ms is 24 hours (24 × 60 × 60 × 1000), used when a load intent carries no max-age
	 * extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Holds the last value passed to setStatus; broadcastError and the not-loaded broadcast read
	 * it, so it must be set before they run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The worker thread assigns fileHandler and expander, and onStartCommand and onDestroy read
     * them on the main thread, hence volatile.
     */
    private volatile PlaylistLoader fileHandler;
    private volatile PlaylistExpander expander;
	/**
	 * Set by a cancel intent and checked by the load and expand branches of onHandleIntent.
	 */
	private volatile boolean cancelled;
    /**
     * Static so the playlist outlives this service instance; receivers of the loaded and expanded
     * broadcasts fetch it through getSharedPlaylist using the broadcast id.
     */
    private static Playlist sharedPlaylist;

	public Radio180381_PlaylistManager()
	{
		super("Radio180381_PlaylistManager");
	}

	/**
	 * Builds an explicit load intent for this service; a max age of 0 turns off the staleness
	 * check in loadPlaylist, so an existing file is accepted however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(Radio180381_PlaylistManager.ACTION_LOAD_PLAYLIST, null, context, Radio180381_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(Radio180381_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException from the loader each end as
	 * ERROR_SAVING plus an error broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean exception = false;
		
		if(playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			
			fileHandler = new PlaylistLoader(playlist);
			if(fileHandler != null)
			{
				try
				{
					fileHandler.save(this, filename);
					// Status is stored before the broadcast, so a receiver calling readStatus
					// already sees SAVED.
					setStatus(PlaylistStatus.SAVED);

					Intent intent = new Intent();
					intent.setAction(Radio180381_PlaylistManager.ACTION_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
				}
				catch(IOException e)
				{
					e.printStackTrace();
					exception = true;
				}
			}
		}
		else
		{
			exception = true;
		}
		
		if(exception)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Returns the playlist only when the load finished uncancelled and unfailed and the file is
	 * young enough, and null otherwise, leaving the reason in status. newStatus stays UNKNOWN to
	 * mean nothing to set here: the fresh and stale branches set status themselves, and a
	 * cancelled load leaves it as it was, normally LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		Playlist playlist = null;
		PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
		
		fileHandler = new PlaylistLoader();
		if(fileHandler != null)
		{
			try
			{
				// The time is taken before load, so time spent reading the file does not count
				// toward its age.
				long currentTimeMillisecs = System.currentTimeMillis();
				
				fileHandler.load(this, filename);

				// Check that we did not get cancelled while loading
				if(!fileHandler.isCancelled() && !fileHandler.hasFailed())
				{
					// Example: with a max age of 86400000 and a timestamp 90000000 ms before the
					// start, the file is STALE; a timestamp in the future gives a negative age and
					// is also STALE; with a max age of 0 neither test runs.
					long ageMillisecs = currentTimeMillisecs - fileHandler.timestamp;
					
					// If the max age is > 0 then check that the file age is ok
					if(maxAgeMilliSecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMilliSecs))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = fileHandler.getPlaylist(this);
						
						// Loaded and created playlist without errors
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if(fileHandler.hasFailed())
				{
					newStatus = PlaylistStatus.ERROR_LOADING;
				}
			}
			catch(FileNotFoundException e)
			{
				// FileNotFoundException is caught before its superclass IOException, so a missing
				// file reports NOT_FOUND rather than ERROR_LOADING.
				newStatus = PlaylistStatus.NOT_FOUND;
			}
			catch(IOException e)
			{
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			
			if(newStatus != PlaylistStatus.UNKNOWN)
			{
				setStatus(newStatus);
			}
		}
		
		return playlist;
	}

	/**
	 * commit() writes the preference before returning, so a readStatus call made right after sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences pref = getSharedPreferences(Radio180381_PlaylistManager.PREF_KEY, MODE_PRIVATE);
		if(pref != null)
		{
			SharedPreferences.Editor editor = pref.edit();
			if(editor != null)
			{
				editor.putString(Radio180381_PlaylistManager.PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(Radio180381_PlaylistManager.ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Falls back to UNKNOWN when no status has been stored; a stored name that matches no
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = wrapper.getSharedPreferences(Radio180381_PlaylistManager.PREF_KEY, MODE_PRIVATE);
		if(pref != null && pref.contains(PREF_STATUS))
		{
			status = PlaylistStatus.valueOf(pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * These helpers only compare the persisted status, so they report whatever setStatus last
	 * recorded, even after this service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Gets the local broadcast channel, which stays inside this app; onCreate runs before any
	 * onHandleIntent call, so broadcastManager is set before the first send.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Obtain broadcast communication channel
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * An in-flight load or save is flagged cancelled only when status is not SAVING, so an active
	 * save is left to finish; a running or pending expander is always cancelled.
	 */
	@Override
	public void onDestroy()
	{
		if(status != PlaylistStatus.SAVING && fileHandler != null)
		{
			if(fileHandler.isLoading() || fileHandler.isSaving())
			{
				fileHandler.state = LoaderState.CANCELLED;
			}
		}
		
		if(expander != null)
		{
			if(expander.isRunning() || expander.isPending())
			{
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
	 * effect while an earlier request is still being handled. The loader is cancelled by writing
	 * its state directly and the expander through cancel(), and cancelled stays true for this
	 * service instance. The intent still goes to super, which queues it, and onHandleIntent then
	 * ignores the cancel action.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			if(Radio180381_PlaylistManager.ACTION_CANCEL.equals(intent.getAction()))
			{
				cancelled = true;
				
				if(fileHandler != null)
				{
					// Cancel the loader
					fileHandler.state = LoaderState.CANCELLED;
				}
				
				if(expander != null)
				{
					// Cancel the expander
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	public static String getPrefix()
	{
		return PREFIX;
	}

	static Playlist getSharedPlaylist()
	{
		return sharedPlaylist;
	}

	static void setSharedPlaylist(Playlist playlist)
	{
		sharedPlaylist = playlist;
	}

	/**
	 * Each branch first stores an in-progress status so the is-helpers see it while work runs,
	 * then ends with a success broadcast or an error broadcast.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			if(Radio180381_PlaylistManager.ACTION_LOAD_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(Radio180381_PlaylistManager.EXTRA_FILENAME);
				// A missing extra falls back to the one-day default; createLoadIntent always
				// supplies 0.
				final long maxAgeMilliSecs = intent.getLongExtra(Radio180381_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, Radio180381_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
				if(filename != null && !"".equals(filename))
				{
					// The result is dropped when any cancel flag is set, whether on the service,
					// the loader or the expander.
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					
					// Check that we did not get cancelled while loading
					if(!cancelled && (fileHandler == null || !fileHandler.isCancelled()) && (expander == null || !expander.isCancelled()))
					{
						// sharedPlaylist is assigned before the broadcast, so a receiver that
						// calls getSharedPlaylist gets this playlist; only its id and the filename
						// travel in the intent.
						if(playlist != null)
						{
                            // Playlist loaded ok
                            if(playlist != null)
                            {
                                // Send broadcast for anyone who is interested
                                Intent intentBroadcast = new Intent();
                                intentBroadcast.setAction(Radio180381_PlaylistManager.ACTION_PLAYLIST_LOADED);
                                intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

                                // Send shared playlist directly
                                sharedPlaylist = playlist;

                                intentBroadcast.putExtra(EXTRA_FILENAME, filename);
                                intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(intentBroadcast);
                            }
							return;
						}
						
						// Fall through from checks means playlist not loaded so broadcast error
						Intent intentBroadcast = new Intent();
						// Reached when the load returned null without a cancel; EXTRA_STATUS tells
						// receivers why, such as STALE, NOT_FOUND or ERROR_LOADING.
						intentBroadcast.setAction(Radio180381_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
						intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						intentBroadcast.putExtra(EXTRA_STATUS, status.name());
						intentBroadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(intentBroadcast);
					}
					else
					{
						// Loading was cancelled and so only need to handle state changes
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// Called after CANCELLED_LOADING is stored, so the error broadcast carries
						// that status.
						broadcastError(filename, null);
					}
				}
				else
				{
					// Not possible to have an empty filename!
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if(Radio180381_PlaylistManager.ACTION_EXPAND_PLAYLIST.equals(action))
			{
				// Builds a new playlist from four resource string arrays, keeping the original's
				// id, name, creator, description, info and imageUrl, and replaces the shared
				// playlist with it.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist originalPlaylist = getSharedPlaylist();
				String originalPlaylistId = null;
				
				if(originalPlaylist != null)
				{
					originalPlaylistId = originalPlaylist.id;
					// Each resource id defaults to 0 when absent, so callers must supply all four
					// for getStringArray to find the arrays.
					int filesResId = intent.getIntExtra(Radio180381_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					int namesResId = intent.getIntExtra(Radio180381_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					int descResId = intent.getIntExtra(Radio180381_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trTypesResId = intent.getIntExtra(Radio180381_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(Radio180381_PlaylistManager.EXTRA_FILENAME);
					// An empty filename forces save to false; a null filename with the save extra
					// true still reaches savePlaylist, which then reports ERROR_SAVING.
					boolean save = ("".equals(filename) ? false : intent.getBooleanExtra(Radio180381_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist expandedPlaylist = null;
					
					// Check that we did not get cancelled before expanding
					if(cancelled)
					{
						// Expanding was cancelled and so only need to handle state changes
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// A cancel seen before building means only the status and an error
						// carrying the original id are sent.
						broadcastError(null, originalPlaylist.id);
						return;
					}
					else if(originalPlaylist != null)
					{
						Resources res = getResources();
						if(res != null)
						{
							// Creates playlist from expanded resources
							expander = new PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
							if(expander != null)
							{
								String[] filenamesForExpander = res.getStringArray(filesResId);
								String[] namesForExpander = res.getStringArray(namesResId);
								String[] descsForExpander = res.getStringArray(descResId);
								String[] trackTypesForExpander = res.getStringArray(trTypesResId);
								
								expander.creator = originalPlaylist.creator;
								expander.description = originalPlaylist.description;
								expander.info = originalPlaylist.info;
								expander.imageUrl = originalPlaylist.imageUrl;
								// The expander can be cancelled from the main thread while tracks
								// are added, which the check below catches.
								expandedPlaylist = expander.addTracks(filenamesForExpander, namesForExpander, descsForExpander, trackTypesForExpander).build();
							}
						}
					}
					
					// A cancel during building wins over any built result, which is then neither
					// shared nor broadcast.
					if(expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
					else
					{
						if(expandedPlaylist != null)
						{
							// Playlist expanded ok
							setStatus(PlaylistStatus.EXPANDED);

							AudioService.onPlaylistExpanded(originalPlaylist);
							
							if(expandedPlaylist != null)
							{
								// Send broadcast for anyone who is interested
								Intent intentBroadcast = new Intent();
								intentBroadcast.setAction(Radio180381_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
								intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

								// Send shared playlist directly
								sharedPlaylist = expandedPlaylist;
								
								// The expanded playlist replaced the shared one just above, so
								// receivers looking up this id get the expanded version.
								intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(intentBroadcast);
							}
							
							// Should we save expanded playlist immediately?
							if(save)
							{
								// The save runs after the expanded broadcast, so the stored status
								// moves on from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
								savePlaylist(expandedPlaylist, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, originalPlaylistId);
						}
					}
				}
				else
				{
					// No shared playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// With no shared playlist there is no id to report, so both filename and id
					// are left out of the error.
					broadcastError(null, null);
				}
			}
			else if(Radio180381_PlaylistManager.ACTION_SAVE_PLAYLIST.equals(action))
			{
				// savePlaylist sets SAVING again; it writes whatever the last load or expand left
				// in sharedPlaylist, and a null there gives ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				Playlist playlist = getSharedPlaylist();
				String filename = intent.getStringExtra(Radio180381_PlaylistManager.EXTRA_FILENAME);
				
				savePlaylist(playlist, filename);
			}
			else if(Radio180381_PlaylistManager.ACTION_CANCEL.equals(action))
			{
				// Cancelled in onStartCommand above
			}
		}
	}
}
