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

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Radio32424_PlaylistManager loads, expands and saves playlists in a background thread. Activities should use
 * intents with the context of an activity to start it.
 *
 */
public class Radio32424_PlaylistManager extends IntentService
{
	private static final String action_prefix = "com.mivorio.dev130378.app232694.Radio32424.PlaylistManager.";
	private static final String PREFERENCES_NAME = "com.mivorio.dev130378.app232694.Radio32424.PlaylistManager";
	/**
	 * Shared by every service instance and read by expand and save, so it outlives the
	 * IntentService between requests.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Action to load a new Playlist. Specify a playlist filename using the
	 * {@link #EXTRA_FILENAME EXTRA_FILENAME} extra.
	 */
	static final String ACTION_LOAD = action_prefix+"action.LOAD";
	
	/**
	 * Action to expand the current Playlist. Specify a list of files and titles using the resource
	 * id extras, {@link #EXTRA_FILES_RES_ID EXTRA_FILES_RES_ID} and
	 * {@link #EXTRA_TITLES_RES_ID EXTRA_TITLES_RES_ID}.
	 */
	private static final String ACTION_EXPAND = action_prefix+"action.EXPAND";

	/**
	 * Action to save the current Playlist. Specify the filename using the
	 * {@link #EXTRA_FILENAME EXTRA_FILENAME} extra.
	 */
	private static final String ACTION_SAVE = action_prefix+"action.SAVE";

	/**
	 * Cancels the current operation, which could be ACTION_LOADing or ACTION_EXPANDing.
	 */
	private static final String ACTION_CANCEL = action_prefix+"action.CANCEL";
	
	private static final String BROADCAST_LOADED = action_prefix+"broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_NOT_LOADED = action_prefix+"broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_EXPANDED = action_prefix+"broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_SAVED = action_prefix+"broadcast.PLAYLIST_SAVED";
	/**
	 * Set in onCreate; every broadcast sent from the worker thread relies on it being non-null by
	 * then.
	 */
	private LocalBroadcastManager broadcastManager;
	private static final String BROADCAST_ERROR = action_prefix+"broadcast.ERROR";

	/**
	 * Extra with a Playlist's filename for the ACTION_SAVE and ACTION_LOAD actions.
	 */
	static final String EXTRA_FILENAME = "com.mivorio.dev130378.app232694.PlaylistManager.extra.FILENAME";
	
	/**
	 * Extra flag to save the current Playlist after expanding if the specified filename is not blank.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app232694.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Extra with the specified Playlist's id, used with broadcasts.
	 */
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app232694.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Extra with the specified max age in millisecs, used for the ACTION_LOAD action.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app232694.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Extra with last known loading/expanding status, used for broadcasts.
	 */
	private static final String EXTRA_STATUS = "com.mivorio.dev130378.app232694.PlaylistManager.extra.STATUS";

	/**
	 * Playlist status, used for broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Extra with a resource id for a List of filenames.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app232694.PlaylistManager.extra.FILES_RES_ID";
	
	/**
	 * Extra with a resource id for a List of corresponding titles.
	 */
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app232694.PlaylistManager.extra.TITLES_RES_ID";
	
	/**
	 * Extra with a resource id for a List of corresponding track descriptions.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app232694.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	/**
	 * Extra with a resource id for a List of corresponding track types.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app232694.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Loads a Playlist.
	 */
	private volatile PlaylistLoader loader = null;
	/**
	 * Expands a Playlist.
	 */
	private volatile PlaylistExpander expander = null;
	/**
	 * Flag set when a cancel action is received, forces loader and expander to stop.
	 */
	private volatile boolean cancelled = false;

	/**
	 * Creates an intent that will load the specified playlist.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = null;
		intent = new Intent(Radio32424_PlaylistManager.ACTION_LOAD, null, context, Radio32424_PlaylistManager.class);
		intent.putExtra(Radio32424_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check in loadPlaylist, so this intent loads the
		// playlist regardless of its age.
		intent.putExtra(Radio32424_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Creates an IntentService to load and expand Playlists.
	 */
	public Radio32424_PlaylistManager()
	{
		super("Radio32424_PlaylistManager");
	}
	
	/**
	 * Loads a Playlist, unless it is older than the maximum allowed age.
	 * 
	 * @param filename 
	 * 			Filename of the playlist config file.
	 * @param maxAgeMillisecs 
	 * 			If > 0 the playlist is loaded only if playlist age is less than maximum.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;

		loader = new PlaylistLoader();
		if (loader != null)
		{
			try
			{
				long startTime = System.currentTimeMillis();
				// Open the playlist file
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// Check if playlist age is okay
					long age = startTime - loader.timestamp;
					// With a positive limit, a timestamp in the future (negative age) also counts
					// as stale, as does anything older than the limit.
					if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs)))
					{
						// Stale playlists are not handed to AudioService; the caller gets null and
						// sends BROADCAST_NOT_LOADED with this status.
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist here, before onHandleIntent stores it
						// as currentPlaylist and broadcasts.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Returns PlaylistStatus of the last call.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Status is persisted rather than read from the volatile field so callers without a
		// service instance can query it.
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if ((sharedPreferences != null) && (sharedPreferences.contains("STATUS")))
		{
			// valueOf throws if the stored string is not a PlaylistStatus name, e.g. one left by a
			// renamed constant.
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Returns action prefix used by Intents.
	 */
	public static String getActionPrefix()
	{
		return action_prefix;
	}

	/**
	 * Sets the current playlist, used for expanding and saving operations that require a playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		Radio32424_PlaylistManager.currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// Null or empty playlist or filename skips saving and falls through to ERROR_SAVING plus
		// an error broadcast.
		if ((playlist != null) && (filename != null) && ! "".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so a later cancel or onDestroy acts on this saving loader
			// rather than a load.
			loader = new PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					// Returning here keeps the success path from reaching the error status and
					// broadcast below.
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sets and saves status for later use, e.g., in getStatus(ContextWrapper).
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				// commit writes synchronously on the worker thread, so getStatus from another
				// component sees the new value right away.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts a BROADCAST_ERROR intent with the current status and, optionally, a filename
	 * and/or a playlistId.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the field last set by setStatus, so callers must set the failure status before
		// calling this.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Returns the current playlist.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * @return true if the last saved status is EXPANDING
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * @return true if the last saved status is LOADING or EXPANDING
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * @return true if the last saved status is SAVING or EXPANDING
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Called by the system when the service is first created.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Destroys the service, cancelling any unfinished loading or expanding.
	 */
	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish; only loading is cancelled when the service is
		// destroyed.
		if ((this.status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
		{
			loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handles the load, expand and save actions on the worker thread.
	 *
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				// Get the playlist filename
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the default max age is 86400000 ms (24 hours);
				// createLoadIntent always passes 0.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// Check if a filename was passed
				if ((filename == null) || ("".equals(filename)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					// Try to load the requested playlist
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Check if operation was aborted
			        if (cancelled || (loader != null) && loader.isCancelled() || (expander != null) && expander.isCancelled())
			        {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
			        }
					// See if we were able to load it
					else if (playlist == null)
					{
						// Failed, tell the UI thread
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					else
					{
						// Success, tell the UI thread
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Save the new playlist
							Radio32424_PlaylistManager.currentPlaylist = playlist;
							// Prepare UI notifications
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Local copy so the static field can change during expansion without affecting
				// this request.
				final Playlist currentPlaylist = Radio32424_PlaylistManager.currentPlaylist;
				if (currentPlaylist != null)
				{
					// Get the current playlist id
					String playlistId = currentPlaylist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					// Get the (optional) filename to save the expanded playlist to
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = ( ! "".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// Check if operation was aborted
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else if (currentPlaylist != null)
					{
						Resources res = getResources();
						if (res != null)
						{
			                // Set up the expander
							expander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if (expander != null)
							{
								// Get the inflated resources
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// Copy the current playlist's settings to the expander
								expander.limit = currentPlaylist.limit;
								expander.options = currentPlaylist.options;
								expander.flags = currentPlaylist.flags;
								expander.extras = currentPlaylist.extras;
								// Attempt to expand the playlist
				                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Check if operation was aborted
			        if ((expander != null) && expander.isCancelled())
			        {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
			        }
					// See if we were able to expand it
			        else if (playlist != null)
					{
						// Worked okay, UI thread needs to know about it
						setStatus(PlaylistStatus.EXPANDED);
						
						// Hand the playlist to the service
						AudioService.onPlaylistExpanded(currentPlaylist);
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Save the new playlist for use elsewhere
							Radio32424_PlaylistManager.currentPlaylist = playlist;
							// Prepare UI notifications
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Now save the playlist as needed
						if (saveAfterExpanding)
						{
							// Saving runs after the EXPANDED broadcast, so listeners may see
							// EXPANDED before SAVED or ERROR.
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// Playlist didn't exist, can't expand it
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Set here even though savePlaylist sets SAVING again, so onDestroy skips
				// cancelling the loader from the start.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = Radio32424_PlaylistManager.currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Called by the system every time a client explicitly starts the service by calling
	 * android.content.Context#startService. A cancel action stops the loader and expander
	 * and stops the service.
	 * 
	 * @param intent
	 *            The Intent supplied to android.content.Context#startService, as given. May be null
	 *            if the service is being restarted after its process has gone away.
	 * @param flags
	 *            Additional data about this start request.
	 * @param startId
	 *            A unique integer representing this specific request to start.
	 * @return The value returned by the IntentService implementation.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			// Cancel is handled here on the main thread because onHandleIntent runs queued intents
			// one at a time, and would reach a cancel only after the work it is meant to stop.
			if (ACTION_CANCEL.equals(intent.getAction()))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which cancels any still-running loader or expander
				// again.
				stopSelf();
			}
		}
		// The cancel intent is still queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
