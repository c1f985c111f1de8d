/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work from the intent action built on ACTION_PREFIX. Each step records its progress
 * through setStatus, which writes both a volatile field and a shared-preferences entry, so the
 * static getStatus helpers can read it without a service instance. Results go out as local
 * broadcasts (loaded, not loaded, expanded, saved, error), and a successful load or expand
 * replaces the static currentPlaylist that SAVE and EXPAND later read. CANCEL is acted on at once
 * in onStartCommand on the main thread by setting flags the worker checks after loading or
 * expanding; onDestroy also cancels a pending or running loader or expander.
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

public class Radio180383_PlaylistManager extends IntentService {

	/**
	 * Ends with a dot so action names can be appended; without that dot it also names the
	 * shared-preferences file used by getStatus and setStatus.
	 */
	public final static String ACTION_PREFIX = "com.mivorio.dev130378.app232694.Radio180383.PlaylistManager.";

	// Extras use the package name without the "Radio180383." part
	private final static String PACKAGE_PREFIX = "com.mivorio.dev130378.app232694.";

	/**
	 * Static, so the playlist outlives each service instance; EXPAND reads it as its source, SAVE
	 * writes it, and other classes use the accessors below.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread in onHandleIntent,
	 * hence volatile.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio180383_PlaylistManager() {
		super("Radio180383_PlaylistManager");
	}

	/**
	 * Returns UNKNOWN when the preferences or the STATUS key are missing. valueOf throws on a
	 * string that is not an enum name, but setStatus only ever stores status.name().
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preference file name must match the one in setStatus, or the status written there is
		// never seen here.
		final SharedPreferences prefs = context.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the file however old it is. An intent without this
	 * extra gets the 24-hour default in onHandleIntent instead.
	 */
	static Intent createLoadIntent(final Context context, final String fileName) {
		final Intent intent = new Intent(ACTION_PREFIX + "action.LOAD", null, context, Radio180383_PlaylistManager.class);
		intent.putExtra(PACKAGE_PREFIX + "PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra(PACKAGE_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While SAVING, playlistLoader is the one savePlaylist is writing with, so it is not
		// marked cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null) {
			if (playlistLoader.isPending() || playlistLoader.isRunning()) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
				// LOADING is stored before validation, so an empty file name goes LOADING and then
				// ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(PACKAGE_PREFIX + "PlaylistManager.extra.FILENAME");
				// The default is 86,400,000 ms, so a file older than one day reads as STALE.
				final long maxAgeMs = intent.getLongExtra(PACKAGE_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 3600 * 1000L);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				final Playlist playlist = loadPlaylist(fileName, maxAgeMs);
				// Checked after loading, so a playlist that was read but cancelled meanwhile is
				// dropped and never becomes currentPlaylist.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						final Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcast.putExtra(PACKAGE_PREFIX + "PlaylistManager.extra.FILENAME", fileName);
						broadcast.putExtra(PACKAGE_PREFIX + "PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					final Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status that loadPlaylist left (STALE, NOT_FOUND or ERROR_LOADING) tells
					// receivers why nothing was loaded.
					broadcast.putExtra(PACKAGE_PREFIX + "PlaylistManager.extra.STATUS", status.name());
					broadcast.putExtra(PACKAGE_PREFIX + "PlaylistManager.extra.FILENAME", fileName);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy keeps the source fixed even if currentPlaylist is replaced while
				// expanding.
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					Playlist playlist = null;
					final String sourcePlaylistId = sourcePlaylist.id;
					final int filesResId = intent.getIntExtra(PACKAGE_PREFIX + "PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra(PACKAGE_PREFIX + "PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descrResId = intent.getIntExtra(PACKAGE_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypeResId = intent.getIntExtra(PACKAGE_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String saveFileName = intent.getStringExtra(PACKAGE_PREFIX + "PlaylistManager.extra.FILENAME");
					// Needs a non-empty name and the flag; a null name passes this test, but
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(saveFileName) && intent.getBooleanExtra(PACKAGE_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// The new playlist keeps the source's id, name, creator, info,
							// description and image, and takes its tracks from the four resource
							// string arrays.
							playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
							if (playlistExpander != null) {
								final String[] trackFiles = res.getStringArray(filesResId);
								final String[] trackTitles = res.getStringArray(titlesResId);
								final String[] trackDescriptions = res.getStringArray(descrResId);
								final String[] trackTypes = res.getStringArray(trackTypeResId);
								playlistExpander.creator = sourcePlaylist.creator;
								playlistExpander.info = sourcePlaylist.info;
								playlistExpander.description = sourcePlaylist.description;
								playlistExpander.imageUrl = sourcePlaylist.imageUrl;
								playlist = playlistExpander.addTracks(trackFiles, trackTitles, trackDescriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is checked again after build, so an expanded result is dropped
					// if CANCEL arrived meanwhile.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
						return;
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService hears of the expansion before currentPlaylist is swapped
						// and the broadcast is sent.
						AudioService.onPlaylistExpanded(sourcePlaylist);
						if (playlist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(PACKAGE_PREFIX + "PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// Saving runs after the broadcast, so the stored status moves EXPANDED,
						// SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, saveFileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
				} else {
					// With no current playlist the error broadcast carries neither a file name nor
					// an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra(PACKAGE_PREFIX + "PlaylistManager.extra.FILENAME");
				// Saves whatever currentPlaylist holds; a null playlist or name ends as
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);
			} else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns null for a stale, failed, cancelled or missing file. Example with a max age of
	 * 86,400,000: a timestamp two hours old gives an age of 7,200,000 and FRESH; 25 hours gives
	 * STALE; a future timestamp gives a negative age and STALE. A max age of 0 or less accepts any
	 * age.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeInMs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before the load, so the time the load takes is not counted into the age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, fileName);
				// A loader that was cancelled without failing sets no status here, so LOADING
				// remains until onHandleIntent sets CANCELLED_LOADING.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = now - playlistLoader.timestamp;
					if (maxAgeInMs <= 0 || (age >= 0 && age <= maxAgeInMs)) {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Assigns playlistLoader, so onDestroy must see status SAVING to leave it running.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader != null) {
			try {
				playlistLoader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				final Intent broadcast = new Intent();
				broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(PACKAGE_PREFIX + "PlaylistManager.extra.FILENAME", fileName);
				broadcastManager.sendBroadcast(broadcast);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}

	/**
	 * commit writes synchronously, so a getStatus call right after this sees the new value; the
	 * field also feeds the STATUS extra in broadcasts.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = this.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * The STATUS extra lets receivers tell the causes apart; file name and playlist id are added
	 * only when not null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PREFIX + "broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(PACKAGE_PREFIX + "PlaylistManager.extra.STATUS", status.name());
		if (fileName != null)
			broadcast.putExtra(PACKAGE_PREFIX + "PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null)
			broadcast.putExtra(PACKAGE_PREFIX + "PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}
}
