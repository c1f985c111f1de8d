/*
 * Shows a fixed radio playlist in a RecyclerView and drives playback through a bound AudioService,
 * with AudioCacheService and SetRingtoneService handling downloads and ringtones. The playlist
 * comes either straight from resource arrays or from the Radio180382_PlaylistManager service,
 * which loads a saved JSON list or expands the arrays and answers with local broadcasts. onStart
 * binds the audio service and registers the receivers, and onStop unbinds and unregisters them. In
 * between, service broadcasts update the play/pause buttons, title, time text and seek bar. Nearly
 * every UI update is guarded by isCurrentPlaylistPlaying, so playback of some other list leaves
 * these controls alone. Track details use two managed dialogs: id 3 shows progress while a
 * metadata task runs, and id 2 shows the result held in the trackInfo fields.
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
import android.content.res.AssetManager;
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
 * The activity listens to clicks on its own control buttons and to row clicks and row context
 * menus from PlaylistAdapter. refreshPlaylistView passes this instance to the adapter constructor
 * three times for that reason.
 */
public class Radio180382 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener {
    /**
     * A single static checker serves every instance of the activity; isParentReachable is its only
     * caller, and it passes the "material" key.
     */
    private static MivorioActivity.ParentChecker parentReachability = new MivorioActivity.ParentChecker();
    /**
     * Set and cleared by cacheConnection; the cache callbacks never read it, so audioCacheService
     * being non-null is what the other methods test.
     */
    private boolean cacheBound;
    /**
     * The ringtone, notification and alarm flags gate both the context menu entries and their
     * handlers in onContextItemSelected. Because all three start false, those entries are not
     * added and those selections are ignored unless a flag is set to true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * shareAllowed gates the share entry of the row context menu. shareMenuShown decides in
     * onCreateOptionsMenu whether the toolbar share item is kept as an always-visible action or
     * removed.
     */
    private boolean shareAllowed = true;
    private boolean shareMenuShown = true;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView timeView;
    private SeekBar seekBar;
    /**
     * Visibility phase for the blinking time view; each timeBlinker tick applies it and then flips
     * it.
     */
    private boolean timeBlinkVisible = false;
    /**
     * serviceBound becomes true only once the connection callback runs. serviceBindRequested also
     * covers the gap between bindService and that callback, so onStart does not issue a second
     * bind. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private final Handler handler = new Handler();
    private Playlist playlist;
    /**
     * Filled in onCreate from the default display; it stays -1 when no display is returned.
     */
    private int displayRotation = -1;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, with -1 meaning none.
     * It is used once, by whichever of onServiceConnected or refreshPlaylistView first has both a
     * playlist and a service, and is then reset to -1.
     */
    private int autoPlayTrack = -1;
    private boolean retainingInstance;
    /**
     * When true, track 0 is played once the playlist and service are both present. onCreate resets
     * it to false.
     */
    private boolean pendingAutoPlay;
    /**
     * The metadata task behind the progress dialog. Cancelling dialog 3 cancels it, and onDestroy
     * cancels it too, so a late result cannot open the details dialog.
     */
    MetadataTask pendingTask;
    private CacheCallbacks infoTask;
    private static boolean enabled = true;
    private Toast toast = null;
    /**
     * Both colours are replaced by applyToolbarColors, which onCreate calls with -1 and
     * onToolbarSwatchReady calls again with the swatch text colour.
     */
    private int textColor = -536870913;
    private int tintColor = -536870913;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Runs when the AudioService binds. It first redraws the controls from the service state, then
     * reconciles the service's playlist with the local one, and last consumes any pending
     * auto-play request. That last step needs the service to be bound before playTrack can start
     * anything.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service, and the service object is read from
            // it here.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // If the service is paused on this playlist, the time text starts blinking right away
            // rather than waiting for the next STATE_CHANGED broadcast.
            refreshPlaybackState();
            if ((audioService != null) && (isCurrentPlaylistPlaying())) {
                AudioService.PlaybackState state = audioService.getPlaybackState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (timeBlinker != null) {
                        timeBlinker.start();
                    }
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist serviceList = audioService.getPlaylist();
                // If the service holds no list, or an empty one, it is given the local list. If
                // its list isSameAs the local one, the activity adopts the service's instance
                // instead, so both sides share one object for the current index, order and state.
                // The adapter is then pointed at that instance.
                if ((serviceList == null) || (serviceList.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(serviceList)) {
                    playlist = serviceList;
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // An explicit index wins over pendingAutoPlay, and both requests are cleared so
                // that a later reconnect, for example after onStop and onStart, does not restart
                // playback.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy sets it to
        // null.
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Runs when the cache service binds. It names "audio_cache.dat" as the current file and
        // then passes "Radio180382_cache.dat" to requestMergeAndDelete.
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Radio180382_cache.dat");
        }

        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // infoTask is dropped on disconnect along with the bound flag.
            infoTask = null;
        }
    };
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Set in onCreate from AppUtils.getAccentColor when still -1, and later passed to
     * AppUtils.getAppName when share text needs a fallback.
     */
    int defaultArtRes = -1;
    private int toolbarColor;
    /**
     * The pending ringtone request: the code is the action type 1, 2 or 3, and the second field
     * holds the playlist position. Both are -1 when nothing is pending. They carry the request
     * across the permission dialogs, the system settings screen and the result callbacks.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestType = -1;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerPreference streamMode = PlayerPreference.STREAM;
    /**
     * playlistExpandable, needRefreshAction and progressWhenReady survive rotation through
     * onSaveInstanceState. progressWhenReady records that the refresh spinner must start once the
     * options menu exists.
     */
    private boolean playlistExpandable;
    private boolean needRefreshAction;
    private boolean progressWhenReady;
    /**
     * The toolbar refresh item. It is null until onCreateOptionsMenu runs, and it stays null when
     * needRefreshAction is false because the item is then removed.
     */
    private MenuItem refreshMenuItem;
    private View trackInfoView;
    /**
     * Last text given to setTrackTitle, kept even when the title view was missing. Stop handling
     * compares it with the no_track string, and it is restored after rotation.
     */
    private String statusText;
    /**
     * Content of the details dialog (id 2), filled by showTrackInfo or by onMetadataLoaded.
     * onPrepareDialog renders it and onSaveInstanceState keeps it across rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched. onPrepareDialog for dialog 3 reads it to pick a
     * fetch method, and it is saved as "GettingTrackInfo" so a rotation during the fetch can
     * resume.
     */
    AudioItem pendingItem;
    /**
     * Url of the last live stream whose stats request failed with code -1 or -3. isNewTrackInfo
     * compares against it so that the same url opens the dialog with empty stats instead of
     * fetching again.
     */
    volatile String lastBadTrackInfoHtml;
    boolean showingTrackInfo;
    /**
     * Scroll offset of the details dialog; onSaveInstanceState saves it and onPrepareDialog
     * reapplies it after layout.
     */
    int trackInfoScrollY;


    /**
     * Chooses the title text for a NOW_PLAYING_TEXT_CHANGED broadcast. Null or empty text becomes
     * the no_track string. Non-empty text is blanked when the service is stopped and the current
     * title is not no_track. Example: the service stops with title "Song A" and then reports "Song
     * B"; the title becomes "" rather than "Song B".
     */
    private void handleNowPlayingTextChanged(String nowPlayingText) {
        if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
            nowPlayingText = getString(R.string.no_track);
        } else {
            if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                    nowPlayingText = "";
                }
            }
        }
        setTrackTitle(nowPlayingText);
    }

    /**
     * Resets the player area to its stopped look: seek bar at 0, "0:00", the play button shown,
     * and the time view made visible.
     */
    private void handleAudioStopped() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        // This also updates the time text when seekBar could not be found.
        setTimeText("0:00");

        updateControls(false);

        // The blinker may stop during its invisible phase, so the view is made visible again
        // explicitly.
        if (timeBlinker != null) {
            if (timeView != null) {
                timeBlinker.stop();
                timeView.setVisibility(View.VISIBLE);
            }
        }
        // The title is cleared unless it already shows no_track, so a stopped player never keeps a
        // stale track name.
        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
            setTrackTitle("");
        }
    }

    /**
     * Handles the Playing state: redraws position and title from the service, shows the pause
     * button, and ends any pause blinking with the time view left visible.
     */
    private void handleAudioPlaying() {
        refreshPlaybackState();
        updateControls(true);

        if (timeBlinker != null) {
            if (timeView != null) {
                timeBlinker.stop();
                timeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * First step of a ringtone request once system settings may be written. type is 1 (ringtone),
     * 2 (notification) or 3 (alarm), and position is the playlist index. The pair is stored first
     * because a permission request ends in onRequestPermissionsResult, which reads the position
     * back. type doubles as the request code, so the result switch cases 1 to 3 match.
     */
    private void setRingtoneWithStoragePermission(int type, int position) {
        permissionRequestCode = type;
        permissionRequestType = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Provide an additional rationale to the user. This would happen if the user denied the
                // request previously, but didn't check the "Don't ask again" checkbox.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK requests the permission with the stored code; the stored
                                // position stays set for onRequestPermissionsResult.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Radio180382.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    }
                                    // Declining clears the pending request, so a later
                                    // onActivityResult or permission result does not act on it.
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        permissionRequestCode = -1;
                                        permissionRequestType = -1;
                                        break;
                                    }
                                    default: {
                                        permissionRequestCode = -1;
                                        permissionRequestType = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionRequestType = -1;
                            }
                        });
            } else {
                // Storage permission has not been granted yet. Request it directly.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
            // While permission is missing the method returns here; the ringtone is set later, in
            // onRequestPermissionsResult.
            return;
        }

        // With the permission already granted, the type maps to the RingtoneManager constant. A
        // type outside 1 to 3 sets nothing, but the pending request is still cleared below.
        switch (type) {
            case 1:
                setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                break;
        }

        permissionRequestCode = -1;
        permissionRequestType = -1;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio180382_activity_title);
    }

    /**
     * Asks the playlist manager service to load "Radio180382_playlist.json", giving maxAge in
     * milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent playlistIntent = new Intent("com.mivorio.dev130378.app232694.Radio180382.PlaylistManager.action.LOAD", null,
                this, Radio180382_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.FILENAME", "Radio180382_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(playlistIntent);
    }

    /**
     * Receives AudioService broadcasts through the local broadcast manager between onStart and
     * onStop, and turns them into updates of the buttons, title, time text and seek bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about a playlist other than this activity's are ignored, so playback
            // started elsewhere does not take over these controls.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev130378.app232694.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev130378.app232694.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app232694.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws NullPointerException for a missing state extra and
                // IllegalArgumentException for an unknown name, so the broadcast must carry a
                // valid PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Playing:
                        handleAudioPlaying();
                        break;
                    // Paused shows the play button and starts the time view blinking. Playing,
                    // Preparing and Stopped stop it again.
                    case Paused:
                        updateControls(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;
                    // Preparing shows the service's now playing text and the pause button, and
                    // resets the position to 0 so the previous track's time does not linger.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        if (timeBlinker != null) {
                            if (timeView != null) {
                                timeBlinker.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                    }
                    break;
                    case Stopped: {
                        handleAudioStopped();
                    }
                    break;
                }

                // Rows are redrawn after every state change so per-row indicators follow the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev130378.app232694.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app232694.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app232694.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev130378.app232694.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev130378.app232694.extra.NOW_PLAYING_TEXT");
                handleNowPlayingTextChanged(nowPlayingText);
            } else if ("com.mivorio.dev130378.app232694.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev130378.app232694.broadcast.ERROR".equals(action)) {
                // A null error message leaves the title as it is.
                String error = intent.getStringExtra("com.mivorio.dev130378.app232694.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app232694.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev130378.app232694.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the playlist manager's results: a loaded or expanded list replaces the local one, a
     * failed load falls back to expansion, and an expansion error hides the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev130378.app232694.Radio180382.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // currentList is true when the service holds no list or a list isSameAs the old
                // local one. In that case the service is given the new list below. It stays false
                // without a bound service, which keeps the later audioService calls non-null.
                boolean currentList = false;
                if (audioService != null) {
                    Playlist current = audioService.getPlaylist();
                    if (current == null) {
                        currentList = true;
                    } else if (current.isSameAs(playlist)) {
                        currentList = true;
                    }
                }

                // A loaded list always gets repeat OFF and the saved play order, whatever was
                // stored with it.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayOrder playlistMode = getPlaylistMode();

                // The loaded list is handed over through a static getter on the manager, not
                // through the broadcast intent.
                Playlist loadedList = Radio180382_PlaylistManager.getLoadedPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playlistMode;
                    // syncServiceList runs before the view refresh so the new list carries the
                    // service's current index and state when its rows are drawn.
                    syncServiceList(playlist);

                    refreshPlaylistView();
                    // The loaded list is written back through the manager right away, which also
                    // republishes it with setLoadedPlaylist.
                    savePlaylist();

                    if (currentList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackState();
                    // blink the time view while paused
                    if ((audioService != null) && (isCurrentPlaylistPlaying())) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (timeBlinker != null) {
                                timeBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev130378.app232694.Radio180382.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Fall back to expanding from the built-in lists
                expandPlaylist();
            } else if ("com.mivorio.dev130378.app232694.Radio180382.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as for a loaded list, except that nothing is saved here; the
                // expand request already asks the manager to save after expanding.
                boolean currentList = false;
                if (audioService != null) {
                    Playlist current = audioService.getPlaylist();
                    if (current == null) {
                        currentList = true;
                    } else if (current.isSameAs(playlist)) {
                        currentList = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayOrder playlistMode = getPlaylistMode();

                Playlist expandedList = Radio180382_PlaylistManager.getLoadedPlaylist();
                if (expandedList != null) {
                    playlist = expandedList;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playlistMode;
                    syncServiceList(playlist);

                    refreshPlaylistView();

                    if (currentList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden even when no expanded list was published.
                hideRefreshAction();
            } else if ("com.mivorio.dev130378.app232694.Radio180382.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev130378.app232694.Radio180382.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Enum.valueOf throws for an unknown status name. ERROR_SAVING and
                    // ERROR_LOADING change nothing here, and only ERROR_EXPANDING hides the
                    // spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass that reconciles the cache service's record for each playlist item with the
     * files on disk and with the player. It returns Boolean true when any record changed, so
     * onPostExecute redraws the rows. All reads go through owner, so owner must be set before
     * execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio180382 owner;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean playlistChanged = false;

            if ((owner.playlist != null) && (owner.audioCacheService != null)) {
                // keepItem below requires autoDeleteEnabled, that is NetworkChecker.isWifi(), to
                // be true as well as the cached file to exist. When the flag is false, every
                // pinned item is unpinned and every downloaded item is reset to NONE.
                final boolean autoDeleteEnabled = NetworkChecker.isWifi();
                final boolean autoDownloadEnabled = NetworkChecker.isDownloadAllowed();

                if (owner.audioService != null) {
                    final boolean currentPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When the service plays another list, activeItem is AudioItem.empty(), so
                    // isSameTrack is tested against an empty item for every row.
                    final AudioItem activeItem = currentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    final int maxSize = owner.playlist.size();
                    for (int i = 0; i < maxSize; ++i) {
                        // The cancel check before each item lets onStop end the pass early. Items
                        // already processed keep their updates.
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            final String key = item.url;
                            final boolean isActiveItem = item.isSameTrack(activeItem);

                            if (owner.audioCacheService.isTracked(key)) {
                                final CacheItem cItem = owner.audioCacheService.getItem(key);
                                // A pinned item keeps its flag only when keepItem holds. Otherwise
                                // the flag is cleared and the pass reports a change.
                                if (cItem.cached) {
                                    // pinned item
                                    boolean keepItem = autoDeleteEnabled && owner.isCachedFileAvailable(cItem.fileName);
                                    if (!keepItem) {
                                        owner.audioCacheService.setItemFlag(key, false);
                                        playlistChanged = true;
                                    }
                                } else if (cItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // non-pinned item
                                    boolean keepItem = autoDeleteEnabled && owner.isCachedFileAvailable(cItem.fileName);
                                    if (keepItem) {
                                        owner.audioCacheService.setItemFlag(key, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    playlistChanged = true;
                                }
                                // status is read from the CacheItem fetched at the top of this
                                // item's handling.
                                final CacheItem.CacheState status = cItem.state;
                                // A queued item starts downloading only when
                                // NetworkChecker.isDownloadAllowed() is true and the item is
                                // downloadable and not a live stream.
                                if (autoDownloadEnabled && (status == CacheItem.CacheState.QUEUED)) {
                                    // Start downloading the file if possible
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.download(item.url);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) {
                                    if (!currentPlaylist || !isActiveItem) {
                                        owner.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                        playlistChanged = true;
                                    }
                                }
                            }
                            // The active track's record follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Any other player state leaves it
                            // unchanged. This runs whether or not the item was tracked before.
                            if (currentPlaylist && isActiveItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                                    }
                                    playlistChanged = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                    playlistChanged = true;
                                }

                            }
                        }
                    }
                } else {
                    // No audio service: only check the cached files
                    final int maxSize = owner.playlist.size();
                    // Without a bound audio service only the pin and file checks run; no playback
                    // status is touched.
                    for (int i = 0; i < maxSize; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            final String key = item.url;

                            if (owner.audioCacheService.isTracked(key)) {
                                final CacheItem cItem = owner.audioCacheService.getItem(key);
                                if (cItem.cached) {
                                    // pinned item
                                    boolean keepItem = autoDeleteEnabled && owner.isCachedFileAvailable(cItem.fileName);
                                    if (!keepItem) {
                                        owner.audioCacheService.setItemFlag(key, false);
                                        playlistChanged = true;
                                    }
                                } else if (cItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // non-pinned item
                                    boolean keepItem = autoDeleteEnabled && owner.isCachedFileAvailable(cItem.fileName);
                                    if (keepItem) {
                                        owner.audioCacheService.setItemFlag(key, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                }

            } else if (owner.playlist != null) {
                final AudioCacheService cs = owner.audioCacheService;
            }
            // The result is boxed because this raw AsyncTask returns Object.
            return new Boolean(playlistChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Rows are redrawn only for a pass that finished uncancelled and changed something.
            if (!isCancelled() && (changed.booleanValue() == true)) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the path that service
     * reports for it exists on disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for any non-null url other than the last one that failed. Example: after "u1" fails,
     * isNewTrackInfo("u1") is false and isNewTrackInfo("u2") is true. Null is always false.
     */
    private boolean isNewTrackInfo(String newTrackInfoHtml) {
        return ((newTrackInfoHtml != null) && (!newTrackInfoHtml.equals(lastBadTrackInfoHtml)));
    }

    /**
     * Shows the details for a live stream. It clears the pending fetch state and then posts to the
     * main-thread handler, which removes the progress dialog, builds the title and stats text,
     * stores them in the trackInfo fields and shows dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(3);
                    String trackTitle;
                    String time;

                    // The check against ListenerStats.empty() compares references with !=, so only
                    // that exact object counts as empty and selects the title-only branch.
                    if ((stats != null) && (stats != ListenerStats.empty())) {

                        final String newLine = System.getProperty("line.separator");

                        // Example: title "Station" with song "Song" gives "Station", two line
                        // separators, then "Song". With an empty song title only "Station" is
                        // used.
                        if (stats.getSongTitle().length() > 0) {
                            trackTitle = item.title + newLine + newLine + stats.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }
                        // Any non-zero online value counts as online.
                        String alive = getString((stats.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);

                        // The status, current and unique listeners, peak, maximum and bitrate are
                        // each placed on their own line of the text stored in trackInfoShoutcast.
                        time = alive + newLine + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) +
                                newLine + getString(R.string.metadata_peak_listeners, stats.peakListeners) +
                                newLine + getString(R.string.metadata_max_listeners, stats.maxListeners) +
                                newLine + getString(R.string.metadata_bitrate, stats.bitrate);
                    } else {
                        trackTitle = item.title;
                        time = "";
                    }

                    trackInfoTitle = trackTitle;
                    trackInfoShoutcast = time;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    // The logged label says whether the item's url differs from the last failed
                    // one.
                    Analytics.logAction("Radio", "Show Track Info", (isNewTrackInfo(item.url)) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Builds a two-button confirm dialog. The same click listener serves OK and Cancel and tells
     * them apart by the which argument. Dismissing by back or outside touch goes to the cancel
     * listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Starts the refresh spinner by expanding the action view. If the menu item does not exist
     * yet, progressWhenReady asks onCreateOptionsMenu to do it later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the spinner when the item exists and always drops any deferred start.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays. An empty placeholder list
     * with this activity's name, source, order and id is published on the manager first, and the
     * intent carries the ids of the four arrays and the JSON file name. The manager saves after
     * expanding and answers with PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent playlistIntent = new Intent("com.mivorio.dev130378.app232694.Radio180382.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio180382_PlaylistManager.class);

        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.name = "Radio180382/radio_playlist_232694_130378_180382";
        pe.source = Playlist.PlaylistSource.AUTOMATIC;
        pe.playOrder = getPlaylistMode();
        pe.repeatMode = Playlist.RepeatMode.OFF;
        // The class name serves as the playlist id, the same value onCreate uses for a directly
        // built list.
        pe.id = getClass().getName();
        Radio180382_PlaylistManager.setLoadedPlaylist(pe.build());

        playlistIntent.putExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio180382_track_files);
        playlistIntent.putExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio180382_track_titles);
        playlistIntent.putExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio180382_track_descriptions);
        playlistIntent.putExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio180382_track_types);
        playlistIntent.putExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.FILENAME", "Radio180382_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(playlistIntent);
        showRefreshAction();
    }

    /**
     * Binds the current playlist to the list view, restores the saved scroll position and runs any
     * pending auto-play. The adapter is created on first use; later calls only swap its playlist.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio180382));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // "listIndex" is the first fully visible row stored by savePlaylistPosition; 0 when
            // nothing is stored.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int position = prefs.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(position);
                }
            }

            // Auto-play starts only when the service is stopped, or paused on a different list, so
            // ongoing playback is not replaced. Example: autoPlayTrack 2 while the service plays
            // this list leaves playback alone but still resets autoPlayTrack to -1.
            if ((playlist != null) && (audioService != null)) {
                if (autoPlayTrack >= 0) {
                    boolean currentList = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !currentList)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (pendingAutoPlay) {
                    boolean currentList = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !currentList)) {
                        playTrack(0);
                    }
                }
                // The auto-play request is dropped even if the service state blocked it, so it
                // fires at most once.
                pendingAutoPlay = false;
            }
        }
    }


    /**
     * A named preferences file holds the shuffle and repeat settings. The list position lives in
     * getPreferences, which belongs to this activity class.
     */
    private SharedPreferences getPlaylistPreferences() {
        return getSharedPreferences("com.mivorio.dev130378.app232694.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns the order saved in the shared preferences. Without a saved order it falls back to
     * the local playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.PlayOrder getPlaylistMode() {
        Playlist.PlayOrder order = null;
        SharedPreferences prefs = getPlaylistPreferences();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", null);
            if (name != null) {
                // Enum.valueOf throws if the stored name is not a PlayOrder constant.
                order = Playlist.PlayOrder.valueOf(name);
            }
        }
        if (order == null) {
            if (playlist != null) {
                order = playlist.playOrder;
            } else if (audioService != null) {
                order = audioService.getPlayOrder();
            } else {
                order = Playlist.PlayOrder.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * Applies the play order to the local list and to the service's list, which may be the same
     * object, then saves it under "PLAYLIST_MODE" and shows the message if non-empty.
     */
    private void setPlaylistMode(Playlist.PlayOrder playlistMode, String message) {
        if (playlist != null) {
            playlist.playOrder = playlistMode;
        }
        Playlist current = null;
        if (audioService != null) {
            current = audioService.getPlaylist();
        }
        if (current != null) {
            current.playOrder = playlistMode;
        }

        SharedPreferences prefs = getPlaylistPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Save the selected value
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                // Commit the edits
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Sets the repeat mode through the service and on the local list, saves it under "REPEAT_MODE"
     * and shows the message if non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPlaylistPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Save the selected value
                editor.putString("REPEAT_MODE", repeatMode.name());
                // Commit the edits
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Swaps the play and pause buttons. Pause is shown only when the argument is true and the
     * service plays this playlist. Example: updateControls(true) while the service plays another
     * list still shows play. The buttons are looked up lazily because the control views are
     * inflated from a stub.
     */
    private void updateControls(boolean isDownloaded) {
        final boolean enable = isDownloaded && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility((enable) ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility((enable) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * A single Toast is reused, so a quick second message replaces the text of the first instead
     * of queueing behind it.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Recolours the player controls. -1 means the toolbar theme's highlight colour is taken when
     * the theme resolves; otherwise the given colour is used. tintColor starts as the text colour
     * and is replaced by a derived colour when the theme resolves.
     */
    private void applyToolbarColors(int newTextColor) {
        if (newTextColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getColorFromTheme(ThemeUtils.getHighlightColor(this, toolbarTheme));
            }
        } else {
            textColor = newTextColor;
        }

        tintColor = textColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int highlightColor = ThemeUtils.getHighlightColor(this, toolbarTheme);
            tintColor = ThemeUtils.getTintColor(highlightColor, textColor);
        }

        // Play, pause and stop icons are tinted with SRC_IN so only their shapes take the colour.
        // The title and time text get the same colour.
        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(textColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(textColor);
        }
        v = (ImageView) findViewById(R.id.stop);
        if (v != null) {
            v.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Redraws title, time and buttons from the service, but only while it plays this playlist. The
     * title is set only while trackTitleView is null; playTrack clears it to force that. A
     * position of -1 shows "0:00". While playing, progressUpdater is queued to run in one second.
     */
    private void refreshPlaybackState() {
        if ((audioService != null) && isCurrentPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    String trackTitle = audioService.getNowPlayingText();
                    setTrackTitle(trackTitle);
                }
                int time = audioService.getPosition();
                String timeFormatted;
                if (time != -1) {
                    timeFormatted = TimeFormatter.format(time);
                } else {
                    timeFormatted = "0:00";
                }
                setTimeText(timeFormatted);
                if (audioService.isPlaying()) {
                    if (timeView != null) {
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                String timeFormatted = "0:00";
                setTimeText(timeFormatted);
            }

            updateControls(audioService.isPlaying());
        }
    }

    /**
     * Looks the time view up lazily because the controls come from a stub and onStop does not
     * clear this reference.
     */
    private void setTimeText(String text) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }

    /**
     * Starts playback of the given index. The item is looked up through the adapter, so nothing
     * plays before refreshPlaylistView has set one, or without a bound service. The service gets
     * this list and a play intent carrying TRACK_INDEX.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoResume(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev130378.app232694.extra.TRACK_INDEX", index);
            startService(serviceIntent);

            // Clearing the cached title view makes the next refreshPlaybackState write the new
            // track's title.
            trackTitleView = null;
            // Binding here covers a click that comes before the service is bound; the connection
            // callback then redraws the state.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(serviceIntent,
                        playerConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackState();
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so the title can be restored after
     * rotation.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
     * other value.
     */
    private String getRingtoneTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Despite its name it does not check whether audio is playing. It is true when the service's
     * playlist isSameAs this one, whatever the player state.
     */
    private boolean isCurrentPlaylistPlaying() {
        return ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())));
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Below API 23 writing system settings needs no runtime grant, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Asks the user to allow writing system settings. OK opens the system screen for this package
     * with request code 50; onActivityResult then continues with the stored type and position.
     * Cancel or dismissal clears them.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        permissionRequestCode = type;
        permissionRequestType = position;

        // Ask the user to allow this app to modify system settings
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev130378.app232694"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                permissionRequestCode = -1;
                                permissionRequestType = -1;
                                break;
                            }
                            default: {
                                permissionRequestCode = -1;
                                permissionRequestType = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestType = -1;
                    }
                });
    }

    /**
     * False only when a TelephonyManager exists and reports PHONE_TYPE_NONE. A missing manager
     * counts as having phone service.
     */
    private boolean hasPhoneService() {
        boolean hasService = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if ((tm != null) && (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
            hasService = false;
        }
        return hasService;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and a ringtone is not requested on a device without phone
     * service. Each failure shows a toast and returns. Otherwise SetRingtoneService gets the item,
     * the playlist folder and the type.
     */
    private void setRingtoneFromItem(int position, int type) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist == null) {
                Toast unableToast = Toast.makeText(this, getResources().getString(R.string.error_no_playlist), Toast.LENGTH_LONG);
                unableToast.show();
                return;
            }

            AudioItem selectedItem = null;
            if (playlist.isValidIndex(position)) {
                selectedItem = playlist.getItem(position);
            }
            if (selectedItem != null) {
                if (selectedItem.type.isLiveStream()) {
                    Toast unableToast = Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG);
                    unableToast.show();
                    return;
                }

                if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE)) {
                    Toast unableToast = Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG);
                    unableToast.show();
                    return;
                }

                Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                setRingtoneIntent.putExtra("com.mivorio.dev130378.app232694.SetRingtoneService.AUDIO_ITEM", selectedItem);
                setRingtoneIntent.putExtra("com.mivorio.dev130378.app232694.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                setRingtoneIntent.putExtra("com.mivorio.dev130378.app232694.SetRingtoneService.RINGTONE_TYPE", type);
                startService(setRingtoneIntent);
            } else {
                Toast unableToast = Toast.makeText(this,
                        getResources().getString(R.string.error_could_not_get_selected_item),
                        Toast.LENGTH_LONG);
                unableToast.show();
            }
        } else {
            Toast unableToast = Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG);
            unableToast.show();
        }
    }

    /**
     * Hands newList to the service while keeping the service's current track and player state. In
     * the shown callers newList is the playlist field itself. If the service's list neither
     * matches that field nor isSameAs newList, the method returns and the service keeps its own
     * list.
     */
    private void syncServiceList(Playlist newList) {
        if ((audioService != null) && (newList != null)) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                // Sync up current track and player state
                Playlist.ensureLoadedStatic();
                if (!current.matches((Object) playlist)) {
                    if (!current.isSameAs(newList)) {
                        return;
                    }
                    // The service's index is trusted only if the item at that index is the
                    // service's current item. Example: index 4 whose item differs from the playing
                    // item fails, and the playing item is then searched in newList by object and
                    // then by url.
                    int currentTrackIndex = current.getCurrentIndex();
                    boolean indexValid = (currentTrackIndex != -1);
                    if (indexValid) {
                        AudioItem item1 = current.getItem(currentTrackIndex);
                        AudioItem item2 = audioService.getCurrentItem();
                        indexValid = (AudioItem.areSame(item1, item2));
                    }
                    if (!indexValid) {
                        // Current track may have changed while we were expanding,
                        // try to find it in the new one
                        currentTrackIndex = -1;
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentTrackIndex = newList.indexOf(item);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = newList.indexOf(item.url);
                            }
                        }
                    }
                    // An index not found, -1, is not applied, so newList keeps its own current
                    // index.
                    if (newList.isValidIndex(currentTrackIndex)) {
                        newList.setCurrentIndex(currentTrackIndex);
                    }
                }

                newList.playerState = audioService.getPlaybackState();
            }
            // When the service holds no list, newList is given to it without any index or state
            // sync.
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    /**
     * Publishes the current playlist on the manager through the static setter and then asks the
     * manager to save it as "Radio180382_playlist.json".
     */
    private void savePlaylist() {
        Intent playlistIntent = new Intent("com.mivorio.dev130378.app232694.Radio180382.PlaylistManager.action.SAVE", null,
                this, Radio180382_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.FILENAME", "Radio180382_playlist.json");

        Radio180382_PlaylistManager.setLoadedPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * Negative positions, such as a row already removed, are ignored; any other position starts
     * that track.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio180382");
    }

    /**
     * Builds the row menu. Each entry's group id is the action code that onContextItemSelected
     * switches on, and its item id carries the row position: 6 details, 1 ringtone, 2
     * notification, 3 alarm, 4 share. Details is offered only when the row has an item, and
     * ringtone also needs phone service.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Handles the player bar and the shuffle and repeat indicators.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            switch (id) {
                case R.id.play: {
                    if (audioService != null) {
                        // Play hands this list to the service and resumes at the list's current
                        // index, or 0 without a list.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent serviceIntent = new Intent(
                                audioService.getPlayAction(),
                                null,
                                this,
                                audioService.getClass());
                        int track = (playlist != null) ? playlist.getCurrentIndex() : 0;
                        serviceIntent.putExtra("com.mivorio.dev130378.app232694.extra.TRACK_INDEX", track);
                        serviceIntent.putExtra("com.mivorio.dev130378.app232694.extra.PLAYER_TYPE", 3);
                        startService(serviceIntent);

                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio180382");
                    }
                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        Intent serviceIntent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        Intent serviceIntent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                }
                // When the service plays this list it moves to the previous track itself.
                // Otherwise only the local current index moves and the rows are redrawn; nothing
                // starts playing.
                case R.id.prev: {
                    if (isCurrentPlaylistPlaying()) {
                        Intent serviceIntent = new Intent(
                                audioService.getPreviousAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(serviceIntent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast unableToast = Toast.makeText(this, getResources().getString(R.string.error_no_playlist), Toast.LENGTH_LONG);
                        unableToast.show();
                    }
                    break;
                }
                // Mirrors prev: the service advances when it plays this list, otherwise the local
                // index moves with Advance.MANUAL.
                case R.id.next: {
                    if (isCurrentPlaylistPlaying()) {
                        Intent serviceIntent = new Intent(
                                audioService.getNextAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(serviceIntent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.Advance.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast unableToast = Toast.makeText(this, getResources().getString(R.string.error_no_playlist), Toast.LENGTH_LONG);
                        unableToast.show();
                    }
                    break;
                }
                // Shuffle toggles between SEQUENTIAL and SHUFFLE. Any order other than SEQUENTIAL
                // is treated as on and switches to SEQUENTIAL.
                case R.id.indicator_shuffle: {
                    if (getPlaylistMode() == Playlist.PlayOrder.SEQUENTIAL) {
                        setPlaylistMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                case R.id.indicator_repeat: {
                    // Each press moves from the current mode to the next one.
                    Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    // The cycle is OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. Without
                    // a playlist the cycle starts from OFF.
                    switch (repeatMode) {
                        case OFF: {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK: {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        }
                        case ALL_TRACKS: {
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, under "listIndex",
     * along with the player state and current track. refreshPlaylistView scrolls back to the
     * stored row.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Dispatches the context menu actions. The group id selects the action and the item id is the
     * row position; an item id of -1 goes to the superclass. Handled groups return true, and
     * unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int track = item.getItemId();
        if (track == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Groups 14 and 15 both start the row's track and record a play event.
            case 14:
            case 15:
                playTrack(track);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio180382");
                break;
            // Pause and stop act only when the row is the current track of the list the service is
            // playing. A selection on any other row does nothing.
            case 16: {
                if ((audioService != null) && (playlist != null)) {
                    boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    final boolean isCurrentTrack = currentPlaylist && playlist.isCurrentIndex(track);
                    if (currentPlaylist && isCurrentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        Intent serviceIntent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            }
            case 17: {
                if ((audioService != null) && (playlist != null)) {
                    boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    final boolean isCurrentTrack = currentPlaylist && playlist.isCurrentIndex(track);
                    if (currentPlaylist && isCurrentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        Intent serviceIntent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            }
            // Resets the row's saved position to 0. The active track is also sought to 0 in the
            // player. Any other row only has its cached position reset, which needs the cache
            // service to be bound. Rows are redrawn only when something was reset.
            case 18: {
                if ((audioService != null) && (playlist != null)) {
                    boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    final boolean isCurrentTrack = currentPlaylist && playlist.isCurrentIndex(track);
                    boolean reset = false;
                    if (currentPlaylist && isCurrentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        reset = true;
                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getItemUri(track), 0);
                        }
                    } else if (audioCacheService != null) {
                        audioCacheService.setPlaybackPosition(playlist.getItemUri(track), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached copy, directly through the bound cache service or otherwise
            // through a DELETE intent to AudioCacheService.
            case 19: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(track);
                    if (item2 != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(item2.url);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev130378.app232694.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev130378.app232694.extra.FROM_URI", item2.url);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            // Download then play: for a downloadable, non-live item a PendingIntent is built that
            // starts AudioService on this track with the playlist id, the manager prefix and, when
            // present, the title. A second PendingIntent that reloads the saved playlist is
            // attached to it. The pair is then handed to the cache service with the download
            // request.
            case 11: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(track);
                    if ((item2 != null) && (item2.isDownloadable())) {
                        if (!item2.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from IdGenerator.
                            // PendingIntent.getService treats intents that differ only in extras
                            // as the same unless the request code differs.
                            final int requestCode = IdGenerator.next();
                            Playlist tlist = playlist;
                            String title = item2.title;

                            Intent serviceIntent = new Intent("com.mivorio.dev130378.app232694.audio.action.PLAY", null,
                                    this, AudioService.class);
                            serviceIntent.putExtra("com.mivorio.dev130378.app232694.extra.TRACK_INDEX", track);
                            serviceIntent.putExtra("com.mivorio.dev130378.app232694.extra.PLAYER_TYPE", 3);
                            if (tlist != null) {
                                serviceIntent.putExtra("com.mivorio.dev130378.app232694.extra.PLAYLIST_ID", tlist.id);
                            }
                            serviceIntent.putExtra("com.mivorio.dev130378.app232694.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio180382_PlaylistManager.getActionNamePrefix());
                            if ((title != null) && (!title.isEmpty())) {
                                serviceIntent.putExtra("com.mivorio.dev130378.app232694.extra.TITLE", title);
                            }
                            Intent playlistIntent = Radio180382_PlaylistManager.createLoadIntent(this, "Radio180382_playlist.json");
                            PendingIntent pendingPlaylist = PendingIntent.getService(this, IdGenerator.next(),
                                    playlistIntent, 0);
                            serviceIntent.putExtra("com.mivorio.dev130378.app232694.extra.PLAYLIST_LOAD_INTENT", pendingPlaylist);
                            final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                                    serviceIntent, 0);
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.queueDownload(item2.url, false, true, pendingIntent);
                                } else {
                                    Intent cacheServiceIntent = new Intent("com.mivorio.dev130378.app232694.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheServiceIntent.putExtra("com.mivorio.dev130378.app232694.extra.FROM_URI", item2.url);
                                    cacheServiceIntent.putExtra("com.mivorio.dev130378.app232694.extra.AUTOPLAY", true);
                                    cacheServiceIntent.putExtra("com.mivorio.dev130378.app232694.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(cacheServiceIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Radio", "Play", "Radio180382");
                            } else {
                                Toast unableToast = Toast.makeText(this, getResources().getString(R.string.error_unable_to_start_audio_service),
                                        Toast.LENGTH_LONG);
                                unableToast.show();
                            }
                        }
                    }
                }
                break;
            }
            // Plain download without auto-play, for downloadable, non-live items only.
            case 12: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(track);
                    if ((item2 != null) && (item2.isDownloadable())) {
                        if (!item2.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item2.url);
                            } else {
                                Intent cacheServiceIntent = new Intent("com.mivorio.dev130378.app232694.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheServiceIntent.putExtra("com.mivorio.dev130378.app232694.extra.FROM_URI", item2.url);
                                cacheServiceIntent.putExtra("com.mivorio.dev130378.app232694.extra.AUTOPLAY", false);
                                startService(cacheServiceIntent);
                            }
                        }
                    }
                }
                break;
            }
            // Cancel works only through a bound cache service; without one the selection does
            // nothing.
            case 13: {
                if (playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem item2 = playlist.getItem(track);
                        if (item2 != null) {
                            audioCacheService.cancelDownload(item2.url);
                        }
                    }
                }
                break;
            }
            // Records the item and opens the progress dialog. onPrepareDialog for id 3 then starts
            // the matching metadata fetch.
            case 6: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(track);
                    if (item2 != null) {
                        if (!item2.type.isLiveStream()) {
                            pendingItem = item2;
                            showDialog(3);
                        } else {
                            pendingItem = item2;
                            showDialog(3);
                        }
                    }
                }
                break;
            }
            // The ringtone, notification and alarm actions first make sure system settings may be
            // written, then go on to the storage permission. The numbers 1, 2 and 3 pass through
            // both steps unchanged.
            case 1: {
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithStoragePermission(1, track);
                    } else {
                        requestWriteSettingsPermission(1, track);
                    }
                }
                break;
            }
            case 2: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithStoragePermission(2, track);
                    } else {
                        requestWriteSettingsPermission(2, track);
                    }
                }
                break;
            }
            case 3: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithStoragePermission(3, track);
                    } else {
                        requestWriteSettingsPermission(3, track);
                    }
                }
                break;
            }
            // Shares the row's description text, built by buildNowPlayingText, with a plain text
            // ACTION_SEND; an empty text falls back to the app name.
            case 4: {
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist == null) {
                        Toast unableToast = Toast.makeText(this, getResources().getString(R.string.error_no_playlist), Toast.LENGTH_LONG);
                        unableToast.show();
                    } else {
                        AudioItem selectedItem = playlist.getItem(track);
                        if (selectedItem != null) {
                            String msg = buildNowPlayingText(selectedItem);
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to, AppUtils.getAppName(this, defaultArtRes));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                        } else {
                            Toast unableToast = Toast.makeText(this, getResources().getString(R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG);
                            unableToast.show();
                        }
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the views, restores the dialog and refresh state from a saved bundle, reads the
     * auto-play extra only on a fresh start, and then picks the playlist source. An expandable
     * list goes through the manager service; any other list is built directly from the resource
     * arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio180382_activity_title);

        // The player controls are inflated from a stub. With NO_ID the inflated layout keeps the
        // id from its own layout file.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);

            View musicsControls = stub.inflate();
            if (musicsControls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only after the stub has been inflated, since they live in the
        // inflated layout.
        playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultArtRes == -1) {
            defaultArtRes = AppUtils.getAccentColor(this);
        }

        // True when a details dialog was open or a fetch was pending before the restart; it
        // relaxes the saved playlist age limit below.
        boolean retainedTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            retainedTrackInfo = showingTrackInfo;
            lastBadTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                retainedTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is put back into the view straight away instead of waiting for a
            // service broadcast.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so a rotation does not replay the
        // track.
        if ((intent != null) && (savedInstanceState == null)) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // When the manager is not already loading, the list is requested or built now. While a
        // load is running, as after a rotation, only the refresh spinner is restored and the
        // running request's broadcast delivers the list.
        if (!Radio180382_PlaylistManager.isLoading(this)) {
            playlistExpandable = (Playlist.isExpandable(this, R.array.Radio180382_track_types, R.array.Radio180382_track_files));
            if (playlistExpandable) {
                needRefreshAction = true;
                // First look for locally saved lists
                long maxAge = 86400000;    // last saved playlist must be less than a day old
                if (showingTrackInfo || retainedTrackInfo) {
                    // If we're showing track info, any playlist that was previously saved is used
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // A list that is not expandable is built at once from the four resource arrays and
                // shown without the manager service.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.name = "Radio180382/radio_playlist_232694_130378_180382";
                Playlist.PlaylistExpander loaded = pe.loadTracks(this, R.array.Radio180382_track_files,
                        R.array.Radio180382_track_titles, R.array.Radio180382_track_descriptions,
                        R.array.Radio180382_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.playOrder = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.id = this.getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start while a load is running, expandability is computed here; after
                // rotation the saved values are kept.
                playlistExpandable = (Playlist.isExpandable(this, R.array.Radio180382_track_types, R.array.Radio180382_track_files));
                needRefreshAction = playlistExpandable;
            }
            boolean expanding = Radio180382_PlaylistManager.isExpanding(this);
            if (expanding) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        int elementID = R.id.contentAdLayout;
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(elementID));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes the text colour from the toolbar theme until a swatch colour arrives.
        applyToolbarColors(-1);
    }

    /**
     * Builds a "listening to" line from the item. Album, artist and year that are present go in
     * parentheses after the title, and a web url is appended. Example: title "Song", album "A", no
     * artist, year "1999" gives "Song (A, 1999)". A blank title falls back to the url. A null item
     * gives the format with an empty title.
     */
    private String buildNowPlayingText(AudioItem item) {
        String title = "";
        String album = "";
        String artist = "";
        String year = "";

        boolean hasAlbum = false;
        boolean hasArtist = false;
        boolean hasYear = false;

        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                title = item.title;
                album = item.album;
                artist = item.artist;
                year = item.year;
                hasAlbum = (album != null && album.length() > 0);
                hasArtist = (artist != null && artist.length() > 0);
                hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isWebUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }
            } else if ((item.url != null) && (item.url.length() > 0)) {
                title = item.url;
            }
        }
        return getString(R.string.listening_to, title);
    }


    /**
     * Refreshes the seek bar and time text from the service position and reposts itself every 1000
     * ms while the service is playing. Once playback stops, the next run does not repost, which
     * ends the loop. It posts through whichever of seekBar or timeView it has.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int time = audioService.getPosition();
                    if (time != -1) {
                        seekBar.setProgress(time);
                        setTimeText(TimeFormatter.format(time));
                    } else {
                        seekBar.setProgress(time);
                        setTimeText("0:00");
                    }
                    // Update again in one second while playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int time = audioService.getPosition();
                    if (time != -1) {
                        setTimeText(TimeFormatter.format(time));
                    } else {
                        setTimeText("0:00");
                    }
                    // Update again in one second while playing
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Each tick shows or hides the time view by the current phase and then flips the phase, making
     * the pause blink. Callers that stop it set the view visible again, since it may stop while
     * the view is hidden.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeView != null) {
                timeView.setVisibility((timeBlinkVisible) ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * color -1 means no swatch, and the control bar keeps its background. color2 is passed to
     * applyToolbarColors as the text colour, where -1 again means the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int color2) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(color2);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Creates the managed dialogs. Id 2 is the details dialog built around trackInfoView, which
     * onPrepareDialog fills. Id 3 is an indeterminate progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int i) {
        LayoutInflater inflater;

        Dialog dialog = null;
        switch (i) {
            case 2: {
                inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so the dialog is not
                                // reported as open to onCreate or onSaveInstanceState.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();
                break;
            }
            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running fetch and removes the
                        // dialog. With no task the cancel listener does nothing.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = progress;
                break;
            }
            default: {
                dialog = super.onCreateDialog(i);
                break;
            }
        }
        return dialog;
    }

    /**
     * Inflates the list menu. The share item is forced into the toolbar or removed according to
     * shareMenuShown. The refresh item is kept only when the list can be refreshed, and a deferred
     * spinner start is applied now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuShown) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    /**
     * Request code 50 is the return from the write-settings screen. If writing is now allowed and
     * a request is still pending, it continues with the storage permission step. Otherwise the
     * pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((permissionRequestCode != -1) && (permissionRequestType != -1)) {
                    setRingtoneWithStoragePermission(permissionRequestCode, permissionRequestType);
                }
            } else {
                permissionRequestCode = -1;
                permissionRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Cancels the pending fetch and drops the service reference so late callbacks find nothing to
     * act on.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the toolbar menu. Items left with wasHandled false are also offered to the
     * superclass, which decides the return value.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean wasHandled = true;
        Playlist.PlayOrder playlistMode = null;
        Playlist.RepeatMode repeatMode = null;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // Go to current track always answers with a toast saying there is none.
                Toast unableToast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                unableToast.show();
                break;
            }
            // Refresh saves the scroll position, then re-expands the playlist from the resource
            // arrays.
            case R.id.refresh: {
                savePlaylistPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio180382");
                Analytics.logAction("Radio", "Refresh", null);
                break;
            }
            // Shuffle on falls through into shuffle off, whose block keeps the non-null mode. Both
            // items set wasHandled false, so the superclass also sees them after the mode is
            // saved.
            case R.id.shuffle_mode_on: {
                playlistMode = Playlist.PlayOrder.SHUFFLE;
            }
            case R.id.shuffle_mode_off: {
                if (playlistMode == null) {
                    playlistMode = Playlist.PlayOrder.SEQUENTIAL;
                }
                setPlaylistMode(playlistMode, null);
                wasHandled = false;
                break;
            }
            // Repeat single falls through into repeat off the same way. Both are applied only when
            // a playlist exists; otherwise the superclass gets the item.
            case R.id.repeat_mode_single: {
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
            }
            case R.id.repeat_mode_off: {
                if (repeatMode == null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
                if (playlist != null) {
                    setRepeatMode(repeatMode, null);
                } else {
                    wasHandled = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    wasHandled = false;
                }
                break;
            }
            // Shares what the service reports as playing, with the no_track text counting as
            // nothing, plus the url of a web item. Without a service track the playlist's current
            // item is described instead. An empty result falls back to the app name.
            case R.id.share: {
                String title = "";

                if ((audioService != null) && (audioService.hasTrack())) {
                    title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && (!title.equals(this.getString(R.string.no_track)))) {
                        title = getString(R.string.listening_to, title);
                    } else {
                        title = "";
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if ((item2 != null) && (item2.isWebUrl())) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += item2.url;
                    }
                } else {
                    int index = -1;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    if (index != -1) {
                        if (playlist != null) {
                            AudioItem item2 = playlist.getCurrentItem();
                            title = buildNowPlayingText(item2);
                        }
                    } else {
                        title = "";
                    }
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppUtils.getAppName(this, defaultArtRes));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(shareIntent);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            }
            default: {
                wasHandled = false;
                break;
            }
        }

        if (!wasHandled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * The scroll position is saved on every pause so refreshPlaylistView can restore it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistPosition();
        retainingInstance = false;
    }

    /**
     * Fills the dialogs before they are shown. For id 2, each section's heading, divider line and
     * text are shown only when the matching field is non-empty. For id 3, it starts the fetch that
     * later opens dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 1: {
                break;
            }
            case 2: {
                String text;

                // Nothing is filled when no details are being shown or the view does not exist
                // yet.
                if (!showingTrackInfo || (trackInfoView == null)) {
                    return;
                }

                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        text = trackInfoTitle;
                    } else {
                        text = getString(R.string.track_has_no_title);
                    }
                    tv.setText(text);
                }
                View v = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        text = trackInfoArtist;
                        tv.setText(text);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                v = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        text = trackInfoAlbum;
                        tv.setText(text);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                v = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        text = trackInfoYear;
                        tv.setText(text);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                v = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        text = trackInfoShoutcast;
                        tv.setText(text);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                v = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        text = trackInfoDescription;
                        tv.setText(text);
                        tv.setVisibility(View.VISIBLE);
                        // The scroll is posted so that it runs after the text has been laid out;
                        // done at once, the scroll range would not yet cover the text.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                break;
            }
            // Picks the fetch for pendingItem. A live stream fetches listener stats with
            // MetadataFetchTask, unless its url failed last time, in which case empty stats are
            // shown at once. Other items read tags with AssetInfoTask for assets or FileInfoTask
            // for files.
            case 3: {
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    if (item.type.isLiveStream()) {
                        if (isNewTrackInfo(item.url)) {
                            pendingItem = item;
                            MetadataCallback callbacks = new MetadataCallback() {
                                @Override
                                public void onStatsDownloaded(ListenerStats stats) {
                                    showTrackInfo(item, stats);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Only errors known to mean a bad 7.html are remembered.
                                    if (code == -1 || code == -3) {
                                        // Only codes -1 and -3 mark the url as failed; any other
                                        // error code lets a later attempt fetch it again.
                                        lastBadTrackInfoHtml = url;
                                    }
                                }

                                @Override
                                public void onMetadataLoaded(TrackMetadata metadata) {
                                }
                            };
                            MetadataFetchTask task = new MetadataFetchTask(callbacks);
                            pendingTask = task;
                            task.execute(new String[]{item.url});
                        } else {
                            showTrackInfo(item, ListenerStats.empty());
                        }
                    } else {
                        pendingItem = item;
                        MetadataCallback callbacks = new MetadataCallback() {
                            @Override
                            public void onStatsDownloaded(ListenerStats stats) {
                            }

                            @Override
                            public void onError(String url, int code) {
                            }

                            @Override
                            public void onMetadataLoaded(TrackMetadata metadata) {
                                // Opens the details dialog from the tags, with the progress dialog
                                // removed first. A null metadata yields blank artist, album and
                                // year.
                                removeDialog(3);
                                trackInfoTitle = item.title;
                                // Tags from the file or asset, blank when it has none.
                                trackInfoArtist = metadata != null ? metadata.artist : "";
                                trackInfoAlbum = metadata != null ? metadata.album : "";
                                trackInfoYear = metadata != null ? metadata.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                showingTrackInfo = true;
                                showDialog(2);
                                Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callbacks);
                            pendingTask = task;
                            AssetFileDescriptor afd;
                            try {
                                String path = item.url;
                                // A non-empty playlist folder is prefixed to the asset path.
                                // Example: folder "radio" and url "a.mp3" open "radio/a.mp3".
                                String folder = (playlist != null) ? playlist.folder : null;
                                if ((folder != null) && ! "".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                AssetManager assets = getAssets();
                                afd = assets.openFd(path);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            showTrackInfo(item, ListenerStats.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            FileInfoTask task = new FileInfoTask(callbacks);
                            pendingTask = task;
                            task.execute(new String[]{item.url});
                        }
                    }
                } else {
                    // No pending item, as after a process restart without the parcel, hands the
                    // failure to ShowTrackInfoFailedRunnable and logs an error action.
                    if (handler != null) {
                        handler.post(new ShowTrackInfoFailedRunnable(this));
                    }

                    Analytics.logAction("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the ringtone types stored by setRingtoneWithStoragePermission, and
     * the playlist position comes back from permissionRequestType. A denial does nothing. The
     * pending request is cleared for every code, including ones handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(permissionRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(permissionRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(permissionRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        permissionRequestCode = -1;
        permissionRequestType = -1;
    }

    /**
     * After the app has been in the background, an expandable list is refreshed from the manager's
     * last status: expanded again if it was EXPANDED, reloaded within one day's age if it was
     * SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Radio180382_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000;
                loadPlaylist(maxAge);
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

    /**
     * Records that the instance is being retained for a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog state, status text and refresh flags for onCreate. The details scroll
     * offset is read from the live view first, so the value saved is current.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadTrackInfoHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                final View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with a START intent unless a bind is already done or pending. It
     * then registers the three receivers once each and redraws the controls from any state already
     * known.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamMode = PodcastPreferences.getPlayerPreference(this);

        if (!serviceBound && !serviceBindRequested) {
            // Bind to the audio service
            serviceBindRequested = true;
            Intent serviceIntent = new Intent(
                    "com.mivorio.dev130378.app232694.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev130378.app232694.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent,
                    playerConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, so repeated onStart calls do
        // not register it twice. onStop sets the fields back to null after unregistering.
        if (audioServiceReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev130378.app232694.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev130378.app232694.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev130378.app232694.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev130378.app232694.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev130378.app232694.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev130378.app232694.SetRingtoneService.RINGTONE_SET");
            broadcastFilter.addAction("com.mivorio.dev130378.app232694.SetRingtoneService.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, broadcastFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev130378.app232694.Radio180382.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastFilter.addAction("com.mivorio.dev130378.app232694.Radio180382.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter.addAction("com.mivorio.dev130378.app232694.Radio180382.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastFilter.addAction("com.mivorio.dev130378.app232694.Radio180382.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastFilter.addAction("com.mivorio.dev130378.app232694.Radio180382.PlaylistManager.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, broadcastFilter);
            }
        }

        refreshPlaybackState();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache pass,
     * unbinds the service and unregisters the receivers. It also drops the cached title and seek
     * bar views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Radio180382_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            // Both bind flags are cleared so the next onStart binds again.
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // With these cleared, the next refreshPlaybackState rewrites the title and the seek bar is
        // looked up again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }
}
