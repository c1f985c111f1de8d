/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one request at
 * a time, and reports each outcome through local broadcasts. A load reads a file through a
 * PlaylistLoader. When a positive maximum age is given, it rejects a file whose timestamp is too
 * old. On success the playlist becomes the static current playlist. An expand builds a full
 * playlist from the current playlist's header plus four string-array resources, and it can save
 * the result afterwards. A save writes the current playlist to a named file. Each step records a
 * PlaylistStatus in both the volatile field and shared preferences, so the static query helpers
 * can read it from other components. Cancel requests are caught in onStartCommand on the main
 * thread, where they set a flag and mark the active loader and expander cancelled for the worker
 * to notice.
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

/**
 * Helper to load, expand and save playlists in a background thread.
 */
public class Radio32428_PlaylistManager extends IntentService
{
	/**
	 * Set in onCreate, so it exists before any request is handled; every outcome intent is sent
	 * through it and stays inside the app process.
	 */
	private LocalBroadcastManager broadcaster;

	// The currently loaded playlist
	private static Playlist currentPlaylist;

	// The status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Replaced by each load or save and each expand; onStartCommand and onDestroy cancel these
	 * from the main thread while the worker is using them.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Only a cancel request sets this and nothing here clears it, so later loads and expands
	 * handled by the same instance report as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Action code used to load a playlist.
	 */
	static final String ACTION_LOAD = "com.mivorio.dev130378.app232694.Radio32428.PlaylistManager.action.LOAD";

	/**
	 * Action code used to expand a full playlist.
	 */
	static final String ACTION_EXPAND = "com.mivorio.dev130378.app232694.Radio32428.PlaylistManager.action.EXPAND";

	/**
	 * Action code used to save a playlist.
	 */
	static final String ACTION_SAVE = "com.mivorio.dev130378.app232694.Radio32428.PlaylistManager.action.SAVE";

	/**
	 * Action code used to cancel an action.
	 */
	private static final String ACTION_CANCEL = "com.mivorio.dev130378.app232694.Radio32428.PlaylistManager.action.CANCEL";

	/**
	 * Extra used to pass a filename to actions.
	 */
	static final String EXTRA_FILENAME = "com.mivorio.dev130378.app232694.PlaylistManager.extra.FILENAME";

	/**
	 * Extra used to pass the maximum age (in milliseconds) of playlist files (used by ACTION_LOAD).
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app232694.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Extra used to pass the id for the station title string array resource used to expand playlist tracks.
	 */
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app232694.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * Extra used to pass the id for the station description string array resource used to expand playlist tracks.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app232694.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * Extra used to pass the id for the station file string array resource used to expand playlist tracks.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app232694.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * Extra used to pass the id for the station track type string array resource used to expand playlist tracks.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app232694.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Extra used to pass a boolean flag that controls whether the playlist shall be saved after expanding.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app232694.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Action broadcast when a playlist has loaded successfully.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev130378.app232694.Radio32428.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/**
	 * Action broadcast when a playlist has loaded unsuccessfully.
	 */
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app232694.Radio32428.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Action broadcast when a playlist has been expanded.
	 */
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev130378.app232694.Radio32428.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * Action broadcast when a playlist has saved successfully.
	 */
	static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev130378.app232694.Radio32428.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Action broadcast when an error occurs.
	 */
	static final String BROADCAST_ERROR = "com.mivorio.dev130378.app232694.Radio32428.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra broadcast to carry an error status.
	 */
	static final String EXTRA_STATUS = "com.mivorio.dev130378.app232694.PlaylistManager.extra.STATUS";

	/**
	 * Extra broadcast to carry a playlist id.
	 */
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app232694.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Name used as a namespace for shared preferences, actions, etc.
	 */
	private static final String NAMESPACE = "com.mivorio.dev130378.app232694.Radio32428.PlaylistManager";

	/**
	 * Key to lookup status in shared preferences.
	 */
	private static final String PREF_STATUS = "STATUS";

	public Radio32428_PlaylistManager()
	{
		// The name given to IntentService names its worker thread.
		super("Radio32428_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Cancel work still in progress unless a save is under way
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning()))
		{
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// The expander is cancelled whatever the status is, unlike the loader above.
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread before the intent is queued, so a cancel takes effect while
		// the worker is still busy with an earlier request.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (playlistLoader != null)
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}

		// The cancel intent is still queued; onHandleIntent ignores it when it arrives.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the limit is 86400000 ms (24 hours); createLoadIntent passes
				// 0, which turns the age check off.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// The loader or expander may have been cancelled from the main thread during
					// loadPlaylist, so any of the three cancel sources is checked before the
					// result is used.
					if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						handleActionLoad(playlist, filename);
					}
					else
					{
						// A null playlist without a cancel reaches here with whatever status
						// loadPlaylist left, such as STALE or NOT_FOUND, and that status is sent
						// so receivers can tell the cases apart.
						Intent messageIntent = new Intent();
						messageIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
						messageIntent.putExtra(EXTRA_STATUS, status.name());
						messageIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(messageIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// The static is read once into a local, so the rest of this request uses a single
				// header even if the setter runs meanwhile.
				Playlist header = currentPlaylist;
				if (header != null)
				{
					final String headerId = header.id;

					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// The save needs the flag plus a non-empty filename. A missing filename passes
					// this test, but savePlaylist then rejects it and reports ERROR_SAVING.
					final boolean saveAfterExpanding = ("".equals(filename) == false && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					Playlist playlist = null;
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, header.id);
					}
					else if (header != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							// The builder takes the header's id and name, copies the header's
							// creator, info, description and image URL, and then receives the four
							// arrays in the order files, titles, descriptions, track types.
							playlistExpander = new Playlist.PlaylistExpander(header.id, header.name);
							if ((playlistExpander != null))
							{
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								playlistExpander.creator = header.creator;
								playlistExpander.info = header.info;
								playlistExpander.description = header.description;
								playlistExpander.imageUrl = header.imageUrl;
								playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Both branches need the flag clear. A cancel request that sets the flag after
					// the check above therefore leaves this request with no broadcast; an expander
					// cancelled on its own is reported here.
					if (!cancelled && (playlistExpander != null) && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, headerId);
					}
					else if (!cancelled)
					{
						if (playlist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService gets the header before handleActionExpand replaces the
							// current playlist with the expanded one.
							AudioService.onPlaylistExpanded(header);
							handleActionExpand(playlist);

							if (saveAfterExpanding)
							{
								savePlaylist(playlist, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError((String)null, headerId);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, (String)null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the static holds; a null playlist or an empty or missing filename
				// ends in ERROR_SAVING and an error broadcast.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * A max age of 0 skips the staleness check, so the named file loads however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio32428_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				// The time is taken before the load. For example, with timestamp 1000 and now 5000
				// the age is 4000, which exceeds a 3000 limit and gives STALE. A negative age,
				// meaning a timestamp after now, is also STALE.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancelled loader returns null for the caller to report; a failed loader sets
				// ERROR_LOADING and returns null.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
				{
					if (!playlistLoader.isCancelled())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				final long age = now - playlistLoader.timestamp;
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = playlistLoader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before handleActionLoad publishes the playlist and
				// broadcasts it.
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException fnfe)
			{
				// FileNotFoundException is a subclass of IOException, so this clause must come
				// first for NOT_FOUND to be reported.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void handleActionLoad(Playlist newCurrentPlaylist, String sourceFilename)
	{
		if (newCurrentPlaylist != null)
		{
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The static is updated before the broadcast, so receivers that call
			// getCurrentPlaylist see the new playlist.
			currentPlaylist = newCurrentPlaylist;
			intent.putExtra(EXTRA_FILENAME, sourceFilename);
			intent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	private void handleActionExpand(Playlist expandedPlaylist)
	{
		if (expandedPlaylist != null)
		{
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = expandedPlaylist;
			intent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// This replaces the load loader. While status is SAVING, onDestroy finds this loader
			// and leaves it running.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null)
			{
				try
				{
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(intent);
					// Only a successful save returns here; a null playlist, a bad filename or an
					// IOException all fall through to ERROR_SAVING.
					return;
				}
				catch (IOException ioe)
				{
					ioe.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Reads the status persisted by setStatus, so it works from any component without a bound
	 * service. A missing key gives UNKNOWN; otherwise the stored enum name is turned back with
	 * valueOf.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(NAMESPACE, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS))
		{
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// commit writes synchronously, so a getStatus call made right after this returns sees the
		// new value.
		SharedPreferences prefs = getSharedPreferences(NAMESPACE, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	public static String getActionPrefix()
	{
		// Every action and broadcast name above starts with this prefix; the extra names use a
		// different namespace and do not.
		return NAMESPACE + ".";
	}


	/**
	 * The current status name is always included, but the filename and playlist id are added only
	 * when they are non-null, so receivers must allow for either one being absent.
	 */
	private void broadcastError(String sourceFilename, String headerId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (sourceFilename != null)
		{
			intent.putExtra(EXTRA_FILENAME, sourceFilename);
		}
		if (headerId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, headerId);
		}
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Each of these helpers reads the persisted status, not this instance's field.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Supplies the header that ACTION_EXPAND reads; if it is null, expand reports ERROR_EXPANDING
	 * without a playlist id.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
}
