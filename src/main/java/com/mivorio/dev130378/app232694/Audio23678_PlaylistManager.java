/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * reports each outcome through local broadcasts. Callers start the service with an action intent;
 * onHandleIntent dispatches to loadPlaylist or savePlaylist, or builds an expanded playlist from
 * string-array resources, and may save it afterwards. A static currentPlaylist carries the result
 * of a load or expand into later expand and save requests. Each step records a PlaylistStatus both
 * in a field and in shared preferences, so the static helpers can read progress from any
 * ContextWrapper. A cancel intent is handled at once on the main thread by flagging the active
 * loader and expander.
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
 * A {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio23678_PlaylistManager extends IntentService {
	private static final String PACKAGE_PREFIX = "com.mivorio.dev130378.app232694.Audio23678.PlaylistManager.";
	private static final String PREF_FILE = "com.mivorio.dev130378.app232694.Audio23678.PlaylistManager";
	/**
	 * Key in the PREF_FILE preferences under which setStatus stores the status enum name and
	 * getStatus reads it back.
	 */
	private static final String PREF_STATUS = "STATUS";

	private static final String ACTION_PREFIX = PACKAGE_PREFIX + "action.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	private static final String EXTRA_PREFIX = "com.mivorio.dev130378.app232694.PlaylistManager.extra.";
	/**
	 * This key and EXPAND_EXTRA_FILENAME resolve to the same string, so load, expand, save and
	 * response intents all share one filename extra.
	 */
	private static final String LOAD_EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String LOAD_EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String PLAYLIST_EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String RESPONSE_EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXPAND_EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXPAND_EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXPAND_EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXPAND_EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXPAND_EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXPAND_EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private static final String BROADCAST_PREFIX = PACKAGE_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * Static, so it outlives one service instance; a load or expand sets it, and a later expand or
	 * save reads it.
	 */
	private static Playlist currentPlaylist = null;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Set to the loader of the most recent load or save, so onStartCommand and onDestroy can flag
	 * it as cancelled from another thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio23678_PlaylistManager() {
		super("Audio23678_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * While a save is running the loader is left alone, so the write is not cut short; loads and
	 * expansions are cancelled.
	 */
	@Override
	public void onDestroy() {
		if (this.status != PlaylistStatus.SAVING && this.playlistFile != null &&
				(this.playlistFile.isLoading() || this.playlistFile.isSaving())) {
			this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
			this.playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * This runs on the main thread when the intent arrives, before it is queued, so a cancel
	 * reaches a job that the worker thread is already running. The cancel intent is still passed
	 * on and later reaches onHandleIntent as a no-op.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if (this.playlistFile != null) {
				this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.playlistExpander != null) {
				this.playlistExpander.cancel();
			}
			Audio23678_PlaylistManager.this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Context context = Audio23678_PlaylistManager.this;
		String filename, playlistId;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(LOAD_EXTRA_FILENAME);
				// The default is one day in milliseconds; createLoadIntent sends 0, which turns
				// off the age check in loadPlaylist.
				long maxAge = intent.getLongExtra(LOAD_EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					final Playlist newPlaylist = this.loadPlaylist(filename, maxAge);
					// A cancel can arrive while loadPlaylist runs, so every cancel flag is checked
					// after it returns and before any result is broadcast.
					if (this.cancelled || (this.playlistFile != null && this.playlistFile.isCancelled()) ||
							(this.playlistExpander != null && this.playlistExpander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else {
						if (newPlaylist != null) {
							if (newPlaylist != null) {
								Intent response = new Intent();
								response.setAction(BROADCAST_PLAYLIST_LOADED);
								response.addCategory(android.content.Intent.CATEGORY_DEFAULT);
								// The loaded playlist becomes the shared current playlist only
								// when it is sent as loaded; on a not-loaded result the previous
								// one stays.
								currentPlaylist = newPlaylist;
								response.putExtra(LOAD_EXTRA_FILENAME, filename);
								response.putExtra(PLAYLIST_EXTRA_PLAYLIST_ID, newPlaylist.id);
								this.broadcastManager.sendBroadcast(response);
							}
						} else {
							Intent response = new Intent();
							response.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							response.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							// The status that loadPlaylist recorded (NOT_FOUND, STALE,
							// ERROR_LOADING or CANCELLED) tells receivers why nothing was loaded.
							response.putExtra(RESPONSE_EXTRA_STATUS, this.status.name());
							response.putExtra(LOAD_EXTRA_FILENAME, filename);
							this.broadcastManager.sendBroadcast(response);
						}
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// Expansion needs a playlist from an earlier load or expand; without one it fails
				// with ERROR_EXPANDING and no id.
				Playlist origPlaylist = currentPlaylist;
				if (origPlaylist != null) {
					playlistId = origPlaylist.id;
					Playlist newPlaylist = null;
					// Each of the four resource IDs defaults to 0, so the caller must supply all
					// of them for getStringArray to find the arrays.
					int filesResId = intent.getIntExtra(EXPAND_EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXPAND_EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXPAND_EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXPAND_EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXPAND_EXTRA_FILENAME);
					// An empty filename turns off the follow-up save even when the save flag is
					// true.
					boolean saveAfterExpanding = !"".equals(filename) &&
							intent.getBooleanExtra(EXPAND_EXTRA_SAVE_AFTER_EXPANDING, false);
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, origPlaylist.id);
						return;
					} else if (origPlaylist != null) {
						Resources resources = context.getResources();
						if (resources != null) {
							// The expander starts from the original id and name and copies the
							// remaining metadata below, so the expanded playlist keeps them and
							// adds the resource tracks.
							this.playlistExpander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.name);
							if (this.playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								this.playlistExpander.description = origPlaylist.description;
								this.playlistExpander.imageUrl = origPlaylist.imageUrl;
								this.playlistExpander.creator = origPlaylist.creator;
								this.playlistExpander.category = origPlaylist.category;
								newPlaylist = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						// The status is stored before the broadcast, so a receiver that calls
						// getStatus already sees EXPANDED.
						this.setStatus(PlaylistStatus.EXPANDED);

						// Notify the audio service about the original playlist
						AudioService.onPlaylistExpanded(origPlaylist);

						if (newPlaylist != null) {
							Intent response = new Intent();
							response.setAction(BROADCAST_PLAYLIST_EXPANDED);
							response.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							response.putExtra(PLAYLIST_EXTRA_PLAYLIST_ID, newPlaylist.id);
							this.broadcastManager.sendBroadcast(response);
						}
						if (saveAfterExpanding) {
							this.savePlaylist(newPlaylist, filename);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				// The static value is read once, so a later load or expand does not change which
				// playlist this request writes.
				Playlist currentPlaylist = Audio23678_PlaylistManager.currentPlaylist;
				filename = intent.getStringExtra(LOAD_EXTRA_FILENAME);
				this.savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand()
			}
		}
	}

	/**
	 * A stored value that is not a PlaylistStatus name makes valueOf throw
	 * IllegalArgumentException; with no stored value the result is UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		final PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		return (prefs != null && prefs.contains(PREF_STATUS)) ?
				PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name())) : status;
	}

	public static String getPackagePrefix() {
		return PACKAGE_PREFIX;
	}

	/**
	 * These checks read the persisted status, so they reflect the last step recorded by any run of
	 * the service rather than this instance's field.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A zero max age skips the staleness check, so the file is accepted whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio23678_PlaylistManager.class);
		intent.putExtra(LOAD_EXTRA_FILENAME, filename);
		intent.putExtra(LOAD_EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}


	/**
	 * The result is the loaded playlist or null; on null the recorded status gives the reason. A
	 * cancelled load leaves LOADING in place, and onHandleIntent then replaces it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		this.playlistFile = new Playlist.PlaylistLoader();
		if (this.playlistFile != null) {
			try {
				// The time is taken before load() runs, so a slow read does not add to the
				// measured age.
				long currentTime = System.currentTimeMillis();
				this.playlistFile.load(this, filename);
				if (this.playlistFile.isCancelled() || this.playlistFile.hasFailed()) {
					// Nothing loaded
					if (this.playlistFile.hasFailed()) {
						this.setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long age = currentTime - this.playlistFile.timestamp;
					// For example, a file stamped 1000 ms read at 5000 ms has age 4000; with a
					// 3000 ms limit it is STALE. A negative age, from a timestamp later than now,
					// is STALE too.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						// Playlist is too old
						this.setStatus(PlaylistStatus.STALE);
					} else {
						playlist = this.playlistFile.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);

						// Notify the audio service about the loaded playlist
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException fnfe) {
				// FileNotFoundException must be caught before its parent IOException, so a missing
				// file is reported as NOT_FOUND and not as ERROR_LOADING.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Used both for save requests and after an expansion. The loader is stored in playlistFile so
	 * that a cancel intent can reach it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		String playlistId = null;
		if (playlist == null || filename == null || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			// playlistId is null here, so error broadcasts from saving carry only the filename.
			this.broadcastError(filename, playlistId);
		} else {
			this.setStatus(PlaylistStatus.SAVING);
			this.playlistFile = new Playlist.PlaylistLoader(playlist);
			if (this.playlistFile != null) {
				try {
					this.playlistFile.save(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					Intent response = new Intent();
					response.setAction(BROADCAST_PLAYLIST_SAVED);
					response.addCategory(android.content.Intent.CATEGORY_DEFAULT);
					response.putExtra(LOAD_EXTRA_FILENAME, filename);
					this.broadcastManager.sendBroadcast(response);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					this.setStatus(PlaylistStatus.ERROR_SAVING);
					this.broadcastError(filename, playlistId);
				}
			}
		}
	}

	/**
	 * commit() writes synchronously, so the persisted status is in place before the broadcast that
	 * usually follows, and the static checks read the same value the field holds.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The response carries the current status name, so callers set the failure status first;
	 * filename and id are added only when they are known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent response = new Intent();
		response.setAction(BROADCAST_ERROR);
		response.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		response.putExtra(RESPONSE_EXTRA_STATUS, this.status.name());
		if (filename != null) {
			response.putExtra(LOAD_EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			response.putExtra(PLAYLIST_EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(response);
	}
}
