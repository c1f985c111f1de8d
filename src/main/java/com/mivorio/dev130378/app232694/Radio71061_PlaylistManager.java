/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread, and
 * keeps the working playlist in a static field that other classes read through getCurrentPlaylist.
 * Each step writes a PlaylistStatus both to a volatile field and to SharedPreferences, so other
 * components can poll it through readStatus and the is... helpers without binding to the service.
 * Outcomes go out as local broadcasts, and error broadcasts carry whatever status was set just
 * before them. Cancel intents are caught in onStartCommand on the main thread, which flags the
 * running loader or expander; the worker checks those flags once its job returns.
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

public class Radio71061_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it outlives any one service instance; each successful load or expansion replaces
	 * it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel work.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set from onStartCommand when a cancel intent arrives, and read by onHandleIntent between
	 * steps.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Assigned in onCreate, so every broadcast relies on the service having been created first.
	 */
	private LocalBroadcastManager broadcastManager;

	public Radio71061_PlaylistManager() {
		super("Radio71061_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness test in loadPlaylist, so a playlist requested this
	 * way is used however old its file is.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Radio71061_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		
		return i;
	}
	
	// Returns null if playlist couldn't be loaded or is older than the given maximum age
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		
		playlistFile = new Playlist.PlaylistLoader();
		
		if(playlistFile != null) {
			try {
				// The clock is read before load, so age counts from when loading began. Example:
				// with a max age of 86,400,000 ms, a file timestamp 90,000,000 ms old gives STALE
				// and null; a timestamp in the future gives a negative age, which is also STALE.
				long currentTime = System.currentTimeMillis();
				playlistFile.load(this, filename);
				
				// A loader that was cancelled but did not fail falls through both branches, which
				// leaves the status at LOADING and returns null.
				if(!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					long age = currentTime - playlistFile.timestamp;
					// A maxAgeMillis of 0 or less skips the age check entirely.
					if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				} else if(playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	/**
	 * Reads the persisted status rather than the field, so it works from outside the service and
	 * after the service has stopped; with nothing stored it returns UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREF_MANAGER, Context.MODE_PRIVATE);
		
		if(prefs != null && prefs.contains(PREF_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored string is not the name of an
			// enum constant.
			result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}
	
	public static String getActionPrefix() {
		return "com.mivorio.dev130378.app232694.Radio71061.PlaylistManager.";
	}
	
	/**
	 * The action prefix without its trailing dot, used as the preferences file name;
	 * "...PlaylistManager." becomes "...PlaylistManager".
	 */
	private static final String PREF_MANAGER = getActionPrefix().substring(0, getActionPrefix().length() - 1);
	private static final String PREF_STATUS = "STATUS";
	
	private static final String EXTRA_FILENAME = "com.mivorio.dev130378.app232694.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app232694.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app232694.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app232694.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app232694.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app232694.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev130378.app232694.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app232694.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app232694.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = false;
		
		// A null playlist, or a null or empty filename, skips the save and goes straight to
		// ERROR_SAVING with an error broadcast.
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			
			if(playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_SAVED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_FILENAME, filename);
					
					broadcastManager.sendBroadcast(i);				
				} catch(IOException e) {
					e.printStackTrace();
					error = true;
				}
			}
		} else {
			error = true;
		}
		
		if(error) {
			// setStatus runs first because broadcastError copies the current status into its
			// intent.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		
		SharedPreferences prefs = getSharedPreferences(PREF_MANAGER, Context.MODE_PRIVATE);
		
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				// commit() writes synchronously, so the status is stored before the caller goes on
				// to broadcast.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// This reads the field, so callers must set the status they want reported before they call
		// this method.
		i.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(i);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus curStatus = readStatus(context);
		
		return curStatus == PlaylistStatus.LOADING || curStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus curStatus = readStatus(context);
		
		return curStatus == PlaylistStatus.SAVING || curStatus == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is left to finish. Only pending or running loads and expansions
		// are cancelled when the service goes away.
		if(status != PlaylistStatus.SAVING && 
				playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The 24-hour default (86,400,000 ms) applies only when the extra is absent, and
				// buildLoadIntent always sends 0.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long)(24 * 60 * 60 * 1000));
				
				if(filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					
					// Cancellation is checked first, so a playlist that did load is still
					// discarded and reported as CANCELLED_LOADING if a cancel arrived in the
					// meantime.
					if(cancelled || (playlistFile != null && playlistFile.isCancelled()) || 
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if(playlist != null) {
						if(playlist != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The loaded playlist becomes the shared one only on a success that
							// was not cancelled.
							currentPlaylist = playlist;
							i.putExtra(EXTRA_FILENAME, filename);
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							
							broadcastManager.sendBroadcast(i);
						}
					} else {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist left, such as STALE, NOT_FOUND
						// or ERROR_LOADING.
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						
						broadcastManager.sendBroadcast(i);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				// A local snapshot of the static field, so a concurrent replacement does not
				// change which playlist gets expanded.
				Playlist loadedPlaylist = currentPlaylist;
				String playlistId = loadedPlaylist != null ? loadedPlaylist.id : null;
				
				if(loadedPlaylist != null) {
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, and savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean save = !"".equals(filename) && 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					} else if(loadedPlaylist != null) {
						Resources res = getResources();
						
						if(res != null) {
							expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
							
							if(expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								
								// Playback settings are copied from the loaded playlist so that
								// the built playlist keeps them.
								expander.repeatMode = loadedPlaylist.repeatMode;
								expander.autoAdvance = loadedPlaylist.autoAdvance;
								expander.playOrder = loadedPlaylist.playOrder;
								expander.startPosition = loadedPlaylist.startPosition;
								
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if(playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is handed the pre-expansion playlist, and currentPlaylist
						// is replaced with the expanded one only afterwards.
						AudioService.onPlaylistExpanded(loadedPlaylist);
						
						if(playlist != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							
							broadcastManager.sendBroadcast(i);
						}
						
						// Saving runs after the EXPANDED broadcast, so listeners see the expansion
						// before the save's status changes.
						if(save) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if(ACTION_SAVE.equals(action)) {
				// If the filename is null or empty, savePlaylist overwrites this status with
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				Playlist loadedPlaylist = currentPlaylist;				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(loadedPlaylist, filename);
			} else if(ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}		
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if(playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				// The cancel intent is still passed to super below and queued, and onHandleIntent
				// does nothing with it.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

}
