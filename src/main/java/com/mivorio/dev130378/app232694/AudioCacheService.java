package com.mivorio.dev130378.app232694;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.mivorio.dev130378.app232694.AudioCacheMap.DeleteListener;
import com.mivorio.dev130378.app232694.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheService_i {
	private static final String PREFS_NAME = "AudioCacheService";
	private static final String NOT_FOUND = "notfound_";

	private NotificationManager notificationManager;
	private int activeDownloads;
	private NotificationCompat.Builder notificationBuilder;
	LocalBroadcastManager localBroadcastManager;
	private StatusListener listener;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private String savingFile;
	private AudioCacheLoaderReceiver loaderReceiver;
	private String loadingFile;
	private String currentFile = "";
	private String nextFile = "";
	private long lastChangeTime;
	private long lastSaveTime;
	private long saveStartTime;

	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Downloads that have been queued or started and are not finished yet
	 */
	private Set<String> pendingDownloads;

	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			final String filename = intent.getStringExtra("com.mivorio.dev130378.app232694.extra.AUDIO_CACHE_FILENAME");
			// Downloads started for the current cache file carry its name. Downloads for other
			// cache files only matter if the live map happens to track the same URI.
			final boolean currentCache = (filename != null) && filename.equals(currentFile);

			if ("com.mivorio.dev130378.app232694.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev130378.app232694.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					// if this is another cache's download, we only care if it is tracked
					// in the current map
					if (currentCache || cacheMap.isTracked(fromUri)) {
						final String toPath = intent.getStringExtra("com.mivorio.dev130378.app232694.extra.TO_PATH");
						cacheMap.setStatus(fromUri, CacheState.DOWNLOADING);
						addPendingDownload(fromUri);
						final Intent downloading = new Intent();
						downloading.setAction("com.mivorio.dev130378.app232694.AudioCache.broadcast.DOWNLOADING");
						downloading.addCategory(Intent.CATEGORY_DEFAULT);
						downloading.putExtra("com.mivorio.dev130378.app232694.extra.FROM_URI", fromUri);
						downloading.putExtra("com.mivorio.dev130378.app232694.extra.TO_PATH", toPath);
						localBroadcastManager.sendBroadcast(downloading);
					}
				}
			}
			if ("com.mivorio.dev130378.app232694.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev130378.app232694.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					// if this is another cache's update, we only care if it is tracked
					// in the current map
					if (currentCache || cacheMap.isTracked(fromUri)) {
						// Downloads for the current file were counted in activeDownloads when
						// queued, so they are always uncounted here. Downloads for other files are
						// uncounted only if this service queued them, which the pending check
						// below decides.
						boolean countDownload = currentCache;

						final String toPath = intent.getStringExtra("com.mivorio.dev130378.app232694.extra.TO_PATH");
						// The flag is set before the status, so a status listener that reads the
						// item already sees it flagged.
						cacheMap.setFlag(fromUri, true);
						cacheMap.setStatus(fromUri, CacheState.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra("com.mivorio.dev130378.app232694.extra.AUTOPLAY", false);
						// The pending intent is sent only on completion. A repeat queueDownload
						// for a URI that is still pending returns early and never registers a
						// second one.
						if (autoplay) {
							PendingIntent pi = intent.getParcelableExtra("com.mivorio.dev130378.app232694.extra.AUTOPLAY_INTENT");
							if (pi != null) {
								try {
									pi.send();
								} catch (PendingIntent.CanceledException e) {
									// do nothing
								}
							}
						}
						if (!currentCache && isPending(fromUri)) {
							countDownload = true;
						}
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(fromUri, toPath);
						if (countDownload) {
							// activeDownloads is clamped at zero, because unmatched completion
							// broadcasts could otherwise drive it negative. Reaching zero saves
							// any changes and drops the foreground notification.
							activeDownloads -= 1;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// if we aren't on the current file, tell the updater service
					if (!currentCache) {
						final String path = intent.getStringExtra("com.mivorio.dev130378.app232694.extra.TO_PATH");
						if ((filename != null) && (filename.length() > 0)
								&& (fromUri != null) && (fromUri.length() > 0)
								&& (path != null) && (path.length() > 0)) {
							// The updater's reply comes back through AudioCacheUpdaterReceiver as
							// a SAVED broadcast, which finishes the pending bookkeeping for that
							// URI.
							final Intent setDownloaded = new Intent("com.mivorio.dev130378.app232694.AudioCacheUpdater.action.SET_DOWNLOADED", null,
									getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								// All incoming extras are copied first, so AUTOPLAY and
								// AUTOPLAY_INTENT reach the updater. The explicit extras below
								// then override the entries with the same names.
								setDownloaded.putExtras(intent.getExtras());
							}
							setDownloaded.putExtra("com.mivorio.dev130378.app232694.extra.AUDIO_CACHE_FILENAME", filename);
							setDownloaded.putExtra("com.mivorio.dev130378.app232694.extra.KEY", fromUri);
							setDownloaded.putExtra("com.mivorio.dev130378.app232694.extra.PATH", path);

							ContextCompat.startForegroundService(AudioCacheService.this, setDownloaded);
						}
					}
				}
			}
			else if ("com.mivorio.dev130378.app232694.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev130378.app232694.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					// if this is another cache's update, we only care if it is tracked
					// in the current map
					if (currentCache || cacheMap.isTracked(fromUri)) {
						// Missing byte counts default to 0, which gives an empty progress bar
						// rather than an error.
						final long progressBytes = intent.getLongExtra("com.mivorio.dev130378.app232694.extra.PROGRESS_BYTES", 0);
						final long totalBytes = intent.getLongExtra("com.mivorio.dev130378.app232694.extra.TOTAL_BYTES", 0);
						final String path = intent.getStringExtra("com.mivorio.dev130378.app232694.extra.TO_PATH");
						String filename2 = "";
						if (path != null) {
							// Only the last path segment is shown. For example, "/a/b/song.mp3"
							// displays as "song.mp3". A path with no separator is shown whole.
							int ind = path.lastIndexOf('/');
							if (ind < 0) {
								ind = path.lastIndexOf('\\');
							}
							if (ind >= 0) {
								filename2 = path.substring(ind + 1);
							}
							else {
								filename2 = path;
							}
						}
						// The casts to int truncate files of 2 GiB or more. For example, a total
						// of 3,000,000,000 bytes becomes a negative maximum.
						final Notification notification = getNotificationBuilder()
								.setContentText(filename2)
								.setProgress((int) totalBytes, (int) progressBytes, false)
								.build();
						notificationManager.notify(R.id.audio_download_notification, notification);
						// TODO update the progress for each item as well
					}
				}
			}
			else if ("com.mivorio.dev130378.app232694.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev130378.app232694.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					// if this is another cache's update, we only care if it is tracked
					// in the current map
					if (currentCache || cacheMap.isTracked(fromUri)) {
						cacheMap.setStatus(fromUri, CacheState.CANCELLED);
						// TODO notify main activity if we care
						if (currentCache || isPending(fromUri)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							activeDownloads -= 1;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev130378.app232694.FileDownloader.broadcast.ERROR".equals(action)) {
				// TODO - review this.  Download errors are broadcast to the main activity,
				// so maybe we just ignore them
				final String fromUri = intent.getStringExtra("com.mivorio.dev130378.app232694.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					// if this is another cache's update, we only care if it is tracked
					// in the current map
					if (currentCache || cacheMap.isTracked(fromUri)) {
						cacheMap.setStatus(fromUri, CacheState.ERROR);
						final String errorMsg = intent.getStringExtra("com.mivorio.dev130378.app232694.extra.ERROR_MESSAGE");
						if ((errorMsg != null) && (errorMsg.length() > 0)) {
							final Intent error = new Intent();
							error.setAction("com.mivorio.dev130378.app232694.AudioCache.broadcast.ERROR");
							error.addCategory(Intent.CATEGORY_DEFAULT);
							error.putExtra("com.mivorio.dev130378.app232694.extra.ERROR_MESSAGE", errorMsg).putExtra("com.mivorio.dev130378.app232694.extra.FILE", fromUri);
							localBroadcastManager.sendBroadcast(error);
						}
						else {
							broadcastError();
						}
						if (currentCache || isPending(fromUri)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							activeDownloads -= 1;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev130378.app232694.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev130378.app232694.extra.FILENAME");
				// Only the reply for the save this service started is acted on. Replies for other
				// file names leave savingFile and nextFile unchanged.
				if ((filename != null) && filename.equals(savingFile)) {
					// A successful save sets lastSaveTime to the time the save started, so isDirty
					// stays false until the next status change.
					lastSaveTime = saveStartTime;
					final Intent saved = new Intent();
					saved.setAction("com.mivorio.dev130378.app232694.AudioCache.broadcast.SAVED");
					saved.addCategory(Intent.CATEGORY_DEFAULT);
					saved.putExtra("com.mivorio.dev130378.app232694.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(saved);
					savingFile = "";
					// A load deferred while saving is started only after the save ends, whether it
					// succeeded, was cancelled or failed. This keeps the load from reading a
					// half-written file.
					if ((nextFile != null) && (nextFile.length() > 0)) {
						loadFile(nextFile);
						nextFile = "";
					}
				}
			}
			else if ("com.mivorio.dev130378.app232694.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev130378.app232694.extra.FILENAME");
				if ((filename != null) && filename.equals(savingFile)) {
					broadcastCancelled(filename);
					savingFile = "";
					if ((nextFile != null) && (nextFile.length() > 0)) {
						loadFile(nextFile);
						nextFile = "";
					}
				}
			}
			else if ("com.mivorio.dev130378.app232694.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev130378.app232694.extra.FILENAME");
				if ((filename != null) && filename.equals(savingFile)) {
					broadcastError();
					savingFile = "";
					if ((nextFile != null) && (nextFile.length() > 0)) {
						loadFile(nextFile);
						nextFile = "";
					}
				}
			}
		}
	}

	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev130378.app232694.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev130378.app232694.extra.KEY");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					final String path = intent.getStringExtra("com.mivorio.dev130378.app232694.extra.PATH");
					boolean countDownload = false;
					boolean autoplay = intent.getBooleanExtra("com.mivorio.dev130378.app232694.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent pi = intent.getParcelableExtra("com.mivorio.dev130378.app232694.extra.AUTOPLAY_INTENT");
						if (pi != null) {
							try {
								pi.send();
							} catch (PendingIntent.CanceledException e) {
								// do nothing
							}
						}
					}
					// Only URIs still pending here were counted in activeDownloads. Others get the
					// broadcast without touching the counter.
					if (isPending(fromUri)) {
						countDownload = true;
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(fromUri, path);
						if (countDownload) {
							activeDownloads -= 1;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					else {
						broadcastDownloaded(fromUri, path);
					}
				}
			}
			else if ("com.mivorio.dev130378.app232694.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev130378.app232694.extra.KEY");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (isPending(fromUri)) {
						// TODO notify main activity
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads -= 1;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
						saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.mivorio.dev130378.app232694.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				// TODO - review this.  Download errors are broadcast to the main activity,
				// so maybe we just ignore them
				final String fromUri = intent.getStringExtra("com.mivorio.dev130378.app232694.extra.KEY");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (isPending(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads -= 1;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev130378.app232694.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev130378.app232694.extra.FILENAME");
				if ((filename != null) && (filename.length() > 0)) {
					// if this is a special version for deleting items, merge the items
					// and delete file
					if (intent.getBooleanExtra("com.mivorio.dev130378.app232694.extra.MERGE_AND_DELETE", false)) {
						if ((filename != null) && (filename.length() > 0) & !filename.equals(currentFile)) {
							final AudioCacheMap cm2 = AudioCacheService.getCacheMap(filename);
							if (cm2 != null) {
								cm2.deleteListener = mapListener;
								// Adopt the loaded map as the live one and point its callbacks at
								// this service, so status changes and delete results from it reach
								// this service's broadcasts.
								cm2.statusListener = statusListener;
								// merge in the current file
								if ((cm2 != cacheMap) && (cacheMap != null)) {
									cm2.merge(cacheMap);
								}
								cacheMap = cm2;
								// The merged map is registered under the current file name, not
								// under the name of the file that was just loaded. The old name's
								// entry is dropped a few lines below.
								AudioCacheService.registerCacheMap(currentFile, cacheMap);

								// delete the file
								final File toDelete = getFileStreamPath(filename);
								final String path = toDelete.getAbsolutePath();
								if (toDelete.exists()) {
									final FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										@Override
										public void onDeleted(boolean deleted) {
											// do nothing!
										}
									});
									deleteTask.execute(path);
								}

								// Recording the file as not found makes requestMergeAndDelete skip
								// this name from now on, so a merge-and-delete runs at most once
								// per file name.
								markNotFound(AudioCacheService.this, filename);
								if ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) {
									cacheMaps.remove(filename);
								}

								// Bumping the change time marks the merged map dirty, so the next
								// saveIfChanged writes the merged items to the current file.
								lastChangeTime = System.currentTimeMillis();
								broadcastLoaded(filename);
							}
						}
					}
					// the current file was loaded, so switch to its map
					else if (filename.equals(currentFile)) {
						// True merges whatever the live map holds into the map registered under
						// this name, so items tracked before the load finished are kept.
						switchToFile(filename, true);
						if (filename.equals(nextFile)) {
							nextFile = "";
						}
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFile = "";
					}
				}
			}
			else if ("com.mivorio.dev130378.app232694.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev130378.app232694.extra.FILENAME");
				if ((filename != null) && filename.equals(loadingFile)) {
					broadcastCancelled(filename);
					loadingFile = "";
				}
			}
			else if ("com.mivorio.dev130378.app232694.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev130378.app232694.extra.FILENAME");
				// if this is a special version for deleting items, then "not found" is actually
				// a success
				if (intent.getBooleanExtra("com.mivorio.dev130378.app232694.extra.MERGE_AND_DELETE", false)) {
					// For a merge-and-delete load, a missing file means there is nothing left to
					// merge. The name is marked so the request is not sent again.
					markNotFound(AudioCacheService.this, filename);
				}
				else if ((filename != null) && filename.equals(loadingFile)) {
					broadcastError();
					loadingFile = "";
				}
			}
			else if ("com.mivorio.dev130378.app232694.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev130378.app232694.extra.FILENAME");
				// Loader errors for a merge-and-delete request are dropped without a broadcast, so
				// a failed background merge leaves loadingFile untouched.
				if (!intent.getBooleanExtra("com.mivorio.dev130378.app232694.extra.MERGE_AND_DELETE", false)) {
					if ((filename != null) && filename.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Map of active cache names and the corresponding map
	 */
	private static Map<String,AudioCacheMap> cacheMaps;
	/**
	 * Every item status change stamps lastChangeTime, which is what marks the map dirty for the
	 * next saveIfChanged.
	 */
	private StatusListener statusListener = new StatusListener() {

		@Override
		public void onStatusChanged(String key, CacheState newStatus) {
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev130378.app232694.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.mivorio.dev130378.app232694.extra.STATUS", newStatus.name());
			intent.putExtra("com.mivorio.dev130378.app232694.extra.FILE", key);
			localBroadcastManager.sendBroadcast(intent);
			if (listener != null) {
				listener.onStatusChanged(key, newStatus);
			}
		}
	};

	private DeleteListener mapListener = new DeleteListener() {
		@Override
		public void onDeleteResult(String fromUri, String path,
				boolean success) {
			// if the file was deleted successfully, broadcast the deleted event,
			// else broadcast an error
			if (success) {
				broadcastDeleted(fromUri, path);
			}
			else {
				String errorMsg = getString(R.string.unable_to_delete_file, path);
				broadcastErrorMessage(fromUri, errorMsg);
			}
		}
	};

	/**
	 * The map starts with no status listener. onCreate attaches one before any receiver is
	 * registered.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

	/**
	 * A null map removes the entry for that name. Empty or null names are ignored. The shared
	 * table is created lazily on the first register.
	 */
	public static void registerCacheMap(String name, AudioCacheMap map) {
		if ((name != null) && (name.length() > 0)) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<String,AudioCacheMap>();
			}
			if (cacheMaps != null) {
				if (map != null) {
					cacheMaps.put(name, map);
				}
				else {
					cacheMaps.remove(name);
				}
			}
		}
	}

	/**
	 * Returns null for an empty or null name, or when no map has been registered yet.
	 */
	public static AudioCacheMap getCacheMap(String name) {
		if ((name != null) && (name.length() > 0)) {
			if (cacheMaps != null) {
				return cacheMaps.get(name);
			}
		}
		return null;
	}

	/**
	 * Only the current file is saved. The call does nothing while a save of that same file is
	 * still in progress.
	 */
	private void saveIfChanged() {
		if (isDirty()) {
			startSaving(currentFile, cacheMap);
		}
	}

	/**
	 * The flag is stored in preferences, so the not-found mark on a file name lasts across
	 * restarts of this service.
	 */
	private static void markNotFound(Context context, String filename) {
		if ((filename != null) && (filename.length() > 0)) {
			SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean(NOT_FOUND + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * A second request for a file already being saved is dropped. The map is registered first
	 * because the saver service looks the map up by file name.
	 */
	private void startSaving(String filename, AudioCacheMap map) {
		if ((filename != null) && (filename.length() > 0)) {
			if ((map != null) && !filename.equals(savingFile)) {

				final Intent intent = new Intent(this, AudioCacheSaver.class);
				registerCacheMap(filename, map);
				intent.putExtra("com.mivorio.dev130378.app232694.extra.FILENAME", filename);

				savingFile = filename;
				saveStartTime = System.currentTimeMillis();
				ContextCompat.startForegroundService(this, intent);
    		}
    	}
	}

    /**
     * If the map is already in memory it is reused and its callbacks are repointed. Otherwise an
     * empty map is registered at once and filled by an asynchronous load. currentFile changes in
     * both cases.
     */
    private void switchToFile(String filename, boolean releaseOldMap) {
    	AudioCacheMap cm2 = AudioCacheService.getCacheMap(filename);
		if (cm2 == null) {
			cacheMap = new AudioCacheMap(mapListener);
			cacheMap.statusListener = statusListener;
			AudioCacheService.registerCacheMap(filename, cacheMap);
			// start loading the cache map from its file
			loadFile(filename);
		}
		else {
			cm2.deleteListener = mapListener;
			cm2.statusListener = statusListener;
			// With releaseOldMap false, the old map's items are not carried over, and the old map
			// stays registered under its previous name.
			if (releaseOldMap && (cacheMap != null) && (cm2 != cacheMap)) {
				// merge in the old map
				cm2.merge(cacheMap);
			}
			cacheMap = cm2;
		}
		currentFile = filename;

    }

	/**
	 * Has the map changed since it was last saved?
	 *
	 * @return true if changed, else false
	 */
	private boolean isDirty() {
		// dirty if the lastChangeTime is later than the lastSaveTime
		return (lastChangeTime > lastSaveTime);
	}

	/**
	 * Construct or retrieve the notification builder for downloads
	 * 
	 * @return the notification builder object
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		// The builder is created once and reused, so each progress update sets its own content
		// text.
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
					"audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	private void saveCache(String filename) {
		startSaving(filename, cacheMap);
	}

	private void addPendingDownload(String fromUri) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add(fromUri);
	}

	/**
	 * Launch a broadcast to indicate that a download is complete
	 * 
	 * @param fromUri
	 * 		the URI being downloaded from
	 * @param toPath
	 * 		the local path to download to
	 */
	final void broadcastDownloaded(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev130378.app232694.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev130378.app232694.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev130378.app232694.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Launch a broadcast to indicate that a load or save has been cancelled
	 * 
	 * @param fromUri
	 * 		the name of the cache file
	 */
	final void broadcastCancelled(String fromUri) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev130378.app232694.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev130378.app232694.extra.FILENAME", fromUri);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Launch a broadcast to indicate that there was an error
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev130378.app232694.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev130378.app232694.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Launch a broadcast to indicate there was an error with an item
	 * 
	 * @param fromUri the URI of the item affected
	 * @param errorMsg string describing the error
	 */
	final void broadcastErrorMessage(String fromUri, String errorMsg) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev130378.app232694.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev130378.app232694.extra.ERROR_MESSAGE", errorMsg);
		intent.putExtra("com.mivorio.dev130378.app232694.extra.FILE", fromUri);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Launch a broadcast to indicate that a file has been deleted
	 *
	 * @param fromUri
	 * 		the URI being downloaded from
	 * @param path the local copy
	 */
	final void broadcastDeleted(String fromUri, String path) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev130378.app232694.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev130378.app232694.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev130378.app232694.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Launch a broadcast to indicate that a load operation has completed
	 * 
	 * @param fromUri
	 * 		the name of the loaded cache file
	 */
	final void broadcastLoaded(String fromUri) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev130378.app232694.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev130378.app232694.extra.FILENAME", fromUri);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * A null URI is never pending.
	 */
	final boolean isPending(String fromUri) {
		return (pendingDownloads != null) && (fromUri != null) && pendingDownloads.contains(fromUri);
	}

	/**
	 * Starts downloading a file 
	 * Can cause network traffic
	 * 
	 * @param fromUri
	 * 		the URI to download from
	 * @return true if download still pending, else false
	 * 		(check the cache map for further download status)
	 */
	@Override
	public final boolean download(String fromUri) {
		return queueDownload(fromUri, false,false, null);
	}

	/**
	 *
	 * @param fromUri uri to download
	 * @param overwrite true if overwriting existing file
	 * @param autoplay autoplay the item in the pending intent
	 * @param pi pending intent to be called or null
	 * @return true if the item is already in the cache or its download is pending
	 */
	public final boolean queueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent pi) {
		// A second request for a pending URI returns before touching activeDownloads, so each URI
		// is counted once per download.
		if (isPending(fromUri)) {
			// how do we handle autoplay if we're already downloading?
			// download will tell us when done, can just wait
			return true;
		}

		final Notification notification = getNotificationBuilder()
				.setContentText("")
				.build();

		if (cacheMap != null) {
			if ((fromUri != null) && (fromUri.length() > 0)) {

				// A cache hit counts only if the recorded file still exists on disk. Otherwise the
				// item is downloaded again to a fresh path.
				if (!overwrite && cacheMap.isInCache(fromUri)) {
					// check for a previous file first
					final String path = cacheMap.getFilePath(fromUri);
					final File file = new File(path);
					if (file.exists()) {
						cacheMap.setStatus(fromUri, CacheState.READY);
						final Intent intent = new Intent();
						intent.setAction("com.mivorio.dev130378.app232694.AudioCache.broadcast.ALREADY_IN_CACHE");
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra("com.mivorio.dev130378.app232694.extra.FROM_URI", fromUri);
						intent.putExtra("com.mivorio.dev130378.app232694.extra.TO_PATH", path);
						localBroadcastManager.sendBroadcast(intent);
						return true;
					}
				}

				if (NetworkChecker.isReady()) {
					cacheMap.setStatus(fromUri, CacheState.QUEUED);
					// make sure the folder exists
					new File(cacheMap.getFolder()).mkdirs();
					final String toPath = cacheMap.createFilePath(fromUri);
					cacheMap.setFilePath(fromUri, toPath);
					final Intent intent = new Intent(this, FileDownloader.class);
					intent.putExtra("com.mivorio.dev130378.app232694.extra.FROM_URI", fromUri);
					final String toFile = cacheMap.getFilePath(fromUri);
					intent.putExtra("com.mivorio.dev130378.app232694.extra.TO_PATH", toFile);
					intent.putExtra("com.mivorio.dev130378.app232694.extra.ACCEPT_HEADER", "audio/*");
					intent.putExtra("com.mivorio.dev130378.app232694.extra.AUTOPLAY", autoplay);
					intent.putExtra("com.mivorio.dev130378.app232694.extra.AUDIO_CACHE_FILENAME", currentFile);
					intent.putExtra("com.mivorio.dev130378.app232694.extra.TIMESTAMP", System.currentTimeMillis());
					if (pi != null) {
						intent.putExtra("com.mivorio.dev130378.app232694.extra.AUTOPLAY_INTENT", pi);
					}
					// OVERWRITE is always false here, even when the caller asked for overwrite.
					// The caller's flag only decides whether the existing-file check above runs.
					intent.putExtra("com.mivorio.dev130378.app232694.extra.OVERWRITE", false);

					// HTML responses are listed as unacceptable so the downloader can reject pages
					// returned instead of audio.
					final ArrayList<String> unaccept = new ArrayList<String>();
					unaccept.add("text/html");
					intent.putStringArrayListExtra("com.mivorio.dev130378.app232694.extra.UNACCEPTABLE_MIME_TYPES", unaccept);
					++activeDownloads;
					startForeground(R.id.audio_download_notification, notification);
					startService(intent);
					addPendingDownload(fromUri);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Cancel a download if we are downloading it
	 * Won't cause any more network traffic
	 * 
	 * @param fromUri
	 * 		the URI that is being cancelled
	 */
	@Override
	public final void cancelDownload(String fromUri) {
		if (cacheMap != null) {
			if ((fromUri != null) && (fromUri.length() > 0)) {
				final CacheState cache = cacheMap.getStatus(fromUri);
				// A cancel request is sent only for items queued or downloading. Other states are
				// left alone.
				if ((cache == CacheState.QUEUED) || (cache == CacheState.DOWNLOADING)) {
					Intent intent = new Intent("com.mivorio.dev130378.app232694.FileDownloader.action.CANCEL", null,
							getApplicationContext(), FileDownloader.class);
					intent.putExtra("com.mivorio.dev130378.app232694.extra.FROM_URI", fromUri);
					intent.putExtra("com.mivorio.dev130378.app232694.extra.TIMESTAMP", System.currentTimeMillis());
					intent.putExtra("com.mivorio.dev130378.app232694.extra.AUDIO_CACHE_FILENAME", currentFile);
					startService(intent);
				}
			}
		}
	}

	/**
	 * Delete a file from disk
	 *
	 * @param fromUri the entry in the cache to delete
	 */
	@Override
	public final boolean deleteItem(final String fromUri) {
		// if there is a cache in use and the item we want to delete is there
		if ((cacheMap != null) && (fromUri != null) && (fromUri.length() > 0)) {
			if (cacheMap.isInCache(fromUri)) {
				final String path = cacheMap.getFilePath(fromUri);
				if ((path != null) && (path.length() > 0)) {
					final File file = new File(path);
					if (file.exists()) {
						final FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
							@Override
							public void onDeleted(boolean success) {
								if (success) {
									// After a successful delete the item stays tracked but is
									// unflagged and set to READY, the same result as when the file
									// was already missing.
									cacheMap.setFlag(fromUri, false);
									cacheMap.setStatus(fromUri, CacheState.READY);
									broadcastDeleted(fromUri, path);
								}
								else {
									String errorMsg = getString(R.string.unable_to_delete_file, path);
									broadcastErrorMessage(fromUri, errorMsg);
								}
							}
						});
						task.execute(path);
						return true;
					}
					else {
						// file doesn't exist, so make sure status synced
						cacheMap.setFlag(fromUri, false);
						cacheMap.setStatus(fromUri, CacheState.READY);
					}
				}
				// True means the item was tracked, whether or not a file was deleted.
				return true;
			}
		}
		return false;
	}

	/**
	 * Load an item from our cache map
	 */
	@Override
	public final CacheItem getItem(String key) {
		if (cacheMap != null) {
			return cacheMap.getItem(key);
		}
		// Without a map, callers get a default item instead of null.
		return CacheItem.createDefault();
	}

	@Override
	public final boolean isTracked(String key) {
		if (cacheMap != null) {
			return cacheMap.isTracked(key);
		}
		return false;
	}

	/**
	 * Is the file in the cache?  This is based on our tracked info.
	 */
	@Override
	public final boolean isInCache(String fromUri) {
		if (cacheMap != null) {
			return cacheMap.isInCache(fromUri);
		}
		return false;
	}

	/**
	 * Gets the location on the disk
	 */
	@Override
	public final String getFilePath(String fromUri) {
		if (cacheMap != null) {
			return cacheMap.getFilePath(fromUri);
		}
		return "";
	}

	/**
	 * Sets the status of an item
	 *
	 * @param fromUri the item we want to update
	 * @param state the new status
	 */
	@Override
	public final void setItemStatus(String fromUri, CacheState state) {
		if (cacheMap != null) {
			cacheMap.setStatus(fromUri, state);
		}
	}

	/**
	 * Sets a flag on an item
	 */
	@Override
	public final void setItemFlag(String fromUri, boolean flag) {
		if (cacheMap != null) {
			cacheMap.setFlag(fromUri, flag);
		}
	}

	/**
	 * Sets the progress of an item in the current map
	 */
	@Override
	public final void setPlaybackPosition(String fromUri, int progress) {
		if (cacheMap != null) {
			cacheMap.setProgress(fromUri, progress);
		}
	}

	/**
	 * Tell the cache service to merge in the old map, if it exists
	 * and then delete any file we have stored.
	 *
	 * @param filename
	 * 		name of the old cache file
	 */
	@Override
	public final void requestMergeAndDelete(String filename) {
		// if the filename is not empty, the item has not already been marked not found and the current
		// filename is not the same as the requested one
		if (filename.length() > 0) {
			boolean notFound = false;
			if (filename.length() > 0) {
				SharedPreferences prefs = getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE);
				if (prefs != null) {
					notFound = prefs.getBoolean(NOT_FOUND + filename, false);
				}
			}
			// The request goes through the loader with MERGE_AND_DELETE set. The result comes back
			// to AudioCacheLoaderReceiver.
			if (!notFound && !filename.equals(currentFile)) {
				final Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.mivorio.dev130378.app232694.extra.FILENAME", filename);
				intent.putExtra("com.mivorio.dev130378.app232694.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	/**
	 * Kicks off a cache service load
	 * 
	 * @param filename
	 * 		filename to load
	 */
	final void loadFile(String filename) {
		if ((filename != null) && (filename.length() > 0)) {
			// A repeat request for the file already loading is dropped until that load finishes,
			// is cancelled or fails.
			if (!filename.equals(loadingFile)) {
				final Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.mivorio.dev130378.app232694.extra.FILENAME", filename);
				loadingFile = filename;
				startService(intent);
				if (filename.equals(nextFile)) {
					// if we just started loading next, clear it to reduce repeat
					// TODO be more careful here
					nextFile = "";
				}
			}
        }
	}

	/**
	 * Tell the cache to make a specific named cache file as current.
	 * 
	 * @param filename
	 * 		name of the file to make current. The path is built based on the context.
	 */
	@Override
    public final void setCurrentFile(String filename) {
    	// A non-empty current name is saved under that name before switching, so its items are not
    	// lost. With no name set yet, the unnamed map's items are merged into the new file.
    	if (filename.length() > 0) {
	    	if (cacheMap != null) {
	    		if (filename.equals(currentFile)) {
	    			// this file is already current, so don't do anything else
	    			return;
	    		}
	    		if ((currentFile != null) && (currentFile.length() > 0)){
					registerCacheMap(currentFile, cacheMap);
					saveCache(currentFile);
	    		}
	    		else {
	    			// no file name set yet, so switch to this file and merge in
	    			// the current map
	        		switchToFile(filename, true);
	        		return;
	    		}
	    	}
	    	// switch without merging in the old map
	    	switchToFile(filename, false);

    	}
    }

	/**
	 * Called when the service is first created
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		// Use the local broadcast manager to prevent external apps from
		// intercepting local service communications
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The id of the channel.
			String id = "audio_cache";
			// The user-visible name of the channel.
			CharSequence name = getString(R.string.audio_manager_notification_channel);
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel mChannel = new NotificationChannel(id, name, importance);
			// Configure the notification channel.
			mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			mChannel.setShowBadge(false);
			mChannel.enableLights(false);
			mChannel.enableVibration(false);
			notificationManager.createNotificationChannel(mChannel);
		}

		// A missing or EMPTY map is replaced with a private instance, so the listener assignment
		// below never modifies the shared EMPTY object.
		if((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
			cacheMap = new AudioCacheMap(mapListener);
		}
		cacheMap.statusListener = statusListener;

		// register our download receiver
		if (downloaderReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app232694.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev130378.app232694.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev130378.app232694.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev130378.app232694.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev130378.app232694.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		
		// register our saver receiver
		if (saverReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app232694.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev130378.app232694.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev130378.app232694.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				// Resetting the in-flight names on registration means stale names cannot block a
				// save or a load.
				savingFile = "";
			}
		}

		// register our loader receiver
		if (loaderReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app232694.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev130378.app232694.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.mivorio.dev130378.app232694.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev130378.app232694.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFile = "";
			}
		}

		// register our updater receiver
		if (updaterReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app232694.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.mivorio.dev130378.app232694.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev130378.app232694.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}
	
	/**
	 * Called when the service is about to be killed
	 * Try to save the file to disk
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// The save runs after the saver receiver is unregistered, so its SAVED reply is never seen
		// here and lastSaveTime is not updated.
		saveIfChanged();
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		// Clearing the map and its listeners stops callbacks into this destroyed instance. A map
		// registered in the static table stays there for later reuse.
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		// TODO give the cacheMaps some memory back
		super.onLowMemory();
	}

	/**
	 * Responsible for processing an intent
	 * START does nothing
	 * SAVE_CACHE saves the cache to disk
	 * 
	 * @param intent 
	 * 		an intent for the service to process
	 * @return always START_NOT_STICKY
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();
		if (action.equals("com.mivorio.dev130378.app232694.AudioCache.action.START")) {
    		// TODO - do we do anything here?
		}
		else if (action.equals("com.mivorio.dev130378.app232694.AudioCache.action.SAVE_CACHE")) {
    		String filename = intent.getStringExtra("com.mivorio.dev130378.app232694.extra.FILENAME");
    		// if the filename isn't set, use the current one
    		if (((filename == null) || (filename.length() == 0))
    				&& (currentFile != null) && (currentFile.length() > 0)) {
				filename = currentFile;
			}
    		// With ONLY_IF_CHANGED, a map with no changes since the last save is not written
    		// again.
    		if (!intent.getBooleanExtra("com.mivorio.dev130378.app232694.extra.ONLY_IF_CHANGED", false) || isDirty()) {
    			saveCache(filename);
    		}
    	}
		else if (action.equals("com.mivorio.dev130378.app232694.AudioCache.action.LOAD_CACHE")) {
    		String filename = intent.getStringExtra("com.mivorio.dev130378.app232694.extra.FILENAME");
    		if (((filename == null) || (filename.length() == 0))
    				&& (currentFile != null) && (currentFile.length() > 0)) {
				filename = currentFile;
			}
    		loadFile(filename);
    	}
		else if (action.equals("com.mivorio.dev130378.app232694.AudioCache.action.SET_ITEM")) {
			// TODO - do we need to implement?
		}
		else if (action.equals("com.mivorio.dev130378.app232694.AudioCache.action.DOWNLOAD")) {
			final String fromUri = intent.getStringExtra("com.mivorio.dev130378.app232694.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev130378.app232694.extra.OVERWRITE", false);
			final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev130378.app232694.extra.AUTOPLAY", false);
			final PendingIntent pi = intent.getParcelableExtra("com.mivorio.dev130378.app232694.extra.AUTOPLAY_INTENT");
			queueDownload(fromUri, overwrite, autoplay, pi);
		}
		else if (action.equals("com.mivorio.dev130378.app232694.AudioCache.action.DELETE")) {
			final String fromUri = intent.getStringExtra("com.mivorio.dev130378.app232694.extra.FROM_URI");
			deleteItem(fromUri);
		}
		// The service is not restarted after being killed. Pending downloads and unsaved changes
		// are then lost.
		return START_NOT_STICKY;
	}

	/**
	 * Returns a binder for this service
	 * 
	 * @param intent
	 * 		intent that was used to bind us
	 * @return the binder
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	/**
	 * Allows rebinds to occur.
	 * 
	 * @param intent
	 * 		intent for unbinding
	 * @return always true
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		// unbinding shouldn't stop anything
		return true;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

}
