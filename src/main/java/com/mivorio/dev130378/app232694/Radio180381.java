/*
 * Drives a screen that lists audio tracks and controls their playback. It builds or loads a
 * Playlist, shows it in a RecyclerView through PlaylistAdapter, and hands playback to a bound
 * AudioService by sending it start-service intents. Loading, expanding and saving go through
 * Radio180381_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. Service state changes reach AudioServiceReceiver, which updates the
 * title, the elapsed time and the play/pause buttons. The service is bound and the receivers
 * registered in onStart and released in onStop, so service-driven UI updates only flow between
 * those calls. Context-menu actions set sounds after a two-step permission flow, share text, show
 * a track-info dialog filled by background metadata tasks, and drive AudioCacheService downloads.
 */
package com.mivorio.dev130378.app232694;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the adapter's click and context-menu listener interfaces, so a row tap reaches
 * onItemClick and a long press reaches onCreateItemContextMenu. It also implements
 * View.OnClickListener for the control-bar buttons wired in onCreate and for the shuffle and
 * repeat indicators.
 */
public class
		Radio180381
		extends
		MivorioActivity
		implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ItemContextMenuListener {
	private static boolean initialized = true;
	/**
	 * Shared by every instance of this screen; isParentReachable asks it whether a parent activity
	 * can be reached.
	 */
	private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * True while the track-info dialog (id 2) should be visible. It is saved in the bundle so a
	 * recreated activity shows the dialog again, and the dialog's OK and cancel listeners clear
	 * it.
	 */
	boolean showingTrackInfo;
	/**
	 * The trackInfo* strings hold the text that onPrepareDialog renders into dialog 2. They are
	 * filled just before showDialog(2) and are saved and restored across recreation, so a rotated
	 * dialog keeps its content without a second fetch.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoDescription;
	String trackInfoShoutcast;
	/**
	 * Item whose info is being fetched while the progress dialog (id 3) is up. A non-null value
	 * means a fetch is pending; it is saved as GettingTrackInfo, and onCreate uses it to force a
	 * fresh playlist load.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Vertical scroll offset of the track-info description. onSaveInstanceState reads it from the
	 * live ScrollView, and onPrepareDialog scrolls back to it.
	 */
	int trackInfoScrollY;
	/**
	 * Background metadata task that is currently running. It is kept so that cancelling the
	 * progress dialog, or onDestroy, can cancel it.
	 */
	MetadataTask trackInfoTask;
	/**
	 * URL of the last live stream whose stats fetch failed with code -1 or -3. It is written from
	 * the metadata task's error callback, and isNewBadHtml uses it to skip fetching stats for that
	 * same URL again.
	 */
	volatile String lastBadHtml;
	private boolean retainingInstance;
	private Playlist playlist;
	/**
	 * True when the track arrays describe a playlist that the manager must expand. It selects the
	 * load/save path in onCreate, onRestart and onStop, and it is saved across recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, track 0 is played as soon as both the playlist and the service are ready. It is
	 * consumed in onServiceConnected or refreshAdapter.
	 */
	private boolean autoPlayPending;
	/**
	 * -1 means the accent color has not yet been read from the theme; onCreate resolves it once.
	 */
	int accentColor = -1;
	/**
	 * Context-menu request kind (1 ringtone, 2 notification, 3 alarm) and track position, held
	 * across the permission prompts and the system settings screen. -1 in either field means
	 * nothing is pending. The kind also serves as the runtime-permission request code.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private PlayerPreference playerType = PlayerPreference.STREAM;
	/**
	 * One Toast is reused by showToast, so a new message replaces the old one instead of stacking.
	 */
	private Toast toast = null;
	private View trackInfoView;
	private MenuItem refreshMenuItem;
	/**
	 * True when refresh progress was asked for before the refresh menu item existed.
	 * onCreateOptionsMenu replays it, and it is saved across recreation.
	 */
	private boolean refreshProgressShown;
	/**
	 * Whether the options menu keeps its refresh item. It is true only for expandable playlists.
	 */
	private boolean needRefreshAction;
	private int toolbarColor;
	/**
	 * Fallback colors, used until applyToolbarColors replaces them with the theme or swatch color.
	 */
	private int toolbarThemeColor = 0xdfffffff;
	private int toolbarTintColor = 0xdfffffff;
	private AudioService audioService;
	/**
	 * serviceBound becomes true in onServiceConnected. serviceBinding is set before bindService so
	 * that onStart and playTrack do not bind twice while a connection is in flight. onStop clears
	 * both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private CacheSyncTask cacheSyncTask;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * The sound entries stay out of the context menu while these flags are false; sharing starts
	 * allowed.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationSoundAllowed = false;
	private boolean alarmSoundAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareVisible = true;
	/**
	 * Visibility phase for the paused-time blink; it flips on every BlinkTimer tick.
	 */
	private boolean progressToggle = false;
	/**
	 * Created with the constructing thread's looper, so runnables posted by showTrackInfo and
	 * onPrepareDialog run on that thread.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	private String statusText;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It is consumed
	 * by whichever of onServiceConnected or refreshAdapter first finds both a playlist and the
	 * service.
	 */
	private int autoPlayTrack = -1;
	private CacheCallbacks trackInfoLoader;
	/**
	 * Connection to AudioService. On connect it reconciles the service's playlist with this
	 * screen's playlist and starts any requested auto-play; on disconnect it only drops the bound
	 * flag.
	 */
	private ServiceConnection playlistServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// The binder carries a reference to the service object, so calls go straight to the
			// service instance.
			audioService = (AudioService)((ServiceBinder)iBinder).serviceRef.get();
			serviceBound = true;
			
			// Refreshes the title, time and buttons first, so they are right even when no playlist
			// has been loaded yet.
			refreshPlaybackUi();

			// Restarts the blink if the service was left paused on this same playlist.
			if (audioService != null && isCurrentPlaylistPlaying()) {
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused){
					if (progressAnimator != null) {
						progressAnimator.start();
					}
				}
			}

			// Without both a playlist and a service nothing can be reconciled or played, and the
			// auto-play request stays pending for refreshAdapter.
			if (playlist == null || audioService == null) {
				return;
			}

			// Set up the audio service with our playlist
			Playlist playlist2 = audioService.getPlaylist();
			// If the service holds no tracks, it takes this playlist. If it holds the same
			// playlist, this screen adopts the service's instance, so its current index and state
			// match what is playing. If it holds some other playlist, that playlist is left in
			// place.
			if (playlist2 == null || playlist2.size() == 0) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoResume(false);
			} else if (playlist.isSameAs(playlist2)) {
				playlist = playlist2;
				audioService.playerType = 3;
				audioService.setAutoResume(false);

				// The adapter must point at the adopted instance, or rows would reflect the
				// discarded copy.
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist2);
				}
			}
			
			// Unlike refreshAdapter, this path plays the requested track whatever the service's
			// current state. Both flags are cleared so the request runs only once.
			if (autoPlayTrack >= 0) {
				playTrack(autoPlayTrack);
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				playTrack(0);
				autoPlayPending = false;
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};
	/**
	 * Connection to AudioCacheService; once connected, the cache calls in onContextItemSelected
	 * and CacheSyncTask go directly to the service instead of through intents.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			audioCacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceRef.get();
			cacheServiceBound = true;

			// Points the cache service at its shared cache file first, then asks it to fold this
			// screen's own cache file into it.
			audioCacheService.setCurrentFile("audio_cache.dat");

			audioCacheService.requestMergeAndDelete("Radio180381_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			cacheServiceBound = false;
			// Drops the loader tied to the lost cache service.
			trackInfoLoader = null;
		}
	};
	// Blinks the elapsed time while playback is paused
	private BlinkTimer progressAnimator = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// progressToggle starts false, so the first tick hides the time and the next one shows
			// it again.
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(progressToggle ? View.VISIBLE : View.INVISIBLE);
				progressToggle = !progressToggle;
			}
		}
	});
	/**
	 * Polls the service position once a second while it plays. Each run updates the seek bar, if
	 * present, and the time text, then re-posts itself only while the service is still playing, so
	 * the loop ends on its own after a pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int i = audioService.getPosition();
					// A position of -1 is shown as 0:00; the raw -1 still goes to the seek bar.
					if (i != -1){
						seekBar.setProgress(i);
						setTimeText(TimeFormatter.format(i));
					} else {
						seekBar.setProgress(i);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int i = audioService.getPosition();
					if (i != -1){
						setTimeText(TimeFormatter.format(i));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text: the title, then artist, album and year joined by commas inside
	 * parentheses with empty parts skipped, then the URL for web items. For example, title "Song",
	 * an empty artist, album "LP" and year "1999" give "Song (LP, 1999)". An item without a title
	 * falls back to its bare URL. The result is formatted into the listening_to string.
	 */
	private String describeItem(AudioItem audioItem) {
		StringBuilder stringBuilder = new StringBuilder();
		if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
			stringBuilder.append(audioItem.title);
			boolean hasArtist = audioItem.artist != null && audioItem.artist.length() > 0;
			boolean hasAlbum = audioItem.album != null && audioItem.album.length() > 0;
			boolean hasYear = audioItem.year != null && audioItem.year.length() > 0;
			if (hasArtist || hasAlbum || hasYear) {
				stringBuilder.append(" (");
				if (hasArtist) {
					stringBuilder.append(audioItem.artist);
					if (hasAlbum) {
						stringBuilder.append(", ").append(audioItem.album);
					}
					if (hasYear) {
						stringBuilder.append(", ").append(audioItem.year);
					}
				} else if (hasAlbum) {
					stringBuilder.append(audioItem.album);
					if (hasYear) {
						stringBuilder.append(", ").append(audioItem.year);
					}
				} else if (hasYear) {
					stringBuilder.append(audioItem.year);
				}
				stringBuilder.append(")");
			}
			// A URL is appended only on the titled path; untitled items have already used the URL
			// as their whole text.
			if (audioItem.isWebUrl()) {
				if (stringBuilder.length() > 0) {
					stringBuilder.append(" ");
				}
				stringBuilder.append(audioItem.url);
			}
		} else if (audioItem != null && audioItem.url != null && audioItem.url.length() > 0) {
			stringBuilder.append(audioItem.url);
		}
		return this.getString(R.string.listening_to, stringBuilder.toString());
	}

	/**
	 * Second step of setting a sound. If WRITE_EXTERNAL_STORAGE is missing, it shows a rationale
	 * dialog or requests the permission directly, and onRequestPermissionsResult finishes the job.
	 * If the permission is granted, it maps kind 1, 2 or 3 to a ringtone, notification or alarm
	 * sound and then clears the pending state. Any other kind does nothing.
	 */
	private void setSoundWithPermission(int type, int trackIndex) {
		// Stored first because the dialog listeners and onRequestPermissionsResult read these
		// fields instead of the parameters.
		this.pendingPermissionType = type;
		this.pendingPermissionTrack = trackIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
							// Any button but the positive one clears the pending request.
							case DialogInterface.BUTTON_POSITIVE: {
								// The pending kind is the request code, so
								// onRequestPermissionsResult knows which sound type to set.
								ActivityCompat.requestPermissions(Radio180381.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
								return;
							}
						}
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				});
				return;
			}
			// No rationale is needed, so the system prompt is shown at once with the kind as its
			// request code.
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
			return;
		}
		switch (type) {
			case 1: {
				this.setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2: {
				this.setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3: {
				this.setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
		}
		this.pendingPermissionType = -1;
		this.pendingPermissionTrack = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing maxAge in
	 * milliseconds as the MAX_AGE_MILLISECS extra. The answer comes back as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED to PlaylistManagerReceiver; the second answer makes it expand the
	 * playlist from the resource arrays.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev130378.app232694.Radio180381.PlaylistManager.action.LOAD", null, this,
				Radio180381_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.FILENAME", "Radio180381_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Shows the info dialog for a live stream. It clears the pending fetch at once, then posts to
	 * the handler, which closes the progress dialog, fills the trackInfo fields and opens dialog
	 * 2, so the dialog work runs on the handler's thread whichever thread called it.
	 */
	private void showTrackInfo(final AudioItem audioItem, final ListenerStats listenerStats) {
		this.trackInfoTask = null;
		this.pendingTrackInfoItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					Radio180381.this.removeDialog(3);
					String shoutcast = "";
					// Stats count only when non-null and not the ListenerStats.empty() instance;
					// that check compares references. Otherwise the dialog shows just the item
					// title.
					if (listenerStats != null && listenerStats != ListenerStats.empty()) {
						String newline = System.getProperty("line.separator");
						StringBuilder stringBuilder = new StringBuilder();
						// The song line follows a blank line. For example, item title "Station A"
						// and song "Tune B" give "Station A", an empty line, then "Tune B".
						if (listenerStats.getSongTitle().length() > 0) {
							stringBuilder.append(audioItem.title).append(newline).append(newline).append(listenerStats.getSongTitle());
						} else {
							stringBuilder.append(audioItem.title);
						}
						Radio180381.this.trackInfoTitle = stringBuilder.toString();
						stringBuilder.setLength(0);
						// The stats block has five lines: status from the online flag (any
						// non-zero value means online), current and unique listeners, peak,
						// maximum and bitrate, separated by the platform line separator.
						String line = Radio180381.this.getString(listenerStats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						stringBuilder.append(line).append(newline);
						line = Radio180381.this.getString(R.string.metadata_current_listeners, listenerStats.currentListeners, listenerStats.uniqueListeners);
						stringBuilder.append(line).append(newline);
						line = Radio180381.this.getString(R.string.metadata_peak_listeners, listenerStats.peakListeners);
						stringBuilder.append(line).append(newline);
						line = Radio180381.this.getString(R.string.metadata_max_listeners, listenerStats.maxListeners);
						stringBuilder.append(line).append(newline);
						line = Radio180381.this.getString(R.string.metadata_bitrate, listenerStats.bitrate);
						stringBuilder.append(line);
						shoutcast = stringBuilder.toString();
					} else {
						Radio180381.this.trackInfoTitle = audioItem.title;
					}
					Radio180381.this.trackInfoShoutcast = shoutcast;
					// A stream has no artist, album or year tags, so those rows are blanked and
					// onPrepareDialog hides them.
					Radio180381.this.trackInfoArtist = "";
					Radio180381.this.trackInfoAlbum = "";
					Radio180381.this.trackInfoYear = "";
					Radio180381.this.trackInfoDescription = audioItem.description;
					Radio180381.this.trackInfoScrollY = 0;
					Radio180381.this.showingTrackInfo = true;
					Radio180381.this.showDialog(2);
					// The label depends on whether the URL differs from the last failed stats URL.
					Analytics.logAction("Radio", "Show Track Info", Radio180381.this.isNewBadHtml(audioItem.url) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * Writes the order to both this screen's playlist and the service's playlist, which may be
	 * separate objects, then persists it under PLAYLIST_MODE. getPlaylistShuffleMode reads that
	 * value first, so the choice survives reloads. An empty or null message shows no toast.
	 */
	private void setPlaylistMode(Playlist.PlayOrder playOrder, String message) {
		if (this.playlist != null) {
			this.playlist.playOrder = playOrder;
		}
		Playlist servicePlaylist;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.playOrder = playOrder;
		}
		SharedPreferences preferences = this.getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playOrder.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * Sets the repeat mode on the service, then on the local playlist, and persists it under
	 * REPEAT_MODE. An empty or null message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		SharedPreferences preferences = this.getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument; back or
	 * an outside tap goes to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * Pause shows only when the service is playing and its playlist is this one; otherwise play
	 * shows. Exactly one of the two is visible. The views are looked up lazily because this can
	 * run before or after onCreate has cached them.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean playingHere = playing && this.isCurrentPlaylistPlaying();
		if (this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (playingHere) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (playingHere) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True for any non-null URL that differs from the last failed stats URL. For example, after
	 * url X fails with code -3, X returns false and its stats fetch is skipped.
	 */
	private boolean isNewBadHtml(String url) {
		return url != null && !url.equals(this.lastBadHtml);
	}

	/**
	 * First step of setting a sound when the app cannot write system settings. Positive opens the
	 * system write-settings screen with request code 50; onActivityResult then checks again and
	 * continues to setSoundWithPermission with the stored kind and track.
	 */
	private void requestWriteSettingsPermission(int type, final int track) {
		this.pendingPermissionType = type;
		this.pendingPermissionTrack = track;
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialogInterface, int which) {
				Intent intent;
				switch(which) {
					case DialogInterface.BUTTON_NEGATIVE:
						Radio180381.this.pendingPermissionType = -1;
						Radio180381.this.pendingPermissionTrack = -1;
						return;
					case DialogInterface.BUTTON_POSITIVE:
						intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						// Scopes the settings screen to this app's own package.
						intent.setData(Uri.parse("package:com.mivorio.dev130378.app232694"));
						Radio180381.this.startActivityForResult(intent, 50);
						// The pending kind and track stay set on this path, because
						// onActivityResult needs them after the settings screen returns.
						break;
					default:
						Radio180381.this.pendingPermissionType = -1;
						Radio180381.this.pendingPermissionTrack = -1;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialogInterface) {
				Radio180381.this.pendingPermissionType = -1;
				Radio180381.this.pendingPermissionTrack = -1;
			}
		};
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), clickListener, cancelListener);
	}

	/**
	 * Hands a freshly loaded playlist to the service while keeping the playing track. It returns
	 * without touching the service only when the service holds some other playlist that is neither
	 * this.playlist nor the same as newPlaylist. Otherwise it may carry the current index over,
	 * copies the playback state, and installs newPlaylist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (this.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureLoadedStatic();
				// When the service still holds the old local playlist object, no index search is
				// needed; only the state is copied.
				if (!servicePlaylist.matches((Object) this.playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only if it still points at the service's
					// current item. Otherwise the item is looked up in the new list, first as an
					// item, then by URL. For example, a reordered list that moved the playing URL
					// from 2 to 5 yields 5.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOf(currentItem.url);
							}
						} else {
							index = -1;
						}
					}
					// An index that is not found (-1) or out of range leaves the new playlist's
					// own current index alone.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = this.audioService.getPlaybackState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.playerType = 3;
		}
	}

	/**
	 * Ignores null or empty text. The single toast is created once and re-texted on later calls.
	 */
	private void showToast(String text) {
		if(text != null && text.length() > 0) {
			if(this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if(this.toast != null) {
				this.toast.setText(text);
				this.toast.show();
			}
		}

	}

	/**
	 * Tints the control bar. Color -1 means "use the toolbar_theme attribute's text color"; any
	 * other value is used as given. The secondary tint is derived from that color when the
	 * attribute resolves. Play, pause and stop icons get an SRC_IN filter, so only their shape
	 * keeps the color, and the title and time text take it directly.
	 */
	private void applyToolbarColors(int color) {
		int themeAttr;
		if(color == -1) {
			themeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if(themeAttr != 0) {
				this.toolbarThemeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAttr));
			}
		} else {
			this.toolbarThemeColor = color;
		}

		this.toolbarTintColor = this.toolbarThemeColor;
		themeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if(themeAttr != 0) {
			this.toolbarTintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeAttr), this.toolbarThemeColor);
		}

		ImageView playView = (ImageView)this.findViewById(R.id.play);
		if(playView != null) {
			playView.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
		if(pauseView != null) {
			pauseView.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView)this.findViewById(R.id.track_title);
		if(titleView != null) {
			titleView.setTextColor(this.toolbarThemeColor);
		}

		TextView timeView = (TextView)this.findViewById(R.id.time_current);
		if(timeView != null) {
			timeView.setTextColor(this.toolbarThemeColor);
		}

		ImageView stopView = (ImageView)this.findViewById(R.id.stop);
		if(stopView != null) {
			stopView.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		}

	}

	/**
	 * Final step of setting a sound. The checks run in order: external storage mounted, a
	 * playlist, a valid position, not a live stream, and for ringtones a telephony-capable device;
	 * each failure shows a long toast. On success, SetRingtoneService gets the item, the playlist
	 * folder and the RingtoneManager type.
	 */
	private void setAsRingtone(int trackIndex, int type) {
		if (!"mounted".equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if (this.playlist != null) {
			AudioItem audioItem = null;
			if (this.playlist.isValidIndex(trackIndex)) {
				audioItem = this.playlist.getItem(trackIndex);
			}
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					return;
				}
				if (!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.mivorio.dev130378.app232694.SetRingtoneService.AUDIO_ITEM", audioItem);
				intent.putExtra("com.mivorio.dev130378.app232694.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
				intent.putExtra("com.mivorio.dev130378.app232694.SetRingtoneService.RINGTONE_TYPE", type);
				this.startService(intent);
				return;
			}
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	}

	/**
	 * Looks up the time view lazily, since onStop does not clear it and the receivers may call
	 * this before it has been cached.
	 */
	private void setTimeText(String text)
	{
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if(timeCurrentView != null)
		{
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Plays a playlist position. It sets the local index, reads the item from the adapter, and
	 * only if both the item and the service exist gives the service this playlist and sends the
	 * play action with TRACK_INDEX. If the service is not bound yet, it binds, and the connection
	 * callback refreshes the UI.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioItem currentItem = null;
		
		// Get the selected item to play
		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			currentItem = (AudioItem)adapter.getItem(index);
		}
		
		if (currentItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoResume(false);
			
			Intent intent = new android.content.Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev130378.app232694.extra.TRACK_INDEX",
					index);
			startService(intent);
			
			// refreshPlaybackUi writes the now-playing title only when trackTitleView is null, so
			// clearing it here makes the next refresh pick up the new track's text.
			trackTitleView = null;

			if (!this.serviceBound) {
				this.serviceBinding = true;
				// Binds with the same play intent, so the connection callback later reconciles
				// playlists and refreshes the UI.
				this.bindService(intent, this.playlistServiceConnection,
						android.content.Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Also stores the text in statusText, which is saved in the bundle and compared against
	 * no_track by the receivers.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Callers pass only the three RingtoneManager types; anything else throws.
	 */
	private String getRingtoneTypeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				return this.getString(R.string.ringtone);
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				return this.getString(R.string.notification_sound);
			}
			case RingtoneManager.TYPE_ALARM: {
				return this.getString(R.string.alarm_sound);
			}
		}
		throw new IllegalArgumentException("Invalid type: " + type);
	}

	/**
	 * Returns "radio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Starts a full rebuild of the playlist. It builds a Playlist header (name, automatic source,
	 * saved order, repeat OFF, class name as id), places it in the manager's shared slot, and asks
	 * the manager to fill it from the four resource arrays and save it as JSON. PLAYLIST_EXPANDED
	 * or an ERROR broadcast later hides the progress shown here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev130378.app232694.Radio180381.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio180381_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.name = "Radio180381/radio_playlist_232694_130378_180381";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.playOrder = this.getPlaylistShuffleMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.id = this.getClass().getName();
		Radio180381_PlaylistManager.setSharedPlaylist(playlistExpander.build());
		intent.putExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.FILES_RES_ID", R.array.Radio180381_track_files);
		intent.putExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio180381_track_titles);
		intent.putExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio180381_track_descriptions);
		intent.putExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio180381_track_types);
		intent.putExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.FILENAME", "Radio180381_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.showRefreshProgress();
	}

	/**
	 * Creates the adapter on first use, or points the existing one at the current playlist, then
	 * restores the scroll position saved by savePlaybackState. Auto-play then starts only if the
	 * service is stopped, or paused on a different playlist, so it never replaces a track the user
	 * is already playing here.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio180381));
		} else {
			final PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(this.playlist);
			}
		}
		
		// Restore the list scroll position
		SharedPreferences settings = getPreferences(0);
		if (settings != null) {
			int listIndex = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	
		// Without both a playlist and a service the auto-play request is left for
		// onServiceConnected.
		if (playlist != null && audioService != null) {
			boolean isPlaybackSame = true;

			if (autoPlayTrack >= 0) {
				isPlaybackSame = playlist.isSameAs(this.audioService.getPlaylist());
			
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaybackSame)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				isPlaybackSame = playlist.isSameAs(this.audioService.getPlaylist());
			
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaybackSame)) {
					playTrack(0);
				}
			} else {
				return;
			}

			// Reached only after one of the two auto-play branches, so the flag is cleared once it
			// has been considered.
			autoPlayPending = false;
		}

	}

	/**
	 * One private preferences file holds PLAYLIST_MODE and REPEAT_MODE. It is separate from the
	 * activity-scoped getPreferences(0) file used for the scroll position and track.
	 */
	private android.content.SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev130378.app232694.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The saved preference wins, then the local playlist's order, then the service's order, and
	 * SEQUENTIAL is the final fallback. A saved name that is not an enum constant makes valueOf
	 * throw.
	 */
	private Playlist.PlayOrder getPlaylistShuffleMode() {
		Playlist.PlayOrder playOrder = null;
		String savedOrder = getPrefs().getString("PLAYLIST_MODE", null);
		if (savedOrder != null) {
			playOrder = Playlist.PlayOrder.valueOf(savedOrder);
		}
		if (playOrder == null) {
			if (playlist != null) {
				playOrder = playlist.playOrder;
			} else if (this.audioService != null) {
				playOrder = this.audioService.getPlayOrder();
			} else {
				playOrder = Playlist.PlayOrder.SEQUENTIAL;
			}
		}
		return playOrder;
	}

	/**
	 * Saves the first fully visible row (-1, meaning none, is stored as 0) for refreshAdapter,
	 * plus the playlist's state and current index, into the activity's own preferences.
	 */
	private void savePlaybackState() {
		if (layoutManager == null) {
			return;
		}
		
		// Save the list scroll position
		final int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		int listIndex = index > -1 ? index : 0;
		SharedPreferences settings = getPreferences(0);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				
				// Save the current track and playlist state
				if (playlist != null) {
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				
				editor.commit();
			}
		}		
	}
	
	/**
	 * True when the service's playlist is the same as this one, whether or not it is playing; the
	 * callers check the playing state separately.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return this.audioService != null && playlist != null && playlist.isSameAs(this.audioService.getPlaylist());
	}

	/**
	 * Before API 23 there is no runtime write-settings gate, so writing counts as allowed.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= 23) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE makes this false.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			return true;
		}
		return false;
	}

	/**
	 * If the menu item does not exist yet, the request is remembered in refreshProgressShown, and
	 * onCreateOptionsMenu replays it once the item is inflated.
	 */
	private void showRefreshProgress() {
		boolean pending = true;
		if (this.refreshMenuItem != null) {
			MenuItemCompat.expandActionView(this.refreshMenuItem);
			pending = false;
		}
		this.refreshProgressShown = pending;
	}

	private void hideRefreshProgress() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.refreshProgressShown = false;
	}

	/**
	 * Updates the title, time and buttons only when the service plays this playlist; otherwise the
	 * controls are left as they are. It starts the once-a-second updater when the service is
	 * playing.
	 */
	private void refreshPlaybackUi() {
		if (audioService == null) {
			return;
		}
		if (isCurrentPlaylistPlaying()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int i = audioService.getPosition();
				if (i != -1){
					setTimeText(TimeFormatter.format(i));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			} else {
				this.setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The playlist goes through the manager's static shared slot rather than the intent, so the
	 * slot must be set before the service starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev130378.app232694.Radio180381.PlaylistManager.action.SAVE", null, this, Radio180381_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.FILENAME", "Radio180381_playlist.json");
		Radio180381_PlaylistManager.setSharedPlaylist(this.playlist);
		this.startService(intent);
	}

	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		this.playTrack(position);
		Radio180381.getAnalyticsEventName();
		this.getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play", "Radio180381");
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			AudioItem audioItem = this.playlist.getItem(position);
			if (audioItem != null) {
				contextMenu.setHeaderTitle(audioItem.title);
				contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.ringtoneAllowed && this.hasTelephony()) {
				contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationSoundAllowed) {
				contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmSoundAllowed) {
				contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareAllowed) {
				contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Radio180381_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
			case 50: {
				if (this.canWriteSettings()) {
					if (this.pendingPermissionType == -1 || this.pendingPermissionTrack == -1) break;
					this.setSoundWithPermission(this.pendingPermissionType, this.pendingPermissionTrack);
					break;
				}
				this.pendingPermissionType = -1;
				this.pendingPermissionTrack = -1;
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if(view != null) {
			int id = view.getId();
			if(id == R.id.play) {
				if(this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.playerType = 3;
					Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					intent.putExtra("com.mivorio.dev130378.app232694.extra.TRACK_INDEX", this.playlist != null?this.playlist.getCurrentIndex():0);
					intent.putExtra("com.mivorio.dev130378.app232694.extra.PLAYER_TYPE", 3);
					this.startService(intent);
					getAnalyticsEventName();
					this.getActivityTitleForAnalytics();
					Analytics.trackEvent("Radio", "Play", "Radio180381");
				}
			} else if(id == R.id.pause) {
				if(this.audioService != null) {
					this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
			} else if(id == R.id.stop) {
				if(this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
			} else if(id == R.id.prev) {
				if(this.isCurrentPlaylistPlaying()) {
					this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
				} else if(this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if(id == R.id.next) {
				if(this.isCurrentPlaylistPlaying()) {
					this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
				} else if(this.playlist != null) {
					this.playlist.next(Playlist.Advance.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if(id == R.id.indicator_shuffle) {
				// Toggles between sequential and shuffle, based on the saved order rather than the
				// playlist field.
				if(this.getPlaylistShuffleMode() == Playlist.PlayOrder.SEQUENTIAL) {
					this.setPlaylistMode(Playlist.PlayOrder.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				} else {
					this.setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			} else if(id == R.id.indicator_repeat) {
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; a missing
				// playlist or mode counts as OFF.
				Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch(repeatMode) {
					case OFF:
						this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}

	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int itemId;
		if((itemId = menuItem.getItemId()) != -1) {
			int groupId = menuItem.getGroupId();
			switch(groupId) {
				case 1:
					if(this.ringtoneAllowed) {
						// Sounds need both write-settings and storage access. When write-settings
						// is missing, that step runs first and chains on to the storage step.
						if(this.canWriteSettings()) {
							this.setSoundWithPermission(1, itemId);
						} else {
							this.requestWriteSettingsPermission(1, itemId);
						}
					}
					return true;
				case 2:
					if(this.notificationSoundAllowed) {
						if(this.canWriteSettings()) {
							this.setSoundWithPermission(2, itemId);
						} else {
							this.requestWriteSettingsPermission(2, itemId);
						}
					}
					return true;
				case 3:
					if(this.alarmSoundAllowed) {
						if(this.canWriteSettings()) {
							this.setSoundWithPermission(3, itemId);
						} else {
							this.requestWriteSettingsPermission(3, itemId);
						}
					}
					return true;
				case 4:
					if(this.shareAllowed) {
						Intent shareIntent = null;
						if(this.playlist != null) {
							AudioItem audioItem = this.playlist.getItem(itemId);
							if(audioItem != null) {
								String text = this.describeItem(audioItem);
								// With no description text, the share says the user is listening
								// to the app itself.
								if(text.length() == 0) {
									text = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.accentColor));
								}

								shareIntent = new Intent("android.intent.action.SEND");
								shareIntent.setType("text/plain");
								shareIntent.putExtra("android.intent.extra.TEXT", text);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if(shareIntent != null) {
							this.startActivity(shareIntent);
							return true;
						}
					}
					return true;
				case 6:
					if(this.playlist != null) {
						AudioItem audioItem;
						if((audioItem = this.playlist.getItem(itemId)) != null) {
							audioItem.type.isLiveStream();
							// Only records the item and opens the progress dialog; onPrepareDialog
							// for dialog 3 then starts the fetch.
							this.pendingTrackInfoItem = audioItem;
							this.showDialog(3);
						}
					}
					return true;
				case 11:
					if(this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(itemId);
						if(audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
							return true;
						}

						// Download-then-play. The play PendingIntent gets a fresh request code so
						// that intents for different tracks, which differ only in extras, are not
						// merged into one PendingIntent.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = this.playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.mivorio.dev130378.app232694.audio.action.PLAY", (Uri)null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev130378.app232694.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.mivorio.dev130378.app232694.extra.PLAYER_TYPE", 3);
						if(currentPlaylist != null) {
							playIntent.putExtra("com.mivorio.dev130378.app232694.extra.PLAYLIST_ID", currentPlaylist.id);
						}

						playIntent.putExtra("com.mivorio.dev130378.app232694.extra.PLAYLIST_MANAGER_PREFIX", Radio180381_PlaylistManager.getPrefix());
						if(title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev130378.app232694.extra.TITLE", title);
						}

						Intent loadIntent = Radio180381_PlaylistManager.createLoadIntent(this, "Radio180381_playlist.json");
						// The play intent carries a PendingIntent to load the saved playlist, so
						// playback can get the playlist back when it fires later.
						playIntent.putExtra("com.mivorio.dev130378.app232694.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if(pendingPlayIntent != null) {
							// A bound cache service queues the download directly; otherwise the
							// same request is sent as a DOWNLOAD intent carrying the auto-play
							// intent.
							if(this.audioCacheService != null) {
								this.audioCacheService.queueDownload(audioItem.url, false, true, pendingPlayIntent);
								break;
							}

							Intent downloadIntent = new Intent("com.mivorio.dev130378.app232694.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev130378.app232694.extra.FROM_URI", audioItem.url);
							downloadIntent.putExtra("com.mivorio.dev130378.app232694.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev130378.app232694.extra.AUTOPLAY_INTENT", pendingPlayIntent);
							this.startService(downloadIntent);
							break;
						}

						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
					return true;
				case 12:
					if(this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(itemId);
						if(audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
							return true;
						}

						// Download only, with no auto-play; this uses the bound service when
						// available, or an intent otherwise.
						if(this.audioCacheService != null) {
							this.audioCacheService.download(audioItem.url);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev130378.app232694.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev130378.app232694.extra.FROM_URI", audioItem.url);
							downloadIntent.putExtra("com.mivorio.dev130378.app232694.extra.AUTOPLAY", false);
							this.startService(downloadIntent);
						}
					}
					return true;
				case 13:
					// Cancelling needs the bound cache service; without it the choice does
					// nothing.
					if(this.playlist != null && this.audioCacheService != null) {
						AudioItem audioItem = this.playlist.getItem(itemId);
						if(audioItem != null) {
							this.audioCacheService.cancelDownload(audioItem.url);
						}
					}
					return true;
				case 14:
				case 15:
					this.playTrack(itemId);
					break;
				case 16:
					// Pause and stop only act when the service plays this playlist and the track
					// is the current one.
					if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist())) {
						// Pause and stop apply only when the chosen row is the playlist's current
						// index.
						boolean playable = this.playlist.isCurrentIndex(itemId);
						if(playable) {
							this.audioService.playerType = 3;
							this.audioService.setAutoResume(false);
							Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
							this.startService(pauseIntent);
						}
					}
					return true;
				case 17:
					if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist())) {
						boolean playable = this.playlist.isCurrentIndex(itemId);
						if(playable) {
							this.audioService.playerType = 3;
							this.audioService.setAutoResume(false);
							Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
							this.startService(stopIntent);
						}
					}
					return true;
				case 18:
					// Restarts a track from 0. When it is the current track of the service's
					// playlist, the service seeks to 0 and the cache position is reset; otherwise
					// only the cached position is reset. Rows are redrawn only if something was
					// reset.
					if(this.audioService != null && this.playlist != null) {
						boolean positionReset = false;
						boolean playing = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
						if(playing) {
							this.audioService.playerType = 3;
							this.audioService.setAutoResume(false);
							this.audioService.seekTo(0);
							if(this.audioCacheService != null) {
								this.audioCacheService.setPlaybackPosition(this.playlist.getItemUri(itemId), 0);
							}
							positionReset = true;
						} else if(this.audioCacheService != null) {
							this.audioCacheService.setPlaybackPosition(this.playlist.getItemUri(itemId), 0);
							positionReset = true;
						}

						if(positionReset) {
							RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
							if(adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					return true;
				case 19:
					// Deletes the cached copy, directly through the bound service or else through
					// a DELETE intent.
					if(this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(itemId);
						if(audioItem != null) {
							if(this.audioCacheService != null) {
								this.audioCacheService.deleteItem(audioItem.url);
								return true;
							}

							Intent deleteIntent = new Intent("com.mivorio.dev130378.app232694.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev130378.app232694.extra.FROM_URI", audioItem.url);
							this.startService(deleteIntent);
						}
					}
					return true;
				default:
					return super.onContextItemSelected(menuItem);
			}

			// Reached only by groups 11, 14 and 15, after they break out of the switch.
			getAnalyticsEventName();
			this.getActivityTitleForAnalytics();
			Analytics.trackEvent("Radio", "Play", "Radio180381");
			return true;
		} else {
			return super.onContextItemSelected(menuItem);
		}
	}

	@Override
	public void onCreate(Bundle bundle) {
		ViewStub viewStub;
		super.onCreate(bundle);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Radio180381_activity_title);
		viewStub = (ViewStub)this.findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			viewStub.setInflatedId(-1);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		if (this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		if (this.stopButton == null) {
			this.stopButton = (ImageButton)this.findViewById(R.id.stop);
		}
		if (this.stopButton != null) {
			this.stopButton.setOnClickListener(this);
		}

		this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.accentColor == -1) {
			this.accentColor = AppUtils.getAccentColor(this);
		}
		boolean pendingTrackInfo = false;
		if (bundle != null) {
			this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = bundle.getString("LastBad7Html");
			// A fetch that was pending when the activity was destroyed also forces a fresh
			// playlist load below.
			pendingTrackInfo = (this.pendingTrackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo")) != null;
			this.trackInfoTitle = bundle.getString("TrackInfoTitle");
			this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			this.trackInfoArtist = bundle.getString("TrackInfoArtist");
			this.trackInfoYear = bundle.getString("TrackInfoYear");
			this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			this.trackInfoDescription = bundle.getString("TrackInfoDescription");
			this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			this.statusText = bundle.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}
			this.refreshProgressShown = bundle.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = this.getIntent();
		if (intent != null && bundle == null) {
			// Read only on a fresh start, so recreation after rotation does not replay the
			// auto-play track.
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		this.autoPlayPending = false;
		
		// While the manager is already expanding, a second request is not started; the running one
		// reports to PlaylistManagerReceiver.
		if (!Radio180381_PlaylistManager.isExpanding(this)) {
			// Not currently expanding
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio180381_track_types, R.array.Radio180381_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				
				// Accept no cached copy while track info is shown or pending
				long loadAge = 24 * 60 * 60 * 1000;
				if (this.showingTrackInfo || pendingTrackInfo) {
					loadAge = 0;
				}
				
				loadPlaylist(loadAge);
			} else {
				// Non-configurable static playlist
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.name = "Radio180381/radio_playlist_232694_130378_180381";
				Playlist.PlaylistExpander trackExpander = playlistExpander.loadTracks(this, R.array.Radio180381_track_files, R.array.Radio180381_track_titles, R.array.Radio180381_track_descriptions, R.array.Radio180381_track_types);
				trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				trackExpander.playOrder = this.getPlaylistShuffleMode();
				trackExpander.repeatMode = Playlist.RepeatMode.OFF;
				trackExpander.id = this.getClass().getName();
				this.playlist = trackExpander.build();
				this.refreshAdapter();
			}
		} else {
			
			// Currently expanding
			if (bundle == null) {
				// On a fresh start the expandable flag is not in a bundle, so it is worked out
				// from the arrays here.
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio180381_track_types, R.array.Radio180381_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			if (Radio180381_PlaylistManager.isLoadingOrExpanding(this)) {
				this.showRefreshProgress();
			}
		}

		this.setVolumeControlStream(3);
		AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
		// The rotation at creation time is recorded.
		Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
		if (display != null) {
			this.lastRotation = display.getRotation();
		}
		// -1 makes applyToolbarColors use the toolbar theme's text color until a swatch arrives.
		this.applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {
			case 2:
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						Radio180381.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						Radio180381.this.showingTrackInfo = false;
					}
				}).create();
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if(Radio180381.this.trackInfoTask != null) {
							Radio180381.this.trackInfoTask.cancel(true);
							Radio180381.this.trackInfoTask = null;
							Radio180381.this.pendingTrackInfoItem = null;
							Radio180381.this.removeDialog(3);
						}

					}
				});
				return progressDialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		MenuItem shareItem;
		if (this.shareVisible) {
			shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(2);
				if (shareItem != null) {
					shareItem.setShowAsAction(2);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.refreshProgressShown) {
				this.showRefreshProgress();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.pendingTrackInfoItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled = false;
		switch (menuItem.getItemId()) {
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.shuffle_mode_on: {
				this.setPlaylistMode(Playlist.PlayOrder.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off:
			{
				this.setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, null);
				break;
			}
			case R.id.repeat_mode_all: {
				if (this.playlist == null) break;
				this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
				break;
			}
			case R.id.repeat_mode_single: {
				if (this.playlist == null) break;
				this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
				break;
			}
			case R.id.repeat_mode_off: {
				if (this.playlist == null) break;
				this.setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
				break;
			}
			case R.id.refresh:
			{
				// Saves the scroll position first, so refreshAdapter restores it after the
				// expanded playlist arrives.
				savePlaybackState();
				
				expandPlaylist();
				handled = true;
				
				Radio180381.getAnalyticsEventName();
				this.getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Refresh", "Radio180381");
				Analytics.trackEvent("Radio", "Refresh", null);
				break;
			}
			case R.id.stop:
				{
					if (audioService != null) {
						startService(new Intent(audioService.getStopAction(), null,
								this, audioService.getClass()));
					}
					handled = true;
				}
				break;
			case R.id.share: {
				// Prefers the service's now-playing text, unless it is empty or equals no_track,
				// and appends the URL for web items. Without a service track, it describes the
				// playlist's current item. If all of these are empty, it shares a line naming the
				// app.
				String shareText = "";
				if (this.audioService != null && this.audioService.hasTrack()) {
					String nowPlaying = this.audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
						shareText = this.getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = this.audioService.getCurrentItem();
					if (currentItem != null && currentItem.isWebUrl()) {
						if (shareText.length() > 0) {
							shareText = shareText + " ";
						}
						shareText = shareText + currentItem.url;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					shareText = this.describeItem(this.playlist.getCurrentItem());
				}
				String text = shareText.length() == 0 ? this.getString(R.string.listening_to, AppUtils.getAppName(this, this.accentColor)) : shareText;
				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", text);
				this.startActivity(intent);
				handled = true;
				break;
			}
			default:
				break;
		}
		if (!handled) {
			if (!super.onOptionsItemSelected(menuItem)) return handled;
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		this.retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2: {
				if (!this.showingTrackInfo || this.trackInfoView == null) break;
				TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					String title = this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title);
					textView.setText(title);
				}
				View view = this.trackInfoView.findViewById(R.id.artist_heading);
				View line = this.trackInfoView.findViewById(R.id.artist_line);
				TextView tagView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tagView != null) {
						tagView.setText(this.trackInfoArtist);
						tagView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tagView != null) {
						tagView.setVisibility(View.GONE);
					}
				}
				View heading = this.trackInfoView.findViewById(R.id.album_heading);
				view = this.trackInfoView.findViewById(R.id.album_line);
				tagView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (tagView != null) {
						tagView.setText(this.trackInfoAlbum);
						tagView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (tagView != null) {
						tagView.setVisibility(View.GONE);
					}
				}
				heading = this.trackInfoView.findViewById(R.id.year_heading);
				view = this.trackInfoView.findViewById(R.id.year_line);
				tagView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (tagView != null) {
						tagView.setText(this.trackInfoYear);
						tagView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (tagView != null) {
						tagView.setVisibility(View.GONE);
					}
				}
				View infoLine = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				heading = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView infoView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (infoLine != null) {
						infoLine.setVisibility(View.VISIBLE);
					}
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (infoView != null) {
						infoView.setText(this.trackInfoShoutcast);
						infoView.setVisibility(View.VISIBLE);
					}
				} else {
					if (infoLine != null) {
						infoLine.setVisibility(View.GONE);
					}
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (infoView != null) {
						infoView.setVisibility(View.GONE);
					}
				}
				View infoHeading = this.trackInfoView.findViewById(R.id.description_heading);
				infoLine = this.trackInfoView.findViewById(R.id.description_line);
				infoView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (infoHeading != null) {
						infoHeading.setVisibility(View.VISIBLE);
					}
					if (infoLine != null) {
						infoLine.setVisibility(View.VISIBLE);
					}
					if (infoView != null) {
						infoView.setText(this.trackInfoDescription);
						infoView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the dialog's layout pass; scrolling
							// before layout would have no height to scroll into.
							scrollView.post((Runnable)new Runnable() {

								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (infoHeading != null) {
						infoHeading.setVisibility(View.GONE);
					}
					if (infoLine != null) {
						infoLine.setVisibility(View.GONE);
					}
					if (infoView != null) {
						infoView.setVisibility(View.GONE);
					}
				}
				break;
			}
			// Starts the fetch that fits the item. Live streams fetch listener stats unless their
			// URL is the last one that failed. Other items read tags from the bundled asset or
			// from the file. A null item shows the dialog with a placeholder title. Each path ends
			// by opening dialog 2 through a posted runnable or a task callback.
			case 3: {
				final AudioItem audioItem = this.pendingTrackInfoItem;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						if (this.isNewBadHtml(audioItem.url)) {
							this.pendingTrackInfoItem = audioItem;
							MetadataCallback callbacks = new MetadataCallback() {
								@Override
								public final void onError(String url, int code) {
									// Only errors known to mean a bad 7.html are remembered.
									if (code == -1 || code == -3) {
										lastBadHtml = url;
									}
								}

								@Override
								public final void onStatsDownloaded(ListenerStats listenerStats) {
									Radio180381.this.showTrackInfo(audioItem, listenerStats);
								}

								@Override
								public final void onMetadataLoaded(TrackMetadata metadata) {
								}
							};
							MetadataFetchTask metadataFetchTask = new MetadataFetchTask(callbacks);
							this.trackInfoTask = metadataFetchTask;
							metadataFetchTask.execute(new String[]{audioItem.url});
							break;
						}
						// This URL failed before, so no fetch is made; an empty-stats result shows
						// just the title.
						this.showTrackInfo(audioItem, ListenerStats.empty());
						break;
					}
					this.pendingTrackInfoItem = audioItem;
					MetadataCallback callbacks = new MetadataCallback() {
						@Override
						public final void onError(String url, int code) {
						}

						@Override
						public final void onStatsDownloaded(ListenerStats listenerStats) {
						}

						@Override
						public final void onMetadataLoaded(TrackMetadata metadata) {
							removeDialog(3);
							trackInfoTitle = audioItem.title;
							// Tags from the file or asset, blank when it has none.
							trackInfoArtist = metadata != null ? metadata.artist : "";
							trackInfoAlbum = metadata != null ? metadata.album : "";
							trackInfoYear = metadata != null ? metadata.year : "";
							trackInfoShoutcast = "";
							trackInfoDescription = audioItem.description;
							showingTrackInfo = true;
							showDialog(2);
							Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
						}
					};
					if (audioItem.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(callbacks);
						this.trackInfoTask = assetInfoTask;
						try {
							String url = audioItem.url;
							String folder = (playlist != null) ? playlist.folder : null;
							// Assets live under the playlist folder. For example, folder "radio"
							// and url "a.mp3" open "radio/a.mp3", while a null or empty folder
							// opens "a.mp3".
							final String assetPath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
							assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
							break;
						}
						catch (IOException e) {
							// If the asset cannot be opened, no task runs; the dialog still
							// appears with the title and a fixed description string, so the user
							// is not left at the progress dialog.
							e.printStackTrace();
							this.trackInfoTask = null;
							this.pendingTrackInfoItem = null;
							if (this.handler != null) {
								this.handler.post((Runnable)new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);
										trackInfoTitle = audioItem.title;
										trackInfoAlbum = "";
										trackInfoArtist = "";
										trackInfoYear = "";
										trackInfoShoutcast = "";
										trackInfoDescription = getString(2131165254);
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
							break;
						}
					}
					// Non-asset items, including those whose asset task started, fall through to
					// here only when they are not assets, because the asset branch ends with
					// break.
					FileInfoTask fileInfoTask = new FileInfoTask(callbacks);
					this.trackInfoTask = fileInfoTask;
					fileInfoTask.execute(new String[]{audioItem.url});
					break;
				}
				// With no pending item, for example after a cancel, the dialog still opens with a
				// placeholder title so the progress dialog closes.
				if (this.handler != null) {
					this.handler.post((Runnable)new Runnable() {
						@Override
						public final void run() {
							removeDialog(3);
							trackInfoTitle = getString(2131165361);
							trackInfoAlbum = "";
							trackInfoArtist = "";
							trackInfoYear = "";
							trackInfoShoutcast = "";
							trackInfoDescription = "";
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
						}
					});
				}
				Analytics.logAction("Radio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		this.pendingPermissionType = -1;
		this.pendingPermissionTrack = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			AdHelper.refresh();

			PlaylistStatus status = Radio180381_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (this.pendingTrackInfoItem != null) {
			bundle.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
		}
		bundle.putString("LastBad7Html", this.lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View view = this.trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				this.trackInfoScrollY = view.getScrollY();
				bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", this.trackInfoTitle);
		bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
		bundle.putString("TrackInfoArtist", this.trackInfoArtist);
		bundle.putString("TrackInfoYear", this.trackInfoYear);
		bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", this.trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", this.refreshProgressShown);
		bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		bundle.putString("StatusText", this.statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerPreference(this);

		if (!this.serviceBound && !this.serviceBinding) {
			this.serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev130378.app232694.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev130378.app232694.extra.PLAYER_TYPE", 3);
			this.bindService(intent, this.playlistServiceConnection, 1);
		}
		if (this.audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app232694.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev130378.app232694.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev130378.app232694.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev130378.app232694.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev130378.app232694.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
			}
		}
		if (this.setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app232694.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev130378.app232694.SetRingtoneService.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
			}
		}
		if (this.playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app232694.Radio180381.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev130378.app232694.Radio180381.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev130378.app232694.Radio180381.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev130378.app232694.Radio180381.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev130378.app232694.Radio180381.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
			}
		}
		
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (this.playlistExpandable) {
			if (!Radio180381_PlaylistManager.isSavingOrExpanding(this)) {
				this.savePlaylist();
			}
		}
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		if (this.serviceBound) {
			this.unbindService(this.playlistServiceConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		if (this.audioServiceReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		this.trackTitleView = null;
		this.seekBar = null;
		this.hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchRgb, int contentColor) {
		if (swatchRgb != -1) {
			this.toolbarColor = swatchRgb;
			LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		this.applyToolbarColors(contentColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();
			
			if ("com.mivorio.dev130378.app232694.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev130378.app232694.SetRingtoneService.ERROR".equals(action)) {
			}
		}

	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Ignores every broadcast unless the service is playing this screen's playlist. STATE_CHANGED
	 * updates the title, buttons, blink and seek bar for the new state, then redraws the rows.
	 * POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED and ERROR update the time or title text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isCurrentPlaylistPlaying()) {
				return;
			} else if ("com.mivorio.dev130378.app232694.broadcast.STATE_CHANGED".equals(action)) {
				RecyclerView.Adapter adapter;
				String stateStr = intent.getStringExtra("com.mivorio.dev130378.app232694.extra.STATE");
				intent.getIntExtra("com.mivorio.dev130378.app232694.extra.PLAYER_TYPE", 0);
				
				switch (AudioService.PlaybackState.valueOf(stateStr)) {
					// Shows pause already while preparing and resets the time to 0:00 for the new
					// track.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (progressAnimator != null && timeCurrentView != null) {
							progressAnimator.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null){
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					}
					case Playing: {
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						if (progressAnimator != null && timeCurrentView != null) {
							progressAnimator.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					}
					// The blink marks a paused position.
					case Paused: {
						updatePlayPauseButtons(false);
						if (progressAnimator != null) {
							progressAnimator.start();
						}
						break;
					}
					case Stopped: {
						// Clear the seek bar to a default state
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");

						updatePlayPauseButtons(false);
						if (progressAnimator != null && timeCurrentView != null) {
							progressAnimator.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						// On stop a real title is blanked, while the no_track text is left as it
						// is.
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					default: {
						break;
					}
				}
				adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
				
			} else if ("com.mivorio.dev130378.app232694.broadcast.POSITION_CHANGED".equals(action)) {
				
				if (seekBar != null) {
					// The position comes from the broadcast; 0 is used when the extra is missing.
					int position = intent.getIntExtra("com.mivorio.dev130378.app232694.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.mivorio.dev130378.app232694.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
				
			} else if ("com.mivorio.dev130378.app232694.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev130378.app232694.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. When the service is stopped and a real title is
				// showing, the title is blanked instead, matching the Stopped branch above.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
					&& statusText != null
					&& !statusText.equals(getString(R.string.no_track))){
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
				
			} else if ("com.mivorio.dev130378.app232694.broadcast.TRACK_CHANGED".equals(action)) {
				

			} else if ("com.mivorio.dev130378.app232694.broadcast.ERROR".equals(action)) {
				
				String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app232694.extra.ERROR_MESSAGE");
				if (errorMessage != null){
					setTrackTitle(errorMessage);
				}
				
			}
		}

	}

	/**
	 * Reconciles cache records with files on disk for every playlist item. Items marked cached but
	 * whose file is missing, or whose check runs off Wi-Fi, lose the cached flag. DOWNLOADED items
	 * become cached if their file exists and NONE if not. When the service is present, queued
	 * downloads start if allowed, stale PLAYING or STREAMING states become STOPPED, and the
	 * current item gets STREAMING, PLAYING or PAUSED. The activity field must be set before
	 * execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio180381 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			if (this.activity.playlist != null && this.activity.audioCacheService != null) {
				boolean cacheUsable = NetworkChecker.isWifi();
				boolean downloadAllowed = NetworkChecker.isDownloadAllowed();
				if (this.activity.audioService != null) {
					boolean playingThisList = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
					AudioItem currentItem = playingThisList ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = this.activity.playlist.size();
					// The loop checks isCancelled on each item, so onStop's cancel ends it early.
					for (int i = 0; i < size && !this.isCancelled(); ++i) {
						AudioItem item = this.activity.playlist.getItem(i);
						if (item == null) continue;
						String url = item.url;
						boolean isCurrent = item.isSameTrack(currentItem);
						if (this.activity.audioCacheService.isTracked(url)) {
							CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
							if (cacheItem.cached) {
								boolean fileExists = false;
								if (cacheUsable && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
									fileExists = true;
								}
								if (!fileExists) {
									this.activity.audioCacheService.setItemFlag(url, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean fileExists = false;
								if (cacheUsable && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
									fileExists = true;
								}
								if (fileExists) {
									this.activity.audioCacheService.setItemFlag(url, true);
								} else {
									this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheState cacheState = cacheItem.state;
							if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									this.activity.audioCacheService.download(item.url);
								}
							} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playingThisList || !isCurrent)) {
								this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						// Only the current item of the service's playlist gets a live state below.
						if (!playingThisList || !isCurrent) continue;
						if (this.activity.audioService.isPlaying()) {
							if (this.activity.audioService.isStreaming()) {
								this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
								changed = true;
								continue;
							}
							this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
							changed = true;
							continue;
						}
						if (!this.activity.audioService.isPaused()) continue;
						this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
						changed = true;
					}
				} else {
					// Without the service, only the file checks run; there is no playback state to
					// mark.
					int size = this.activity.playlist.size();
					for (int i = 0; i < size && !this.isCancelled(); ++i) {
						AudioItem item = this.activity.playlist.getItem(i);
						if (item == null) continue;
						String url = item.url;
						if (!this.activity.audioCacheService.isTracked(url)) continue;
						CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
						if (cacheItem.cached) {
							boolean fileExists = false;
							if (cacheUsable && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
								fileExists = true;
							}
							if (!fileExists) {
								this.activity.audioCacheService.setItemFlag(url, false);
							} else continue;
						} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							boolean fileExists = false;
							if (cacheUsable && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
								fileExists = true;
							}
							if (fileExists) {
								this.activity.audioCacheService.setItemFlag(url, true);
							} else {
								this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
							}
						} else continue;
						changed = true;
					}
				}
			} else if (this.activity.playlist != null) {
				AudioCacheService audioCacheService = this.activity.audioCacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object changed) {
			// The adapter is redrawn only when something changed and the task was not cancelled.
			if (!this.isCancelled() && ((Boolean)changed).booleanValue() && this.activity.recyclerView != null) {
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * LOADED and EXPANDED swap in the manager's shared playlist, force repeat OFF and the saved
	 * order, sync the service and rebind the adapter. LOADED also saves the playlist back, and
	 * EXPANDED hides the refresh progress. NOT_LOADED falls back to expanding from the resource
	 * arrays. Among errors, only ERROR_EXPANDING hides the progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			final String action = intent.getAction();
			
			if ("com.mivorio.dev130378.app232694.Radio180381.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Decided before the swap, since it compares the service's playlist with the old
				// local one.
				boolean setPlaylist = false;
				if (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
					setPlaylist = true;
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlayOrder playOrder = getPlaylistShuffleMode();
				Playlist pl = Radio180381_PlaylistManager.getSharedPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = playOrder;
					syncServicePlaylist(playlist);
					refreshAdapter();
					// Saved straight away so the manager's stored copy matches the order and
					// repeat mode just applied.
					savePlaylist();
					
					if (setPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					refreshPlaybackUi();
					if (audioService != null && isCurrentPlaylistPlaying()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (progressAnimator != null) {
							progressAnimator.start();
						}
					}
				}
			}
			else if ("com.mivorio.dev130378.app232694.Radio180381.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.mivorio.dev130378.app232694.Radio180381.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev130378.app232694.Radio180381.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				
				boolean setPlaylist = false;
				if (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
					setPlaylist = true;
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlayOrder playOrder = getPlaylistShuffleMode();
				Playlist pl = Radio180381_PlaylistManager.getSharedPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = playOrder;
					syncServicePlaylist(playlist);
					refreshAdapter();

					if (setPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshProgress();
			}
			else if ("com.mivorio.dev130378.app232694.Radio180381.PlaylistManager.broadcast.ERROR".equals(action)) {
				
				// The STATUS extra names a PlaylistStatus constant; ERROR_EXPANDING is the only
				// case that hides the refresh progress.
				String status = intent.getStringExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.STATUS");
				if (status != null) {
					switch (PlaylistStatus.valueOf(status)) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
				
			}
		}
	}

}
