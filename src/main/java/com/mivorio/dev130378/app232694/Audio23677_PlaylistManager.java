/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. A LOAD puts the playlist it read into the
 * static currentPlaylist. An EXPAND rebuilds that playlist with tracks from string-array resources
 * and replaces it, and a SAVE writes it out, so EXPAND and SAVE depend on an earlier LOAD or
 * setCurrentPlaylist. Every state change goes through setStatus, which also persists it to shared
 * preferences, where the static is…Expanding helpers read it. A CANCEL intent is handled in
 * onStartCommand on the main thread, where it flags the current loader or expander while the
 * worker is busy.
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

public class Audio23677_PlaylistManager extends IntentService {		
	public static final String ACTION_LOAD = "com.mivorio.dev130378.app232694.Audio23677.PlaylistManager.action.LOAD";
	public static final String EXTRA_FILENAME = "com.mivorio.dev130378.app232694.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app232694.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app232694.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev130378.app232694.Audio23677.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app232694.Audio23677.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String ACTION_EXPAND = "com.mivorio.dev130378.app232694.Audio23677.PlaylistManager.action.EXPAND";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app232694.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app232694.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app232694.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app232694.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app232694.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev130378.app232694.Audio23677.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public static final String ACTION_SAVE = "com.mivorio.dev130378.app232694.Audio23677.PlaylistManager.action.SAVE";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev130378.app232694.Audio23677.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public static final String EXTRA_STATUS = "com.mivorio.dev130378.app232694.PlaylistManager.extra.STATUS";
	public static final String BROADCAST_ERROR = "com.mivorio.dev130378.app232694.Audio23677.PlaylistManager.broadcast.ERROR";
	public static final String ACTION_CANCEL = "com.mivorio.dev130378.app232694.Audio23677.PlaylistManager.action.CANCEL";

	/**
	 * Returns the shared leading part of the ACTION_ and BROADCAST_ constants; the EXTRA_ keys
	 * lack the Audio23677 segment and do not start with it.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev130378.app232694.Audio23677.PlaylistManager.";
	}
	
	/**
	 * Builds a LOAD request with a max age of 0, which turns off the staleness check in
	 * loadPlaylist, so any readable file is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio23677_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	/**
	 * Volatile because onStartCommand and onDestroy touch these fields from the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Static, so the playlist outlives this service instance and is shared by every request and by
	 * the static accessors.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by onStartCommand on a CANCEL intent; nothing here clears it, so it stays set for the
	 * life of this instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Reads the status last written by setStatus from the same preferences file and gives UNKNOWN
	 * when nothing is stored, so other components can poll progress without binding to the
	 * service.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.mivorio.dev130378.app232694.Audio23677.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusString = prefs.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusString);
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio23677_PlaylistManager() {
		super("Audio23677_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before any work, so isLoadingOrExpanding reports true while
				// the file is read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A request without this extra gets 86400000 ms (one day); createLoadIntent always
				// sends 0.
				final long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty filename skips loading and goes to the ERROR_LOADING branch
				// below.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result. loadPlaylist sets no status for a
					// cancelled loader, so it is set here before the error broadcast, whose
					// EXTRA_STATUS reads the field.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(
								BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is replaced only on success; listeners get just the
						// id and fetch the object through getCurrentPlaylist.
						Audio23677_PlaylistManager.currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					} 
					else {
						// A null result without cancellation carries the reason that loadPlaylist
						// stored, such as STALE, NOT_FOUND or ERROR_LOADING, in EXTRA_STATUS.
						Intent broadcast = new Intent();
						broadcast.setAction(
								BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(
								EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} 
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on whatever playlist the last LOAD, EXPAND or setCurrentPlaylist
				// left in the static field.
				Playlist playlist = Audio23677_PlaylistManager.currentPlaylist;
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
					// Each array ID defaults to 0 when the extra is missing; expandPlaylist passes
					// them straight to getStringArray, so callers must supply all four.
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a non-empty filename; a null filename still passes
					// this test, and savePlaylist then reports ERROR_SAVING.
					final boolean savePlaylist = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					// A CANCEL that arrived before expansion started ends the request here without
					// building anything.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						expandedPlaylist = playlist != null ? expandPlaylist(
								playlist, filesResId, titlesResId,
								descriptionsResId, trackTypesResId) : null;
					}
					// If the expander was cancelled while it ran, its result is discarded and
					// currentPlaylist keeps the unexpanded playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						// EXPANDED is stored before the broadcast and before any save; when saving
						// is on, the stored status then moves on to SAVING and then SAVED or
						// ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(
									BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							Audio23677_PlaylistManager.currentPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						if (savePlaylist) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} 
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} 
			else if (ACTION_SAVE.equals(action)) {
				// The save target comes from the intent; a missing playlist or filename ends in
				// ERROR_SAVING inside savePlaylist.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Audio23677_PlaylistManager.currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created here so every handler can broadcast; LocalBroadcastManager delivers only within
		// this app's process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Marks a load that is still running as cancelled, but leaves the loader alone while the
		// status is SAVING, so a save in progress is not marked cancelled when the service stops.
		if (status != PlaylistStatus.SAVING && playlistLoader != null &&
				(playlistLoader.isLoading() || playlistLoader.isSaving())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() ||
				playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			PlaylistStatus errorStatus = PlaylistStatus.ERROR_LOADING;
			try {
				// The time is taken before load, so age is measured from when the request began.
				// Example: stored timestamp 1000 and now 5000 give an age of 4000; with
				// maxAgeMillisecs 3000 the result is STALE and null, and with 0 the age is
				// ignored.
				final long currentTime = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					final long ageMillisecs = currentTime - playlistLoader.timestamp;
					// A negative age, from a timestamp ahead of the clock, also counts as stale
					// when a max age is set.
					if ((maxAgeMillisecs > 0) &&
						(ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
						errorStatus = PlaylistStatus.STALE;
						setStatus(errorStatus);
					}
					else
					{
						// Only this path stores FRESH, notifies AudioService and returns a
						// playlist; every other path returns null.
						result = playlistLoader.getPlaylist(this);
						errorStatus = PlaylistStatus.FRESH;
						setStatus(errorStatus);
						AudioService.onPlaylistLoaded(result);
					}
				}
				else if (!playlistLoader.isCancelled()) {
					setStatus(errorStatus);
				}
			} catch (FileNotFoundException e) {
				errorStatus = PlaylistStatus.NOT_FOUND;
				setStatus(errorStatus);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(errorStatus);
			}
		}
		return result;
	}

	private Playlist expandPlaylist(Playlist playlist, final int filesResId,
			final int titlesResId, final int descriptionsResId,
			final int trackTypesResId) {
		Playlist result = null;
		Resources res = getResources();
		// The id and name go to the constructor. Creator, image URL, category and info are copied,
		// so the rebuilt playlist keeps the source's details while its tracks come from the four
		// arrays.
		if (playlist != null && res != null) {
			playlistExpander = new Playlist.PlaylistExpander(playlist.id,
					playlist.name);
			if (playlistExpander != null) {
				String[] files = res.getStringArray(filesResId);
				String[] titles = res.getStringArray(titlesResId);
				String[] descriptions = res.getStringArray(descriptionsResId);
				String[] trackTypes = res.getStringArray(trackTypesResId);
				playlistExpander.creator = playlist.creator;
				playlistExpander.imageUrl = playlist.imageUrl;
				playlistExpander.category = playlist.category;
				playlistExpander.info = playlist.info;
				result = playlistExpander.addTracks(files, titles,
						descriptions, trackTypes).build();
			}
		}
		return result;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// Each failure (null playlist, null or empty filename, or an IOException) falls through to
		// ERROR_SAVING and an error broadcast; success returns early.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader makes a CANCEL or onDestroy act on this save rather than on an
			// earlier load.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(
						BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Writes both the field, which broadcastError reads, and the preferences entry that the static
	 * helpers read; commit writes synchronously, so the new status is visible once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev130378.app232694.Audio23677.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Callers set the status first, since EXTRA_STATUS comes from the field; filename and playlist
	 * id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * Lets other components seed or replace the playlist that EXPAND and SAVE operate on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return Audio23677_PlaylistManager.currentPlaylist;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives. onHandleIntent sees a CANCEL only
		// after the requests queued before it finish, so setting the flags here reaches work
		// already in progress.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still handed to IntentService, which queues it for onHandleIntent,
		// where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
