/*
 * Runs the list screen for a set of radio tracks. It shows the tracks in a RecyclerView, plays
 * them through a bound AudioService, and keeps the playback controls in step with the service's
 * local broadcasts. The playlist is either built directly from resource arrays or loaded and
 * expanded by Radio180384_PlaylistManager. That manager hands results back through its static
 * current playlist plus a broadcast, which PlaylistManagerReceiver adopts and passes on to the
 * service. onStart binds the service and registers the receivers, and onStop unbinds, unregisters
 * and saves. Context-menu actions lead to ringtone setting with its permission flows, sharing,
 * download-cache commands and a track-info dialog filled by async metadata tasks. The screen's
 * fields that must outlive recreation are written to the saved instance state.
 */
package com.mivorio.dev130378.app232694;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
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
 * The activity is its own listener for the control buttons and for the adapter's row clicks and
 * row context menus. The adapter therefore reports row positions straight back to playTrack and
 * onCreateItemContextMenu.
 */
public class Radio180384 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    private static boolean logEnabled = true;

    // Context menu groups; the first three also serve as permission request codes
    private static final int CONTEXT_MENU_GROUP_RINGTONE               = 1;
    /**
     * Each group id is the menu group for a context-menu entry and the switch key in
     * onContextItemSelected. The entry's item id carries the playlist row position.
     */
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION           = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM                  = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE                  = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO             = 6;
    /**
     * onCreateItemContextMenu in this class adds none of groups 11 to 19, but
     * onContextItemSelected still handles all of them.
     */
    private static final int CONTEXT_MENU_GROUP_QUEUE_FOR_DOWNLOAD     = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD               = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD        = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY_2                 = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY_3                 = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE                  = 16;
    private static final int CONTEXT_MENU_GROUP_STOP                   = 17;
    private static final int CONTEXT_MENU_GROUP_RESET_PROGRESS         = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE_DOWNLOAD        = 19;

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog. Dialog
     * ids and menu group ids are separate namespaces, so this 2 sharing a value with
     * CONTEXT_MENU_GROUP_NOTIFICATION does not matter.
     */
    private static final int DIALOG_TRACK_INFO 			        = 2;
    private static final int DIALOG_GETTING_TRACK_INFO          = 3;

    /**
     * Request code for the system write-settings screen, which is checked in onActivityResult. It
     * differs from the 1 to 3 request codes that the storage permission requests use.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Static, so every instance of this screen shares one checker. isParentReachable is its only
     * caller here.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Last text given to setTitleText, kept even when the title view is absent. It is saved across
     * recreation and compared with the no_track string to decide whether a stop should blank the
     * title.
     */
    private String statusText;
    /**
     * True when the track resources need expanding by the playlist manager. It decides whether
     * onCreate loads instead of building, whether onStop saves, and whether onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshPlaylistView or the service connection starts track 0 once both a playlist
     * and the service are present. It is then cleared. onCreate starts it as false.
     */
    private boolean autoPlayPending;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set when the framework asks for a non-configuration instance, which happens only around a
     * configuration change. onPause clears it.
     */
    private boolean retainingInstance;
    /**
     * Remembers that the refresh action should show progress once the options menu exists.
     * onCreateOptionsMenu checks it and calls updateRefreshAction then.
     */
    private boolean refreshInProgress;
    /**
     * Whether the options menu keeps the refresh item. It is set only for expandable playlists,
     * because only those can be refreshed through the manager.
     */
    private boolean refreshNeeded;
    private MenuItem refreshMenuItem;
    /**
     * True while the track-info dialog is shown or about to be shown. It is saved and restored,
     * and onCreate uses it to force a fresh playlist load.
     */
    boolean showingTrackInfo;

    /**
     * The playlist shown by this screen. On service connect it may be replaced by the service's
     * own instance, after which both share one object, so mode changes made here also reach the
     * service.
     */
    private Playlist playlist;
    private CacheCallbacks metadataTask;

    /**
     * -1 means not resolved yet; onCreate then fetches the accent color from AppUtils. The
     * resolved value is passed to AppUtils.getAppName when building share text.
     */
    int accentColor = -1;
    private int toolbarColor;
    /**
     * Default text color for the control bar, replaced by applyToolbarColor once a theme or swatch
     * color is known.
     */
    private int textColor = -536870913;
    private int iconColor = -536870913;

    /**
     * Scroll offset of the track-info dialog's description. It is captured in onSaveInstanceState,
     * reset to 0 for each new dialog, and reapplied in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the dialog's content. setTrackInfo or the metadata callback fills
     * them and onPrepareDialog reads them. An empty or null string hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched, set while the getting-info progress dialog is up. It is
     * saved as a Parcelable so that a recreated screen reopens the dialog and restarts the fetch.
     */
    AudioItem pendingItem;
    /**
     * The running fetch task. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    MetadataTask pendingTask;
    /**
     * URL of the last live stream whose stats fetch reported an error. isNewTrackInfoHtml compares
     * against it, so a second request for that URL skips the fetch and shows the item without
     * stats. It is volatile so a write from any thread is visible to the main thread.
     */
    volatile String lastBadHtml;

    /**
     * Process-local broadcast hub. All three receivers are registered on it in onStart and removed
     * in onStop.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Root view of the track-info dialog, kept from onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    private PlayerPreference playerType = PlayerPreference.STREAM;

    /**
     * Set in onServiceConnected and dropped only in onDestroy, so after onStop the reference stays
     * in place until the next connection replaces it.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * True from the bindService call until onStop. Together with serviceBound it stops onStart
     * from binding a second time while a bind is still in flight.
     */
    private boolean serviceBinding = false;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    private CacheSyncTask cacheSyncTask;

    /**
     * Feature switches for the row context menu. They control both which entries
     * onCreateItemContextMenu adds and whether onContextItemSelected acts on each one.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * Created with the activity on the main thread, so posted runnables run there. Fetch callbacks
     * use it to touch dialogs and views.
     */
    private final Handler mainHandler = new Handler();
    private int rotation = -1;

    /**
     * Row index from the launching intent's AutoPlayTrack extra, with -1 meaning none. It is
     * consumed once by refreshPlaylistView or the service connection and takes precedence over
     * autoPlayPending.
     */
    private int autoPlayTrack = -1;

    /**
     * This field and pendingPermissionItem remember the ringtone group and row while a permission
     * dialog or the system settings screen is open. -1 in both means no request is waiting, and
     * each outcome path resets them.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;

    /**
     * Reacts to playlist manager results. A loaded playlist is adopted and saved, an unloaded one
     * triggers expansion from resources, and an expanded one is adopted and ends the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev130378.app232694.Radio180384.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's playlist with
                // the one this screen showed before the load. It is true when the service has no
                // playlist at all.
                boolean sameOrNewPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                // A freshly delivered playlist always gets repeat OFF. Its play order comes from
                // getPlaylistMode, which prefers the saved preference.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayOrder playOrder = getPlaylistMode();

                // The manager passes its result through its static current playlist, not the
                // intent. Null leaves this screen unchanged.
                Playlist intentPlaylist = Radio180384_PlaylistManager.getCurrentPlaylist();
                if (intentPlaylist != null) {

                    // Save these in intent playlist in case this screen is recreated
                    playlist = intentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;

                    // syncServicePlaylist carries the service's current track over into the new
                    // object before the list is redrawn. savePlaylist then writes the adopted
                    // playlist back through the manager.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    // The service is told to use this playlist only when it had none or held this
                    // screen's previous one, so another screen's playback is not replaced.
                    if (sameOrNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    syncPlaybackUi();
                    // Needed in case the service is already bound and paused, because no state change arrives
                    if (audioService != null && isOwnPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev130378.app232694.Radio180384.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist exists, so it is rebuilt from the resource arrays. The
                // result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev130378.app232694.Radio180384.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sameOrNewPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayOrder playOrder = getPlaylistMode();

                Playlist intentPlaylist = Radio180384_PlaylistManager.getCurrentPlaylist();
                if (intentPlaylist != null) {

                    // Save these in intent playlist in case this screen is recreated
                    playlist = intentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;

                    // Same adoption as the loaded case but without savePlaylist, because
                    // expandPlaylist already asked the manager to save after expanding.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (sameOrNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh progress ends once expansion reports back, even when no playlist
                // arrived.
                hideRefreshAction();
            } else if (!"com.mivorio.dev130378.app232694.Radio180384.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev130378.app232694.Radio180384.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant, and valueOf throws
                // IllegalArgumentException on an unknown name. Only expansion errors have a
                // visible effect here: they end the refresh progress.
                String status = intent.getStringExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev130378.app232694.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev130378.app232694.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * This doesn't currently do anything
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     *  Listens to state, position, now playing text, track and error broadcasts from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The service broadcasts about whatever playlist it holds. When that is not this
            // screen's playlist the broadcast is ignored, so these controls never show another
            // screen's playback.
            if (!isOwnPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev130378.app232694.broadcast.STATE_CHANGED".equals(action)) {
                String sState = intent.getStringExtra("com.mivorio.dev130378.app232694.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app232694.extra.PLAYER_TYPE", 0);

                // valueOf throws on a null or unknown name, so this relies on the service always
                // sending a valid state extra.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(sState);
                switch (state) {
                    // A new track is starting. The title comes from the service, the pause button
                    // shows, and the seek bar and time restart at zero.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Progress resets and the play button returns. The title is blanked unless it
                    // already shows the no_track text.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    case Playing:
                        // syncPlaybackUi() will fetch the time offset and start the updater
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // The time view blinks while paused. stopBlinking in the other states makes it
                    // visible again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Every state change redraws all rows, so the list follows the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev130378.app232694.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The time text follows the position even when no seek bar view is found.
                    int trackPosition = intent.getIntExtra("com.mivorio.dev130378.app232694.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(trackPosition);
                    setTimeText(TimeFormatter.format(trackPosition));
                } else {
                    int trackPosition = intent.getIntExtra("com.mivorio.dev130378.app232694.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(trackPosition));
                }
            } else if ("com.mivorio.dev130378.app232694.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no_track string. Non-empty text is blanked when the
                // service is stopped and the title is not no_track, so a late text update does not
                // refill a title that a stop just cleared.
                String nowPlaying = intent.getStringExtra("com.mivorio.dev130378.app232694.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTitleText(nowPlaying);
            } else if ("com.mivorio.dev130378.app232694.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev130378.app232694.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without a message changes
                // nothing.
                String message = intent.getStringExtra("com.mivorio.dev130378.app232694.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTitleText(message);
                }
            }
        }
    }

    /**
     * Background reconciliation of the cache records for this playlist against the files on disk
     * and the service's playback state. It returns a Boolean saying whether any record changed,
     * and onPostExecute redraws the list on true. Its activity field must be set before execute
     * because doInBackground dereferences it.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio180384 activity;

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;
            // Nothing to do if we don't have a playlist and cache service
            if (activity.playlist != null && activity.audioCacheService != null) {
                // haveNetwork holds NetworkChecker.isWifi(). A record keeps or regains its cached
                // flag only while that is true and its file exists.
                boolean haveNetwork = NetworkChecker.isWifi();
                boolean allowDownload = NetworkChecker.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another playlist, currentItem is AudioItem.empty(),
                    // so no row of this playlist counts as current.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int nItems = activity.playlist.size();
                    // The loop checks isCancelled on each item, so cancelling the task in onStop
                    // ends it between items.
                    for (int i = 0; i < nItems && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String filename = item.url;
                        boolean isCurrentItem = item.isSameTrack(currentItem);
                        if (activity.audioCacheService.isTracked(filename)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(filename);
                            // A flagged item whose file is missing, or checked while isWifi is
                            // false, loses the flag. An unflagged DOWNLOADED item is re-flagged if
                            // its file is present and otherwise reset to NONE, and either of those
                            // counts as a change.
                            if (cacheItem.cached) {
                                if (!(haveNetwork && activity.cacheFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemFlag(filename, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (haveNetwork && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(filename, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Start downloading queued items when downloads are allowed
                            if (allowDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.url);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The service's current item is marked STREAMING or PLAYING while playing
                        // and PAUSED while paused, even when the cache does not track it. A
                        // stopped current item is left alone.
                        if (isCurrentPlaylist && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    } // For every item in playlist
                } else {
                    int nItems = activity.playlist.size();
                    for (int i = 0; i < nItems && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String filename = item.url;
                        if (activity.audioCacheService.isTracked(filename)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(filename);
                            if (cacheItem.cached) {
                                if (haveNetwork && activity.cacheFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemFlag(filename, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (haveNetwork && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(filename, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // Boxed because the task is declared with raw Object types. onPostExecute casts it
            // back to Boolean.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object changedResult) {
            Boolean changed = (Boolean) changedResult;
            // The list is redrawn only when the task was not cancelled and something changed.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     *  Get the full now playing text from the passed-in audio item
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String nowPlaying = item.title;
            if (nowPlaying != null && nowPlaying.length() > 0) {
                nowPlayingText = nowPlaying;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Each present part is joined with commas inside parentheses. For example, title
                // T, artist A, no album and year Y give "T (A, Y)"; only an album L gives "T (L)".
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText += " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText = nowPlayingText + ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }

                // Web URL items get their URL appended after a space, so a shared text carries the
                // stream address.
                if (item.isWebUrl()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText = nowPlayingText + " ";
                    }
                    nowPlayingText += item.url;
                }
            } else {
                // Without a title the URL is used. If both are empty the text stays empty.
                String filename = item.url;
                if (filename != null && filename.length() > 0) {
                    nowPlayingText = item.url;
                }
            }
        }
        // The text is always wrapped in the listening_to template, even when it is empty.
        return getString(R.string.listening_to, nowPlayingText);
    }

    private static String getEventName() {
        // Lower-cases the literal, giving "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to load the saved JSON file, passing maxAgeMillis along with it.
     * onCreate passes one day, or 0 to force a fresh load. The answer arrives as PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent playlistManagerIntent = new Intent("com.mivorio.dev130378.app232694.Radio180384.PlaylistManager.action.LOAD", null, this, Radio180384_PlaylistManager.class);
        playlistManagerIntent.putExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.FILENAME", "Radio180384_playlist.json");
        playlistManagerIntent.putExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(playlistManagerIntent);
    }

    /**
     * Starts a rebuild of the playlist from the resource arrays. An empty expander playlist with
     * this screen's name, id and modes becomes the manager's current playlist, and the manager
     * fills it from the arrays and saves it. The refresh action then shows progress until
     * PLAYLIST_EXPANDED or ERROR arrives.
     */
    private void expandPlaylist() {
        Intent playlistManagerIntent = new Intent("com.mivorio.dev130378.app232694.Radio180384.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio180384_PlaylistManager.class);
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);

        playlistBuilder.name = "Radio180384/radio_playlist_232694_130378_180384";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.playOrder = getPlaylistMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        // The id is this class's name, the same id onCreate gives playlists it builds directly, so
        // both kinds belong to this screen.
        playlistBuilder.id = this.getClass().getName();

        // Published before startService so the manager finds the skeleton when it handles the
        // EXPAND intent.
        Radio180384_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        playlistManagerIntent.putExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.FILES_RES_ID", R.array.Radio180384_track_files);
        playlistManagerIntent.putExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio180384_track_titles);
        playlistManagerIntent.putExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio180384_track_descriptions);
        playlistManagerIntent.putExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio180384_track_types);
        playlistManagerIntent.putExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.FILENAME", "Radio180384_playlist.json");
        // Saving after expansion lets a later startPlaylistLoad find the expanded list in the JSON
        // file.
        playlistManagerIntent.putExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(playlistManagerIntent);

        updateRefreshAction();
    }

    /**
     * The playlist is published as the manager's current one before the SAVE intent starts,
     * because the manager writes whatever it holds as current.
     */
    private void savePlaylist() {
        Intent playlistManagerIntent = new Intent("com.mivorio.dev130378.app232694.Radio180384.PlaylistManager.action.SAVE", null, this, Radio180384_PlaylistManager.class);
        playlistManagerIntent.putExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.FILENAME", "Radio180384_playlist.json");
        Radio180384_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistManagerIntent);
    }

    /**
     *  Hand the given playlist to the audio service, keeping the service's current track position
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.ensureLoadedStatic();

                // When the service playlist differs from this screen's current one, the playing
                // position must carry over into the new object. A service playlist that is not the
                // same as the new one makes the method return without handing anything over.
                // Otherwise the service's index is used, unless it is -1 or points at a different
                // item than the one playing. In that case the playing item is looked up in the new
                // list, first as an item and then by URL.
                if (!audioServicePlaylist.matches(playlist)) {
                    if (!audioServicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Find where player is
                    int trackIndex = audioServicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOf(currentItem.url);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // Make sure index is valid, in case playlist expansion fails
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // Copies the service's playback state into the new playlist so the list can show
                // it. This only happens when the service already had a playlist.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // Also reached when the service had no playlist, so a fresh service receives this one
            // directly.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Puts playlist into the RecyclerView: an adapter is created the first time and reused
     * afterwards. It then restores the scroll position saved by savePlaybackState and handles any
     * pending auto-play. Without a RecyclerView it does nothing.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        boolean hadAdapter = recyclerView.getAdapter() != null;
        if (!hadAdapter) {
            // The activity is passed as context, row-click listener and context-menu listener, and
            // each row uses the radio-specific row layout.
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio180384));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences sharedPreferences = getPreferences(0);
        if (sharedPreferences != null) {
            // Scrolls to the first fully visible row recorded in listIndex by savePlaybackState;
            // the default 0 means the top.
            int recentAddedItemIndex = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(recentAddedItemIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // See if we're trying to autoplay a specific track
            if (autoPlayTrack >= 0) {
                // Don't stop current playback if it's not this playlist
                boolean sameOrNewPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameOrNewPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without an explicit track, track 0 is played under the same rule, but only if
                // autoPlayPending asked for it.
                if (!autoPlayPending) {
                    return;
                }
                // Don't stop current playback if it's not this playlist
                boolean sameOrNewPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameOrNewPlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     *  Return the shared preferences that hold the audio playback modes
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences("com.mivorio.dev130378.app232694.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     *  Get the shuffle mode
     * @return playlist order
     */
    private Playlist.PlayOrder getPlaylistMode() {
        Playlist.PlayOrder playOrder = null;
        String savedOrder = getModePreferences().getString("PLAYLIST_MODE", null);
        if (savedOrder != null) {
            playOrder = Playlist.PlayOrder.valueOf(savedOrder);
        }
        if (playOrder == null) {
            if (playlist != null) {
                return playlist.playOrder;
            } else if (audioService != null) {
                return audioService.getPlayOrder();
            } else {
                playOrder = Playlist.PlayOrder.SEQUENTIAL;
            }
        }
        return playOrder;
    }

    /**
     * Applies the order to this playlist and to the service's playlist, which may be the same
     * object, then persists it synchronously with commit. A null or empty message means no toast,
     * which is how the menu items call it.
     */
    private void setPlaylistMode(Playlist.PlayOrder playOrder, String message) {
        if (playlist != null) {
            playlist.playOrder = playOrder;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.playOrder = playOrder;
        }
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editPrefs = prefs.edit();
            if (editPrefs != null) {
                editPrefs.putString("PLAYLIST_MODE", playOrder.name());
                editPrefs.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Like setPlaylistMode, but the service is told through setRepeatMode and the value is stored
     * under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editPrefs = prefs.edit();
            if (editPrefs != null) {
                editPrefs.putString("REPEAT_MODE", repeatMode.name());
                editPrefs.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     *  Save position/playback state information in preferences.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // NO_POSITION (-1), for example when no row is fully visible, is stored as 0 so the
            // later scrollToPosition gets a valid row.
            int firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItemPosition == RecyclerView.NO_POSITION) {
                firstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editPrefs = prefs.edit();
                if (editPrefs != null) {
                    editPrefs.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (playlist != null) {
                        // Also records the playlist's playback state and current index alongside
                        // the scroll position. onPause and the refresh action call this.
                        editPrefs.putString("playerState", playlist.playerState.name());
                        editPrefs.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editPrefs.commit();
                }
            }
        }
    }

    /**
     *  Return whether the audio service is using this playlist
     */
    private boolean isOwnPlaylistPlaying() {
        // True whenever the service holds this screen's playlist, including while paused or
        // stopped; it does not mean audio is actually playing.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     *  Return whether the app can write settings
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before API 23 the write-settings permission is granted at install, so no check is made.
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     *  Return whether this device has a phone
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Only an explicit PHONE_TYPE_NONE counts as no phone. A missing TelephonyManager is
        // treated as having one.
        if (telephonyManager != null && TelephonyManager.PHONE_TYPE_NONE == telephonyManager.getPhoneType()) {
            hasTelephony = false;
        }
        return hasTelephony;
    }

    private boolean cacheFileExists(String filename) {
        // False for an empty name or when the cache service is not bound. Otherwise the cache
        // service maps the name to a path and the file's presence is checked.
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getFilePath(filename)).exists();
    }

    private void startBlinking() {
        // blinkTimer runs the runnable defined near the end of the class, which toggles the time
        // view's visibility on each tick.
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlinking() {
        // Forces the time view visible after stopping, so it is not left hidden mid-blink. Nothing
        // happens before the time view has been looked up.
        if (blinkTimer != null && timeView != null) {
            blinkTimer.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        // The seek bar is looked up again on demand because onStop drops the cached reference.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     *  Show the progress indicator on the refresh action, or remember to do so once the action exists
     */
    private void updateRefreshAction() {
        // If the menu has not been created yet, the request is remembered in refreshInProgress,
        // and onCreateOptionsMenu calls this again once the refresh item exists.
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        refreshInProgress = pending;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * Storage-permission step of setting a sound. The group and row are remembered first. Without
     * the permission, a rationale dialog or a direct request follows, using the group (1 to 3) as
     * the request code so onRequestPermissionsResult knows which sound type to set. With it, the
     * matching RingtoneManager type is applied at once.
     */
    private void startRingtoneAction(int ringtoneType, final int contextIndex)
    {
        this.pendingPermissionType = ringtoneType;
        this.pendingPermissionItem = contextIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                this.showPermissionDialog(getString(R.string.file_save_permission_request),

                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:

                                        // The request code is read from pendingPermissionType when
                                        // the button is pressed, which still holds the group
                                        // stored above.
                                        ActivityCompat.requestPermissions(Radio180384.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                Radio180384.this.pendingPermissionType);

                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    // The negative button and any other button clear the pending
                                    // request, so a later permission result cannot act on a stale
                                    // row.
                                    default:
                                        Radio180384.this.pendingPermissionType = -1;
                                        Radio180384.this.pendingPermissionItem = -1;
                                        break;
                                }
                            }
                        },

                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                Radio180384.this.pendingPermissionType = -1;
                                Radio180384.this.pendingPermissionItem = -1;
                            }
                        }

                );

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
            }
        } else {
            // Set the ringtone
            switch(ringtoneType) {
                case CONTEXT_MENU_GROUP_RINGTONE:
                    setRingtoneForItem(contextIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_GROUP_NOTIFICATION:
                    setRingtoneForItem(contextIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_GROUP_ALARM:
                    setRingtoneForItem(contextIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The request finished synchronously, so nothing stays pending.
            this.pendingPermissionType = -1;
            this.pendingPermissionItem = -1;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingPermissionItem != -1) {
                    startRingtoneAction(this.pendingPermissionType, this.pendingPermissionItem);
                }
            } else {
                // Permission request canceled
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     *  Display a general purpose AlertDialog to explain a runtime permission request
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share one click listener, which tells them apart by the which argument.
        // Dismissing with back or outside touch goes to the cancel listener instead.
        AlertDialog.Builder builder = new AlertDialog.Builder(Radio180384.this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     *  Show the toast if text is not empty
     */
    private void showToast(String toastText) {
        if (toastText == null || toastText.length() == 0) {
            return;
        }
        // One Toast instance is created lazily and reused, so each new message replaces the text
        // of the previous one.
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(toastText);
            toast.show();
        }
    }

    /**
     *  Apply a text color to the playback controls; -1 takes the color from the toolbar theme
     */
    private void applyToolbarColor(int color) {

        // -1 asks for the toolbar theme's text color. If the theme attribute is missing, textColor
        // keeps its previous value.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                textColor = color;
            }
        } else {
            textColor = color;
        }

        // iconColor starts as the text color and is replaced by the theme's secondary color
        // derived from it when the toolbar theme resolves. The play, pause and stop icons and the
        // title and time texts are tinted with textColor.
        iconColor = textColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), textColor);
        }

        ImageView iconView = (ImageView) findViewById(R.id.play);
        if (iconView != null) {
            iconView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.pause);
        if (iconView != null) {
            iconView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }

        iconView = (ImageView) findViewById(R.id.stop);
        if (iconView != null) {
            iconView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     *  Set the submitted audio file as ringtone,
     *  notification sound, or alarm.
     *
     * @param sndIndex	index of item that will be set
     * @param ringtoneType	ring, notification or alarm
     */
    private void setRingtoneForItem(int sndIndex, int ringtoneType) {
        // Requires mounted external storage, a playlist, a valid row, a non-stream item, and a
        // phone for the ringtone type. Each failure shows its own toast. On success the item, the
        // playlist folder and the type go to SetRingtoneService, which does the work off this
        // screen.
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(sndIndex)) {
                    item = playlist.getItem(sndIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.mivorio.dev130378.app232694.SetRingtoneService.AUDIO_ITEM", item);
                    serviceIntent.putExtra("com.mivorio.dev130378.app232694.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceIntent.putExtra("com.mivorio.dev130378.app232694.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(serviceIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    } // setRingtoneForItem

    /**
     *  Set the time text view
     */
    private void setTimeText(String text) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        // Could be null if music controls toolbar has not yet been inflated
        if (timeView != null) {
            timeView.setText(text);
        }
    } // setTimeText

    /**
     *  Start the playback service with the given playlist index.
     *
     * @param position playlist index
     */
    private void playTrack(int position) {
        if (playlist != null) {
            // The playlist's current index moves before anything else, even if no service is
            // bound, so the list shows the chosen row as current.
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is taken from the adapter by row position. Playback starts only when that item
        // exists and a service reference is held.
        AudioItem pressedItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        if (pressedItem != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            // Auto-resume is switched off before a user-chosen play. The PLAY intent carries the
            // row index.
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app232694.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing titleView makes the next syncPlaybackUi refetch the now-playing text,
            // because it sets the title only when titleView is null.
            titleView = null;

            // If the service is not bound yet, the same intent is used to bind, and
            // onServiceConnected syncs the UI once the connection arrives.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            syncPlaybackUi();
        }
    }

    /**
     *  Set the "Now Playing" text view
     */
    private void setTitleText(String title) {
        // Stored even when the view cannot be found, so onSaveInstanceState can still save it.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     *  Return the localized ringtone type to display in a Toast message
     */
    private String getRingtoneTypeName(int ringtoneType) {
        // Only the three RingtoneManager types are accepted; any other value throws
        // IllegalArgumentException.
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Brings the controls in line with the service, but only while the service holds this
     * playlist. A position of -1 shows 0:00. While playing, positionUpdater is posted one second
     * later and keeps rescheduling itself.
     */
    private void syncPlaybackUi() {
        if (audioService != null && isOwnPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    this.setTitleText(audioService.getNowPlayingText());
                }

                int currentTrackPosition = audioService.getPosition();
                setTimeText(currentTrackPosition != -1 ? TimeFormatter.format(currentTrackPosition) : "0:00");

                if (audioService.isPlaying() && timeView != null) {
                    timeView.postDelayed(positionUpdater, 1000L);
                }
            } else {
                // Track not playing
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     *  Set the visibility of the play and pause buttons
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only while the service is playing this screen's playlist; in
        // every other case the play button shows.
        boolean isOwnPlaylist = isPlaying && isOwnPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isOwnPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isOwnPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     *  Return true if the URL differs from the one most recently found to have no valid track information.
     */
    private boolean isNewTrackInfoHtml(String htmlUrl) {
        return htmlUrl != null && !htmlUrl.equals(lastBadHtml);
    }

    /**
     *  Fill the track info fields from the item and, if present, the listener statistics
     */
    private void setTrackInfo(AudioItem item, ListenerStats stats) {
        String shoutcastText;
        if (stats != null && stats != ListenerStats.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = stats.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + stats.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(stats.online != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                    stats.currentListeners, stats.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                    stats.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                    stats.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                    stats.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Ends a fetch and opens the dialog. The pending fields are cleared first so a saved state no
     * longer restarts the fetch. The dialog work is posted to the main handler because a fetch
     * callback calls this.
     */
    private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        pendingTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // Analytics label reflects whether the stream's URL differs from the one last
                    // recorded as bad.
                    Analytics.logAction("Radio", "Show Track Info", isNewTrackInfoHtml(item.url) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     *  Ask for user permission to write Settings
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int contextIndex) {

        this.pendingPermissionType = ringtoneType;
        this.pendingPermissionItem = contextIndex;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),

                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:

                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev130378.app232694"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Radio180384.this.pendingPermissionType = -1;
                                Radio180384.this.pendingPermissionItem = -1;
                                break;
                        }
                    }
                },

                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio180384.this.pendingPermissionType = -1;
                        Radio180384.this.pendingPermissionItem = -1;
                    }
                }

        );
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio180384");
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also requires telephony, matching the check in setRingtoneForItem.
        if (ringtoneEnabled && hasTelephony()) {
            contextMenu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            contextMenu.add(CONTEXT_MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            contextMenu.add(CONTEXT_MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            contextMenu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio180384_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        // Play always hands this screen's playlist to the service first, so pressing play takes
        // the service over from any other screen. The index is the playlist's current index, or 0
        // when there is no playlist.
        if (v.getId() == R.id.play) {
            if (audioService != null) {
                // Assign our current playlist
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev130378.app232694.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev130378.app232694.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio180384");
            }
        } else if (v.getId() == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (v.getId() == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (v.getId() == R.id.prev) {
            // When the service holds this playlist it moves tracks itself. Otherwise only the
            // local cursor moves and the rows are redrawn, and nothing starts playing.
            if (isOwnPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (v.getId() == R.id.next) {
            if (isOwnPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.Advance.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (v.getId() == R.id.indicator_shuffle) {
            // Toggles based on getPlaylistMode, which reads the saved preference first, so the
            // saved mode decides what the next press sets.
            if (getPlaylistMode() == Playlist.PlayOrder.SEQUENTIAL) {
                setPlaylistMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (v.getId() == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist or
            // repeat mode counts as OFF.
            Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Item id -1 means the entry did not come from a row menu, so the base class handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case CONTEXT_MENU_GROUP_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        selectedItem.type.isLiveStream();
                        // Only the item is remembered here. The progress dialog's onPrepareDialog
                        // reads pendingItem and starts the actual fetch.
                        pendingItem = selectedItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            }
            case CONTEXT_MENU_GROUP_RINGTONE: {
                if (ringtoneEnabled) {
                    // With write-settings access the flow goes straight to the storage-permission
                    // step. Otherwise it asks for write settings first, and onActivityResult
                    // resumes from there.
                    if (canWriteSettings()) {
                        startRingtoneAction(CONTEXT_MENU_GROUP_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_GROUP_RINGTONE, itemId);
                    }
                }
                return true;
            }
            case CONTEXT_MENU_GROUP_NOTIFICATION: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        startRingtoneAction(CONTEXT_MENU_GROUP_NOTIFICATION, itemId);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_GROUP_NOTIFICATION, itemId);
                    }
                }
                return true;
            }
            case CONTEXT_MENU_GROUP_ALARM: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        startRingtoneAction(CONTEXT_MENU_GROUP_ALARM, itemId);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_GROUP_ALARM, itemId);
                    }
                }
                return true;
            }
            case CONTEXT_MENU_GROUP_SHARE: {
                if (shareEnabled) {
                    // Shares the row's now-playing line as plain text. A missing playlist or item
                    // shows a toast and no chooser opens.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String nowPlaying = getNowPlayingText(audioItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, accentColor));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            }
            case CONTEXT_MENU_GROUP_QUEUE_FOR_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // The play intent is wrapped in a PendingIntent so the cache service can
                        // start playback of this row after the download. Every PendingIntent here
                        // gets a fresh request code from IdGenerator, because PendingIntents whose
                        // intents differ only in extras would otherwise match an existing one.
                        int intentId = IdGenerator.next();
                        Playlist audioPlaylist = playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.mivorio.dev130378.app232694.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev130378.app232694.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev130378.app232694.extra.PLAYER_TYPE", 3);
                        if (audioPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev130378.app232694.extra.PLAYLIST_ID", audioPlaylist.id);
                        }
                        // Along with the row, the play intent carries the playlist id, the manager
                        // prefix, the title and a pending reload of the playlist JSON, so the
                        // service can get the playlist back without this screen.
                        playIntent.putExtra("com.mivorio.dev130378.app232694.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio180384_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev130378.app232694.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio180384_PlaylistManager.createLoadIntent(this, "Radio180384_playlist.json");
                        playIntent.putExtra("com.mivorio.dev130378.app232694.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, intentId, playIntent, 0);

                        // A null PendingIntent means playback could not be scheduled, so nothing
                        // is queued.
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service takes the queue request directly. Otherwise a
                        // DOWNLOAD intent with the autoplay extras starts the service.
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.url, false, true, pendingIntent);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev130378.app232694.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev130378.app232694.extra.FROM_URI", audioItem.url);
                            cacheIntent.putExtra("com.mivorio.dev130378.app232694.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.mivorio.dev130378.app232694.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(cacheIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio180384");
                    }
                }
                return true;
            }
            case CONTEXT_MENU_GROUP_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Plain download without autoplay, through the bound service or a DOWNLOAD
                        // intent.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.url);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev130378.app232694.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev130378.app232694.extra.FROM_URI", audioItem.url);
                            cacheIntent.putExtra("com.mivorio.dev130378.app232694.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                return true;
            }
            case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD: {
                // Cancelling needs the bound cache service; without it the entry does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                return true;
            }
            case CONTEXT_MENU_GROUP_PLAY_2:
            case CONTEXT_MENU_GROUP_PLAY_3: {
                playTrack(itemId);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio180384");
                return true;
            }
            case CONTEXT_MENU_GROUP_PAUSE: {
                // Pause and stop act only when the row is the current item of the service's
                // playlist and that playlist is this one. Auto-resume is switched off before the
                // intent is sent.
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            }
            case CONTEXT_MENU_GROUP_STOP: {
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            }
            case CONTEXT_MENU_GROUP_RESET_PROGRESS: {
                if (audioService != null && playlist != null) {
                    boolean progressChanged = false;
                    // The current row seeks to 0 and its stored position is cleared. Any other row
                    // only has its stored position cleared, which needs the cache service. Rows
                    // are redrawn only if something was reset.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getItemUri(itemId), 0);
                        }
                        progressChanged = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPlaybackPosition(playlist.getItemUri(itemId), 0);
                        progressChanged = true;
                    }
                    if (progressChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            case CONTEXT_MENU_GROUP_DELETE_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Deletes through the bound cache service, or with a DELETE intent that
                        // starts the service.
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.url);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev130378.app232694.AudioCache.action.DELETE", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev130378.app232694.extra.FROM_URI", audioItem.url);
                            startService(cacheIntent);
                        }
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
    } // onContextItemSelected

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio180384_activity_title);

        // The control bar is a ViewStub swapped for the radio_controls layout. With -1 as the
        // inflated id, the inflated root keeps the id from its own layout.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(-1);

            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The RecyclerView is required; the screen layout must contain it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppUtils.getAccentColor(this);
        }

        // The local flag shadows the field. It also turns true when a fetch was pending, so the
        // load below treats a dialog about to reopen like one already open.
        boolean showingTrackInfo;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // Restores the bad URL and the pending fetch item, so onPrepareDialog can reopen the
            // progress dialog and fetch again.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }

            // Refresh progress, refresh item and expandability are restored so the menu looks the
            // same after recreation.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingTrackInfo = false;
        }

        Intent intent = this.getIntent();
        // Launch extras are read only on a fresh start, so recreation does not trigger auto-play
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When the manager is idle, an expandable playlist is loaded from its saved file with a
        // one-day limit (86,400,000 ms), or with 0 while the track-info dialog is involved. A
        // non-expandable playlist is built directly from the resource arrays and shown at once.
        if (!Radio180384_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio180384_track_types, R.array.Radio180384_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Force a fresh load when the track info dialog is or will be shown
                startPlaylistLoad(!this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L);
            }
            else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Radio180384/radio_playlist_232694_130378_180384";
                Playlist.PlaylistExpander trackBuilder = builder.loadTracks(this,
                        R.array.Radio180384_track_files,
                        R.array.Radio180384_track_titles,
                        R.array.Radio180384_track_descriptions,
                        R.array.Radio180384_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.playOrder = getPlaylistMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();

                refreshPlaylistView();
            }
        } else {
            // When the manager is already busy, its result will come by broadcast. A fresh start
            // only recomputes expandability, and the refresh progress shows if an expansion is
            // running.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio180384_track_types, R.array.Radio180384_track_files);
            }
            if (Radio180384_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Theme colors are applied until onToolbarSwatchReady supplies real ones.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {

            case DIALOG_TRACK_INFO: {
                // The view is kept so onPrepareDialog can refill it each time the managed dialog
                // is shown. OK and cancel both clear showingTrackInfo so recreation does not
                // reopen it.
                trackInfoView = LayoutInflater.from(Radio180384.this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(Radio180384.this);

                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface arg0) {
                                showingTrackInfo = false;
                            }
                        }
                );

                return builder.create();
            }

            case DIALOG_GETTING_TRACK_INFO: {

                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops a running fetch and forgets the
                        // item, so no late callback opens the info dialog.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is forced to show as an action with its own icon whenever it is visible.
        if (!shareMenuVisible) {
            menu.removeItem(R.id.share);
        } else {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        // The refresh item exists only for expandable playlists. Progress requested before the
        // menu existed is started now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                updateRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A running fetch is cancelled so its callbacks do not touch a destroyed activity, and the
        // service reference is dropped.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {

            // Always just shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh: {
                // The scroll position is saved first because the reloaded playlist's
                // refreshPlaylistView scrolls to listIndex.
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio180384");
                Analytics.logAction("Radio", "Refresh", null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.PlayOrder.SHUFFLE, null);
                // handled is set false, so after the mode is stored the base class also receives
                // the item.
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, null);
                handled = false;
                break;
            }

            case R.id.repeat_mode_off: {
                // Without a playlist the repeat items fall through to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.share: {
                // Send now playing text and audio stream URI
                String nowPlaying = "";
                // Share prefers the service's now-playing text, whichever playlist it comes from,
                // and adds the stream URL for web items. Without a service track it uses this
                // playlist's current item, and the app name is the last fallback.
                if (audioService != null && audioService.hasTrack()) {
                    String serviceText = audioService.getNowPlayingText();
                    if (serviceText != null && serviceText.length() > 0 && !serviceText.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, serviceText);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isWebUrl()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + item2.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = getNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            AppUtils.getAppName(this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                break;
            }

            default:
                handled = false;
                break;
        }

        // Items this class handled return true. Others return whatever the base class decides.
        if (handled == false) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }

        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saved on every pause, so the scroll row and playback state survive the app leaving the
        // screen.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Nothing is filled unless the dialog is meant to be showing and its view exists.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }

                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title shows the track_has_no_title text.
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View headerView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Each optional section (artist, album, year, stream stats, description) shows its
                // heading, divider and text only when its string is non-empty, and hides all three
                // otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied in a post so it runs after the
                        // description has been laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                // Starts the fetch for the item chosen from the context menu or restored after
                // recreation.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // For live streams, stats are fetched only when the URL is not the one
                        // recorded as bad. Stats open the dialog, while an error only records the
                        // URL. A known-bad URL opens the dialog at once with empty stats.
                        if (isNewTrackInfoHtml(item.url)) {
                            pendingItem = item;
                            MetadataFetchTask metadataFetchTask = new MetadataFetchTask(new MetadataCallback() {
                                @Override
                                public void onStatsDownloaded(ListenerStats listenerStats) {
                                    showTrackInfo(item, listenerStats);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Remember the URL so the next request shows the item info without stats
                                    lastBadHtml = item.url;
                                }

                                @Override
                                public void onMetadataLoaded(TrackMetadata metadata) {
                                }
                            });
                            pendingTask = metadataFetchTask;
                            metadataFetchTask.execute(new String[] {item.url});
                            return;
                        }
                        showTrackInfo(item, ListenerStats.empty());
                        return;
                    }

                    pendingItem = item;
                    // Non-stream items read tags from the audio instead. The callback closes the
                    // progress dialog, fills the fields and opens the info dialog.
                    MetadataCallback callbacks = new MetadataCallback() {
                        @Override
                        public void onStatsDownloaded(ListenerStats stats) {
                        }

                        @Override
                        public void onError(String url, int code) {
                        }

                        @Override
                        public void onMetadataLoaded(TrackMetadata metadata) {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            trackInfoTitle = item.title;
                            // Tags from the file or asset, blank when it has none.
                            trackInfoArtist = metadata != null ? metadata.artist : "";
                            trackInfoAlbum = metadata != null ? metadata.album : "";
                            trackInfoYear = metadata != null ? metadata.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                            Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callbacks);
                        pendingTask = task;

                        try {
                            String assetFile = item.url;
                            // Asset files live under the playlist folder when one is set. For
                            // example, folder f and file a.mp3 give f/a.mp3, while an empty folder
                            // gives just a.mp3.
                            String assetPath = (playlist != null) ? playlist.folder : null;
                            String path = assetPath != null && !"".equals(assetPath) ? assetPath + "/" + assetFile : assetFile;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            // When the asset cannot be opened, the pending fetch is dropped and
                            // Radio180384$18 is posted to the main handler.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Radio180384$18(this));
                            }
                            return;
                        }
                    }
                    // Anything that is not an asset is read as a file at the item's URL.
                    FileInfoTask task = new FileInfoTask(callbacks);
                    pendingTask = task;
                    task.execute(new String[] {item.url});
                    return;
                }
                // Reached when no item was pending: Radio180384$18 is posted and the failure is
                // logged.
                if (mainHandler != null) {
                    mainHandler.post(new Radio180384$18(this));
                }
                Analytics.logAction("Radio", "Show Track Info", "Error (AudioItem null)");
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     *  Handle the result of a storage permission request for each ringtone request code
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1 to 3 are the ringtone groups passed by startRingtoneAction. An empty
        // grantResults, as when the request is interrupted, sets nothing.
        switch (requestCode) {
            case CONTEXT_MENU_GROUP_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(this.pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case CONTEXT_MENU_GROUP_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(this.pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case CONTEXT_MENU_GROUP_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(this.pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every outcome, including codes handled by the base
        // class.
        this.pendingPermissionType = -1;
        this.pendingPermissionItem = -1;

    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return to the screen an expandable playlist is refreshed. An EXPANDED status triggers
        // a fresh expansion, and SAVED reloads the file with the same one-day limit as onCreate
        // (1000*60*60*24 = 86,400,000 ms). Other statuses do nothing.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Radio180384_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long cutoffTimeMillis = 1000 * 60 * 60 * 24;
                startPlaylistLoad(cutoffTimeMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is in progress; onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saving the pending item makes a recreated screen reopen the progress dialog and fetch
        // again.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll position is captured only while the dialog shows. Otherwise the last
        // stored value is kept, and the key is omitted from the bundle.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);

        outState.putBoolean("NeedRefreshAction", refreshNeeded);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player preference is reread on every start.
        this.playerType = PodcastPreferences.getPlayerPreference(this);

        // Binding with BIND_AUTO_CREATE creates the service if needed. serviceBinding stops a
        // second bind while this one is still pending. The START intent carries the same player
        // type value 3 that this class assigns elsewhere.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // Make sure AudioService starts
            Intent startServiceIntent = new Intent("com.mivorio.dev130378.app232694.audio.action.START", null, this, AudioService.class);
            startServiceIntent.putExtra("com.mivorio.dev130378.app232694.extra.PLAYER_TYPE", 3);
            bindService(startServiceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start, guarded by its null field, and onStop
        // unregisters it and clears the field.
        if (audioServiceReceiver == null) {
            IntentFilter stateIntentFilter = new IntentFilter("com.mivorio.dev130378.app232694.broadcast.STATE_CHANGED");
            stateIntentFilter.addAction("com.mivorio.dev130378.app232694.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateIntentFilter.addAction("com.mivorio.dev130378.app232694.broadcast.POSITION_CHANGED");
            stateIntentFilter.addAction("com.mivorio.dev130378.app232694.broadcast.TRACK_CHANGED");
            stateIntentFilter.addAction("com.mivorio.dev130378.app232694.broadcast.ERROR");
            stateIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, stateIntentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app232694.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev130378.app232694.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app232694.Radio180384.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev130378.app232694.Radio180384.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev130378.app232694.Radio180384.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev130378.app232694.Radio180384.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev130378.app232694.Radio180384.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // On a restart this still uses the audioService reference kept from before onStop, until
        // onServiceConnected replaces it.
        syncPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is busy saving or expanding
        // already.
        if (playlistExpandable && Radio180384_PlaylistManager.isSavingOrExpanding(this) == false) {
            savePlaylist();
        }

        // The cache sync is cancelled so it does not keep running against this screen after stop.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so they are looked up again after the next start.
        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int bodyTextColor) {
        // -1 means the swatch has no primary color, and the control bar keeps its background. The
        // text color is applied either way, with -1 falling back to the theme.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(bodyTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Each receiver field is null while that receiver is not registered.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private Radio180384.AudioServiceReceiver audioServiceReceiver;

    /**
     * Connects this screen to AudioService. On connect it syncs the controls and starts blinking
     * if this playlist is paused. It then either adopts the service's playlist object when it is
     * the same non-empty playlist, or hands this screen's playlist to a service that has none. A
     * pending auto-play runs last, an explicit track taking precedence over track 0.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            syncPlaybackUi();
            if (audioService != null && isOwnPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service that already holds a different non-empty playlist is left untouched,
                // so playback from another screen continues.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Adopting the service's instance makes this screen and the service share
                        // one object, so index and mode changes reach both.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                }
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * When bound, it points the cache service at audio_cache.dat and asks it to merge and delete
     * this screen's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Radio180384_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // On disconnect the bound flag and the metadata task are cleared.
            cacheBound = false;
            metadataTask = null;
        }
    };

    // Used to blink the time view when paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeView != null) {
                if (timeBlinkOn) {
                    timeView.setVisibility(View.VISIBLE);
                } else {
                    timeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });
    private boolean timeBlinkOn = false;

    /**
     * Refreshes the seek bar and time text once a second while the service plays, reposting itself
     * on the seek bar or, without one, on the time view. A position of -1 shows 0:00. It stops
     * rescheduling once the service is no longer playing.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Radio180384.this.positionUpdater, 1000L);
                    }
                    return;
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeView.postDelayed(Radio180384.this.positionUpdater, 1000L);
                }
            }
        }
    };

    /**
     * These views are looked up lazily on first use. onStop clears titleView and seekBar, and
     * playTrack clears titleView so the title is refreshed.
     */
    private TextView titleView;

    private SeekBar seekBar;
    private TextView timeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Created on first use by showToast and then reused for every message.
     */
    private Toast toast = null;
}
