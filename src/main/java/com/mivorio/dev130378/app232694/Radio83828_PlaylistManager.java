/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts carrying the file name, playlist id or status.
 * Every status change is written to shared preferences by setStatus, so the static readStatus
 * helpers can answer from any context without reaching the service. The playlist last loaded or
 * expanded sits in a static field: LOAD and EXPAND replace it on success, EXPAND builds from it
 * and SAVE writes it out. Cancel requests are handled at once in onStartCommand, setting flags
 * that the worker checks after each load or expansion.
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

public class Radio83828_PlaylistManager extends IntentService
{
	// Loads a playlist from a file
	public static final String ACTION_LOAD = "com.mivorio.dev130378.app232694.Radio83828.PlaylistManager.action.LOAD";
	
	// Expands the current playlist with the tracks from the given resource arrays
	public static final String ACTION_EXPAND = "com.mivorio.dev130378.app232694.Radio83828.PlaylistManager.action.EXPAND";
	
	// Saves the current playlist to a file
	public static final String ACTION_SAVE = "com.mivorio.dev130378.app232694.Radio83828.PlaylistManager.action.SAVE";
	
	// Cancels loading or expanding the playlist
	public static final String ACTION_CANCEL = "com.mivorio.dev130378.app232694.Radio83828.PlaylistManager.action.CANCEL"; 
	
	/**
	 * Extra keys use a shorter prefix than the action strings, without the Radio83828 segment, so
	 * senders and receivers should use these constants rather than rebuild the text.
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev130378.app232694.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app232694.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app232694.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app232694.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app232694.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app232694.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev130378.app232694.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app232694.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app232694.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Preferences file that setStatus writes and readStatus reads; it holds the single key STATUS
	 * with a PlaylistStatus name.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev130378.app232694.Radio83828.PlaylistManager";

	/**
	 * Builds an explicit LOAD intent for this service; a max age of 0 makes loadPlaylist accept
	 * the saved copy however old it is.
	 */
	static Intent createLoadIntent(Context context, String playlistAssetName)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio83828_PlaylistManager.class);
		intent.putExtra(Radio83828_PlaylistManager.EXTRA_FILENAME, playlistAssetName);
		// No age limit
		intent.putExtra(Radio83828_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
		
	/**
	 * Every broadcast from this class uses one of these actions plus CATEGORY_DEFAULT and goes
	 * through LocalBroadcastManager, so only receivers in this app get it.
	 */
	private static final String BROADCAST_ACTION_PREFIX = "com.mivorio.dev130378.app232694.Radio83828.PlaylistManager.broadcast.";
	public static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
	
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, by a cancel request, and never cleared in this class.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Static so the playlist outlives the service instance, which is destroyed between requests;
	 * getCurrentPlaylist and setCurrentPlaylist give other classes the same reference.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Set in onCreate; every broadcast depends on it.
	 */
	private LocalBroadcastManager broadcastManager;
	
	public Radio83828_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super(Radio83828_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * Returns a playlist only when the load neither failed nor was cancelled and the saved copy is
	 * young enough; every other path returns null, after setting STALE, NOT_FOUND or
	 * ERROR_LOADING, or with no status change when the loader was cancelled.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis)
	{
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
		{
			return null;
		}
		try
		{
			long timeStarted = System.currentTimeMillis();
			loader.load(this, fileName);
			if (!loader.isCancelled() && !loader.hasFailed())
			{
				// Age of the saved data: start time minus the timestamp the loader read during
				// load().
				long elapsed = timeStarted - loader.timestamp; 
				// With maxAgeMillis 0 any age passes; with the default 86400000, a timestamp
				// 90000000 ms before the start gives elapsed 90000000 and the result is STALE, and
				// a timestamp after the start gives a negative elapsed and is STALE as well.
				if ((maxAgeMillis <= 0) || ((elapsed >= 0) && (elapsed <= maxAgeMillis)))
				{
					Playlist newPlaylist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// Notify AudioService of new playlist
					AudioService.onPlaylistLoaded(newPlaylist);
					return newPlaylist;
				}
				else
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}
			}
			else
			{
				// A cancelled loader that did not fail leaves the status at LOADING;
				// onHandleIntent detects the cancel itself and sets CANCELLED_LOADING.
				if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
		}
		catch (FileNotFoundException ex)
		{
			// Caught before its superclass IOException so a missing file is reported as NOT_FOUND
			// rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return null;
	}
	
	/**
	 * Reads the status persisted by setStatus, giving UNKNOWN when nothing has been stored;
	 * Enum.valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
	 * name.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences savedState = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((savedState != null) && savedState.contains("STATUS"))
		{
			String statusName = savedState.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusName);
		}
		return result;
	}

	/**
	 * Returns the same text as PREFS_NAME plus a trailing dot, so it names a different preferences
	 * file from the one setStatus writes.
	 */
	public static String getPrefsName()
	{
		return "com.mivorio.dev130378.app232694.Radio83828.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Writes the playlist out through a PlaylistLoader that wraps it; a null playlist, a null or
	 * empty file name, or an IOException all end in ERROR_SAVING and an error broadcast carrying
	 * the file name.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		if ((playlist != null) && (fileName != null) && !"".equals(fileName))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so onDestroy sees this saving loader and, while status is
			// SAVING, leaves it running.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					
					// Broadcast playlist saved
					Intent msg = new Intent();
					msg.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
					msg.addCategory(Intent.CATEGORY_DEFAULT);
					msg.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(msg);
					
					// Returning here skips the ERROR_SAVING path below.
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * The field is updated first, then the name is persisted with commit(), which writes
	 * synchronously, so readStatus on another thread sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences savedState = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (savedState != null)
		{
			SharedPreferences.Editor editor = savedState.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status name, so callers set the failing status before calling; the file
	 * name and playlist id are attached only when non-null.
	 */
	private void broadcastError(final String fileName, final String playlistId)
	{
		// Broadcast error
		Intent msg = new Intent();
		msg.setAction(BROADCAST_ACTION_ERROR);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
		{
			msg.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null)
		{
			msg.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(msg);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * These read the persisted status rather than the field, so they work with no service running
	 * and still report a value stored by an earlier run.
	 */
	static boolean isExpanding(ContextWrapper ctx)
	{
		return (readStatus(ctx) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus state = readStatus(ctx);
		return (state == PlaylistStatus.LOADING) || (state == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus state = readStatus(ctx);
		return (state == PlaylistStatus.SAVING) || (state == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// IntentService calls onCreate before delivering any intent, so broadcastManager is set
		// before onHandleIntent can broadcast.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// An unfinished load is cancelled by setting its state directly, but a save is left to
		// finish because the same field holds the saving loader; an unfinished expansion is
		// cancelled as well.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Runs on the worker thread, one intent at a time in arrival order, so LOAD, EXPAND and
		// SAVE never overlap.
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is persisted before any work so isLoadingOrExpanding reports true for
				// the whole load.
				setStatus(PlaylistStatus.LOADING);
				
				// createLoadIntent always puts a max age of 0, so the 24-hour default applies only
				// to intents that omit the extra.
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 24 hours
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ((fileName == null) || "".equals(fileName))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				// Else load the playlist
				final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
				// Checked after loading returns, so a cancel wins over a loaded playlist, which is
				// then dropped without becoming current; the expander field still holds any
				// expander from an earlier EXPAND in this instance, and a cancelled one counts
				// here too.
				if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				// The status extra tells receivers why: STALE, NOT_FOUND or ERROR_LOADING as set
				// by loadPlaylist.
				if (playlist == null)
				{
					// Broadcast not loaded
					Intent msg = new Intent();
					msg.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
					msg.addCategory(Intent.CATEGORY_DEFAULT);
					msg.putExtra(EXTRA_STATUS, status.name());
					msg.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(msg);
					return;
				}
				
				if (playlist != null)
				{
					// Broadcast playlist loaded
					Intent msg = new Intent();
					msg.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
					msg.addCategory(Intent.CATEGORY_DEFAULT);
					// The static field is replaced before broadcasting, so a receiver calling
					// getCurrentPlaylist gets the new playlist.
					currentPlaylist = playlist;
					msg.putExtra(EXTRA_FILENAME, fileName);
					msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(msg);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// EXPAND needs a current playlist from an earlier LOAD or from setCurrentPlaylist;
				// without one it fails at once.
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expand the current playlist with the tracks from the resource arrays
				Playlist oldPlaylist = getCurrentPlaylist();
				if (oldPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = (oldPlaylist != null) ? oldPlaylist.id : null;
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Only an empty name turns saving off; a missing name is null, not empty, so with
				// the flag set the save is still tried and savePlaylist reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist newPlaylist = null;
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
					return;
				}
				else if (oldPlaylist != null)
				{
					Resources resources = getResources();
					if (resources != null)
					{
						// Stored in the field before building so a cancel from onStartCommand or
						// onDestroy can reach it mid-build.
						expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
						if (expander != null)
						{
							// Each of the four IDs must name a string array resource; a missing
							// extra gives 0, for which getStringArray throws
							// Resources.NotFoundException, and nothing here catches it.
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// The new playlist gets the old playlist's id and name through the
							// constructor and its creator, category, description and image URL
							// through these fields.
							expander.creator = oldPlaylist.creator;
							expander.category = oldPlaylist.category;
							expander.description = oldPlaylist.description;
							expander.imageUrl = oldPlaylist.imageUrl;
							newPlaylist = expander
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
						}
					}
				}

				// A cancelled expansion discards its result, so currentPlaylist keeps the old
				// playlist.
				if ((expander != null) && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if (newPlaylist != null)
				{
					// EXPANDED is persisted and AudioService is given the old playlist object
					// before currentPlaylist switches to the new one.
					setStatus(PlaylistStatus.EXPANDED);
					
					// Notify AudioService of expanded playlist
					AudioService.onPlaylistExpanded(oldPlaylist);
					
					if (newPlaylist != null)
					{
						// Broadcast playlist expanded
						Intent msg = new Intent();
						msg.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
						msg.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newPlaylist;
						msg.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(msg);
					}
					
					// Saving reuses savePlaylist, moving the status from EXPANDED to SAVING and
					// then SAVED or ERROR_SAVING, with its own broadcast after the EXPANDED one.
					if (saveAfterExpanding)
					{
						savePlaylist(newPlaylist, fileName);
						return;
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again and reports ERROR_SAVING when no playlist has
				// been loaded yet or the name is missing.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, fileName);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Handled in onStartCommand
			}
		}
	}
	
	/**
	 * Called on the main thread for each start request before the intent is queued, so a cancel
	 * takes effect even while onHandleIntent is busy with an earlier request.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				// stopSelf() without a start id stops the service even with intents still queued,
				// and onDestroy then cancels whatever loader or expander remains.
				stopSelf();
			}
		}
		// The cancel intent is still passed on to IntentService, so it may be queued and reach
		// onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
