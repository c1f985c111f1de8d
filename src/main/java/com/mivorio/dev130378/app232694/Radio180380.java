package com.mivorio.dev130378.app232694;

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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the list, because refreshList passes this for those roles when it
 * creates the PlaylistAdapter.
 */
public class Radio180380 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    /**
     * Obtained in onCreate; all three receivers are registered through it in onStart and
     * unregistered in onStop, so they only get broadcasts sent through the same local manager.
     */
    private LocalBroadcastManager localBroadcastManager;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Playlist position put on play intents to the audio service, both for direct play requests
     * and on the auto-play intent built for download-then-play.
     */
    public static final String EXTRA_TRACK_INDEX = "com.mivorio.dev130378.app232694.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev130378.app232694.extra.PLAYER_TYPE";
    /**
     * File name handed to the playlist manager for load, save and expand requests and for the load
     * intent attached to auto-play.
     */
    private static final String PLAYLIST_FILENAME = "Radio180380_playlist.json";
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about reachability.
     */
    private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();
    /**
     * Set true when the framework asks for a non-configuration instance and reset to false in
     * onPause.
     */
    private boolean retainedInstance;
    /**
     * When true, the service connection or refreshList starts track 0; onCreate always resets it
     * to false.
     */
    private boolean autoPlayPending;
    /**
     * True when the resource arrays say the playlist must go through the playlist manager; it
     * decides whether onStop saves and onRestart reloads, and it survives recreation through the
     * saved state.
     */
    private boolean playlistExpandable;
    /**
     * Records that refresh progress was asked for before the refresh menu item existed;
     * onCreateOptionsMenu shows the progress once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set whenever the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * Held so showRefreshProgress and hideRefreshProgress can expand or collapse its action view;
     * null before the menu is built or when the item was removed.
     */
    private MenuItem refreshItem;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; each key pairs with
     * the field of the same meaning below.
     */
    private static final String SAVED_KEY_ShowingTrackInfo = "ShowingTrackInfo";
    private static final String SAVED_KEY_LastBad7Html = "LastBad7Html";
    private static final String SAVED_KEY_GettingTrackInfo = "GettingTrackInfo";
    private static final String SAVED_KEY_TrackInfoTitle = "TrackInfoTitle";
    private static final String SAVED_KEY_TrackInfoAlbum = "TrackInfoAlbum";
    private static final String SAVED_KEY_TrackInfoArtist = "TrackInfoArtist";
    private static final String SAVED_KEY_TrackInfoYear = "TrackInfoYear";
    private static final String SAVED_KEY_TrackInfoShoutcast = "TrackInfoShoutcast";
    private static final String SAVED_KEY_TrackInfoDescription = "TrackInfoDescription";
    private static final String SAVED_KEY_TrackInfoScrollY = "TrackInfoScrollY";
    private static final String SAVED_KEY_StatusText = "StatusText";
    private static final String SAVED_KEY_PlaylistIsExpandable = "PlaylistIsExpandable";
    private static final String SAVED_KEY_StartProgressWhenActionReady = "StartProgressWhenActionReady";
    private static final String SAVED_KEY_NeedRefreshAction = "NeedRefreshAction";

    /**
     * Created once by showToast and then reused, so each new message replaces the text of the same
     * Toast instance.
     */
    private Toast toast = null;
    /**
     * URL of the last live stream whose stats fetch reported error code -1 or -3; isNewBadHtml
     * compares against it, and it is kept across recreation in the saved state.
     */
    volatile String lastBadHtml;

    /**
     * Vertical scroll offset of the track info dialog; captured in onSaveInstanceState, reapplied
     * in onPrepareDialog and reset to 0 each time showTrackInfo opens fresh contents.
     */
    int trackInfoScrollY;
    /**
     * Inflated in onCreateDialog for the track info dialog and filled in by onPrepareDialog;
     * onSaveInstanceState reads its scroll view.
     */
    private View trackInfoView;
    /**
     * The track info fields below hold the dialog's text; onPrepareDialog hides a section's
     * heading, line and text when its field is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track info dialog is meant to be up; the dialog's OK button and cancel clear
     * it, and onCreate uses the restored value to pick a zero max age for the playlist load.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched; onPrepareDialog for the progress dialog reads it, and it
     * is saved as a parcelable so the fetch can be resumed after recreation.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task, kept so cancelling the progress dialog or destroying the activity can
     * cancel it.
     */
    MetadataTask currentTask;

    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone request.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * A value of -1 marks the accent color as not yet resolved; onCreate replaces it with the
     * app's accent color.
     */
    private static final int ACCENT_COLOR = -1;

    /**
     * Toolbar colors are filled in by onToolbarSwatchReady and applyToolbarTheme and used to tint
     * the player controls.
     */
    private int toolbarColor;
    private int toolbarTextColor = -536870913;
    private int toolbarSecondaryColor = -536870913;
    /**
     * Joined with '/' to name the expander, giving
     * "Radio180380/radio_playlist_232694_130378_180380".
     */
    private static final String PLAYLIST_DIRECTORY = "Radio180380";
    private static final String PLAYLIST_FILE = "radio_playlist_232694_130378_180380";
    /**
     * Extra key under which the auto-play intent carries the playlist manager's action prefix.
     */
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev130378.app232694.extra.PLAYLIST_MANAGER_PREFIX";

    /**
     * Screen name and action labels passed to every Analytics call in this class.
     */
    private static final String ANALYTICS_SCREEN_NAME = "Radio";
    private static final String ACTION_PLAY = "Play";
    private static final String ACTION_REFRESH = "Refresh";

    /**
     * Each receiver is non-null only between onStart and onStop; the null checks in onStart keep a
     * second registration from happening.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Looked up lazily by id seekbar; onStop sets it to null so the next use finds the view again.
     */
    private SeekBar progressBar;

    /**
     * Pending ringtone request held across permission dialogs; -1 means none, and the type is the
     * context-menu group (1 ringtone, 2 notification, 3 alarm).
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Shuffle and repeat preferences live in the private file named by PREFS_NAME, while the list
     * index, player state and current track keys are written to the activity's own preferences by
     * savePlaybackState.
     */
    private static final String PREFS_NAME = "com.mivorio.dev130378.app232694.AudioActivity";
    private static final String PREF_KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_KEY_REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String LIST_INDEX = "listIndex";

    /**
     * Intent extra keys read from the launching intent on first creation only.
     */
    private static final String FROM_NOTIFICATION = "fromNotification";
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerPreference playerType = PlayerPreference.STREAM;
    private TextView currentTimeView;

    /**
     * Last text passed to setTrackTitle; it is saved and restored, and the state receivers compare
     * it with the no_track string to decide whether to blank the title.
     */
    private String statusText;

    /**
     * These flags gate which entries onCreateItemContextMenu adds and which groups
     * onContextItemSelected acts on.
     */
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * serviceBound is set by the connection callback; serviceBindRequested stops onStart from
     * binding again while a bind is already in flight, and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * The activity's playlist; when the service holds an equivalent playlist the service's
     * instance is adopted, so both then share one object and one cursor.
     */
    private Playlist playlist;
    private AudioService audioService;

    int accentColor = ACCENT_COLOR;
    /**
     * Set by the cache service connection; when it is null the cache actions fall back to starting
     * AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private CacheCallbacks cacheListener;
    private Radio180380.CacheSyncTask cacheSyncTask;

    /**
     * Flipped on every blink tick so the time view alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Flashes the current time while playback is paused; the stop paths force the view back to
     * VISIBLE because a tick can leave it INVISIBLE.
     */
    private BlinkTimer blinker = new BlinkTimer(new java.lang.Runnable() {
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private static boolean loggingEnabled = true;
    /**
     * Created with the activity, so runnables posted to it run on the thread that created the
     * activity; showTrackInfo and the asset error path use it for dialog work.
     */
    private final Handler handler = new Handler();

    /**
     * Polls the service position and refreshes the seek bar and time text; it reschedules itself
     * one second later only while the service reports playing, so the polling ends by itself on
     * pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has no position, so the time text falls
                    // back to "0:00".
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        progressBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(this, 1000);
                    }
                } else {
                    // Without a seek bar only the time text is refreshed, on the same one-second
                    // schedule.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Rotation of the default display when the activity was created.
     */
    private int displayRotation = -1;

    /**
     * Track index from the launching intent's AUTO_PLAY_TRACK extra, -1 when absent; the service
     * connection or refreshList plays it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * The type is the context-menu group: 1 ringtone, 2 notification sound, 3 alarm. The request
     * is stored first so the permission callbacks can finish it. Without storage permission it
     * shows a rationale dialog when the platform asks for one, otherwise it requests directly,
     * using the type as the request code so onRequestPermissionsResult can switch on 1, 2 or 3.
     * With permission it starts the ringtone service at once and clears the pending request.
     */
    private void setRingtoneWithPermission(int type, int trackIndex) {
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Only the positive button requests the permission; the negative button, any other
                // button and cancelling the dialog all clear the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from pendingRingtoneType at
                                        // click time, so it still equals the type stored at the
                                        // start of this method.
                                        ActivityCompat
                                                .requestPermissions(
                                                        Radio180380.this,
                                                        new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                        pendingRingtoneType);
                                        break;
                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No rationale needed, so the system prompt is shown straight away with the type
                // as request code.
                ActivityCompat
                        .requestPermissions(
                                this,
                                new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                type);
            }
        } else {
            // Menu group 3 (alarm) maps to ringtone type 4.
            switch (type) {
                // Types 1 and 2 pass through unchanged, for example type 2 calls startSetRingtone
                // with type 2; any other type starts nothing but the pending request is still
                // cleared below.
                case 1: {
                    startSetRingtone(trackIndex, 1);
                    break;
                }
                case 2: {
                    startSetRingtone(trackIndex, 2);
                    break;
                }
                case 3: {
                    startSetRingtone(trackIndex, 4);
                    break;
                }
            }

            // Cleared once the request is dispatched so a later permission callback cannot reuse a
            // stale track index.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAge in
     * milliseconds as the max-age extra; the outcome arrives later as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev130378.app232694.Radio180380.PlaylistManager.action.LOAD", null, Radio180380.this, Radio180380_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Called when a fetch finishes or is skipped. It clears currentTask and pendingItem at once,
     * so a recreation after this point does not restart the fetch, then posts the dialog work to
     * the handler so it runs on the activity's thread whichever thread delivered the result.
     */
    private void showTrackInfo(final AudioItem audioItem, final ListenerStats result) {
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    // The progress dialog is removed before the info dialog is shown so the two
                    // never stack.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    setTrackInfo(audioItem, result);

                    // New contents start at the top, so any scroll offset from an earlier dialog
                    // is dropped.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // The label is computed at display time, after any onError callback may
                    // already have recorded this URL as failing.
                    Analytics.logAction(ANALYTICS_SCREEN_NAME, "Show Track Info",
                            isNewBadHtml(audioItem.url) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Fills the dialog fields from the item and the listener stats. With real stats the title gets
     * a blank line and the song title when one is present, for example "Jazz" and song "Blue" give
     * "Jazz", two line separators, then "Blue", and the stats text lists online or offline status,
     * current and unique listeners, peak, maximum and bitrate on separate lines. With null or the
     * empty stats value only the item title is used and the stats section stays empty.
     */
    private void setTrackInfo(AudioItem audioItem, ListenerStats result) {
        String shoutcast;
        if ((result != null) && (result != ListenerStats.empty())) {
            String crlf = System.getProperty("line.separator");
            trackInfoTitle = result.getSongTitle().length() > 0 ? audioItem.title
                    + crlf + crlf + result.getSongTitle() : audioItem.title;
            shoutcast = getString(result.online != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)
                    + crlf
                    + getString(R.string.metadata_current_listeners,
                    result.currentListeners, result.uniqueListeners)
                    + crlf
                    + getString(R.string.metadata_peak_listeners,
                    result.peakListeners)
                    + crlf
                    + getString(R.string.metadata_max_listeners,
                    result.maxListeners)
                    + crlf
                    + getString(R.string.metadata_bitrate,
                    result.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Live stream info has no tag data, so artist, album and year are cleared and their
        // sections are hidden by onPrepareDialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Applies the order to the activity's playlist and to the service's playlist, which may be the
     * same object, then persists the enum name so getShuffleMode and later playlist builds pick it
     * up. commit writes synchronously. The toast is shown only for a non-empty message; the
     * options menu passes null so it changes the mode silently.
     */
    private void setShuffleMode(Playlist.PlayOrder type, String toastMessage) {
        if (playlist != null) {
            playlist.playOrder = type;
        }
        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) {
            p.playOrder = type;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_PLAYLIST_MODE, type.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Unlike shuffle, the service is told through setRepeatMode rather than by writing its
     * playlist field. The enum name is persisted under REPEAT_MODE, and the toast follows the same
     * non-empty rule as setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode type, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(type);
        }

        if (playlist != null) {
            playlist.repeatMode = type;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_REPEAT_MODE, type.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissing with back or a touch outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Shows exactly one of play and pause. The playing flag is forced to false when the service is
     * on a different playlist, so this screen offers play even while another playlist is sounding.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Builds the "listening to" text for an item. A non-empty title is followed by the non-empty
     * parts of artist, album and year in parentheses, separated by ", ", for example title
     * "Morning", artist "A" and year "1999" give "Morning (A, 1999)". A web item then gets a space
     * and its URL appended. A blank title falls back to the URL, and a null item gives an empty
     * title; the result is always formatted through the listening_to string.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingTitle = "";
        if ((item != null)) {
            String title = item.title;
            boolean hasTitle = ((title != null)
                    && (title.length() > 0));
            if (hasTitle) {
                nowPlayingTitle = title;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = ((artist != null)
                        && (artist.length() > 0));
                boolean hasAlbum = ((album != null)
                        && (album.length() > 0));
                boolean hasYear = ((year != null)
                        && (year.length() > 0));

                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingTitle += " (";
                    if (hasArtist) {
                        nowPlayingTitle += artist;

                        if (hasAlbum) {
                            nowPlayingTitle += ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingTitle += ", " + year;
                        }

                    } else if (hasAlbum) {
                        nowPlayingTitle += album;

                        if (hasYear) {
                            nowPlayingTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingTitle += year;
                    }

                    nowPlayingTitle += ")";
                }

                if (item.isWebUrl()) {
                    if (nowPlayingTitle.length() > 0) {
                        nowPlayingTitle += " ";
                    }
                    nowPlayingTitle += item.url;
                }
            } else {

                // Use the URI if the title is blank.
                String filenameTitle = (item.url != null
                        && item.url.length() > 0) ? item.url : "";
                nowPlayingTitle = filenameTitle;
            }
        }
        return getString(R.string.listening_to, nowPlayingTitle);
    }

    /**
     * Handles the control buttons. Play, pause and stop do nothing until the service is connected.
     * Previous and next go to the service when it is on this playlist; otherwise they only move
     * the local cursor and redraw the list, so the highlight moves without playback starting.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        Intent intent = null;
        if (id == R.id.play) {
            if (audioService != null) {
                // The service is given this screen's playlist before the play intent so the index
                // below refers to it; with no playlist the index falls back to 0.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                final int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
                intent.putExtra(EXTRA_PLAYER_TYPE, 3);
                startService(intent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent(ANALYTICS_SCREEN_NAME, ACTION_PLAY,
                        "Radio180380");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // isPlaylistActive is only true with a connected service, so audioService is non-null
            // in this branch.
            if (isPlaylistActive()) {
                // Send message to service
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlaylistActive()) {
                // Send message to service.
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.Advance.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between the two orders, starting from the persisted preference.
            Playlist.PlayOrder type = getShuffleMode();
            if (type == Playlist.PlayOrder.SEQUENTIAL) {
                type = Playlist.PlayOrder.SHUFFLE;
                setShuffleMode(type, getString(R.string.audio_shuffle_is_on));
            } else {
                type = Playlist.PlayOrder.SEQUENTIAL;
                setShuffleMode(type, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // A missing playlist or repeat mode counts as OFF, so the cycle runs OFF, ONE_TRACK,
            // ALL_TRACKS and back to OFF.
            Playlist.RepeatMode repeat = ((playlist != null) && (playlist.repeatMode != null))
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeat) {
                case OFF: {
                    repeat = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeat, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    repeat = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeat, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    repeat = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeat, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * Sets up the views, restores the track info and menu state from a saved bundle, reads the
     * auto-play extra on first creation only, then gets the playlist either from the manager or
     * straight from resources. The order matters: the saved flags are read before they decide the
     * playlist load's max age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio180380_activity_title);

        // Inflate the contents of the view_stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // An inflated id of -1 lets the inflated controls keep the id from their own layout.
            stub.setInflatedId(-1);
            View inflatedView = stub.inflate();
            // If nothing was inflated the stub itself is hidden so it takes no space.
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are cached in fields and share this activity as their click listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The accent color is resolved only while it still holds the -1 marker.
        if (accentColor == -1) {
            accentColor = AppUtils.getAccentColor(this);
        }

        // True when a track info dialog was showing or a fetch was pending before recreation; it
        // forces the playlist load below to use a max age of 0.
        boolean getTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SAVED_KEY_ShowingTrackInfo);
            getTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(SAVED_KEY_LastBad7Html);

            // A restored pending item means a fetch was under way, so the info fetch can be
            // resumed from it.
            pendingItem = (AudioItem) savedInstanceState.getParcelable(SAVED_KEY_GettingTrackInfo);
            if (pendingItem != null) {
                getTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(SAVED_KEY_TrackInfoTitle);
            trackInfoAlbum = savedInstanceState.getString(SAVED_KEY_TrackInfoAlbum);
            trackInfoArtist = savedInstanceState.getString(SAVED_KEY_TrackInfoArtist);
            trackInfoYear = savedInstanceState.getString(SAVED_KEY_TrackInfoYear);
            trackInfoShoutcast = savedInstanceState.getString(SAVED_KEY_TrackInfoShoutcast);
            trackInfoDescription = savedInstanceState.getString(SAVED_KEY_TrackInfoDescription);
            trackInfoScrollY = savedInstanceState.getInt(SAVED_KEY_TrackInfoScrollY, 0);
            // The restored status text is pushed straight to the title view so it is visible
            // before the service connects.
            statusText = savedInstanceState.getString(SAVED_KEY_StatusText);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(SAVED_KEY_StartProgressWhenActionReady);
            needRefreshAction = savedInstanceState.getBoolean(SAVED_KEY_NeedRefreshAction);
            playlistExpandable = savedInstanceState.getBoolean(SAVED_KEY_PlaylistIsExpandable);
        }

        Intent intent = getIntent();
        // Extras are read only on a fresh start, so recreation after rotation does not replay the
        // auto-play request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(FROM_NOTIFICATION, false);
        }

        autoPlayPending = false;

        // When the manager is not already loading, an expandable playlist is loaded through the
        // manager, and any other playlist is built here synchronously from the resource arrays and
        // shown at once.
        if (!Radio180380_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio180380_track_types, R.array.Radio180380_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours; it drops to 0 when a track info dialog was showing or
                // being fetched before recreation.
                long maxAge = (!showingTrackInfo && !getTrackInfo) ? 86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                // The four string arrays are read in parallel: files, titles, descriptions and
                // track types.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = PLAYLIST_DIRECTORY + '/' + PLAYLIST_FILE;
                expander = expander.loadTracks(this,
                        R.array.Radio180380_track_files,
                        R.array.Radio180380_track_titles,
                        R.array.Radio180380_track_descriptions,
                        R.array.Radio180380_track_types);
                // Playlists built here always start with repeat OFF and the persisted shuffle
                // order, and carry this class's name as their id.
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.playOrder = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // The manager is still loading, so no second request is sent; the flags are recomputed
            // only on a fresh start because a restored bundle already supplied them, and the
            // progress is shown if the manager is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio180380_track_types,
                        R.array.Radio180380_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio180380_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Set the volume control stream type.
        setVolumeControlStream(3);

        // Loads the content ad into its container right away; onDelayedAdLoad loads it again
        // later.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 makes applyToolbarTheme take the text color from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * Builds the two managed dialogs. The progress dialog's cancel stops the running fetch and
     * clears the pending item so nothing restarts it; when no task is set, cancelling just closes
     * it. The info dialog keeps its inflated view in trackInfoView for onPrepareDialog, and both
     * its OK button and cancel clear showingTrackInfo so a later save does not reopen it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(
                        getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {

                    public void onCancel(DialogInterface dialogInterface) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            }
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }).create();
                return dialog;
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio180380_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Parent activity class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    /**
     * Share is forced into the action bar when enabled and removed otherwise. The refresh item is
     * kept only when the playlist can be refreshed, and if progress was requested before the menu
     * existed it is shown now through the found item.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);


        if (shareMenuEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {

            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * The content ad is loaded again into the same container after the base class's delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Repeat items act only with a playlist present. Refresh saves the list position and state,
     * then re-expands the playlist through the manager. The shuffle items change the mode but
     * leave handled false, so the item is also passed on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode type = Playlist.RepeatMode.OFF;
                    setRepeatMode(type, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode type = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(type, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode type = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(type, null);
                    handled = true;
                }
                break;
            }
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics
                        .trackEvent(ANALYTICS_SCREEN_NAME,
                                ACTION_REFRESH, "Radio180380");
                Analytics.logAction(ANALYTICS_SCREEN_NAME,
                        ACTION_REFRESH, null);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.PlayOrder type = Playlist.PlayOrder.SHUFFLE;
                setShuffleMode(type, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.PlayOrder type = Playlist.PlayOrder.SEQUENTIAL;
                setShuffleMode(type, null);
                break;
            }
            // Share text prefers the service's now-playing text unless it is empty or the no_track
            // string, then adds the current item's URL for web items. Without a track in the
            // service it uses the local current item through getNowPlayingText, and an empty
            // result falls back to the app name.
            case R.id.share: {
                String nowPlayingText = "";
                if ((audioService != null) && audioService.hasTrack()) {

                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0)
                            && !title.equals(getString(R.string.no_track))) {

                        nowPlayingText = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    boolean hasUrl = ((audioItem != null) && audioItem.isWebUrl());
                    if (hasUrl) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.url;
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
                    }
                }

                // Use default text if Now Playing title blank.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to,
                            AppUtils.getAppName(this, accentColor));
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");

                share.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(share);
                handled = true;
                break;
            }
            // The stop item reports handled even when the service is not connected.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // This screen has no current-track jump; it only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        if (handled) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * A swatch of -1 means none was found, so the controls keep their background; the content
     * color is passed on and -1 there means take it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int contentColor) {
        if (swatchRgb != -1) {
            this.toolbarColor = swatchRgb;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarTheme(contentColor);
    }

    /**
     * Works out the text color, from the toolbar theme when contentColor is -1 or from the
     * argument otherwise; when the theme attribute resolves to 0 the previous text color is kept.
     * A secondary color is derived from the text color, and the text color then tints play, pause,
     * stop, the title and the time.
     */
    private void applyToolbarTheme(int contentColor) {

        if (contentColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                int color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                contentColor = color;
                toolbarTextColor = color;
            }
        } else {
            toolbarTextColor = contentColor;
        }

        toolbarSecondaryColor = toolbarTextColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            int secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId),
                    toolbarTextColor);
            toolbarSecondaryColor = secondaryColor;
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(toolbarTextColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(toolbarTextColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * On return from the system write-settings screen the permission itself is checked; when
     * granted, a stored request re-enters setRingtoneWithPermission, which goes on to the storage
     * permission step.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {

        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS_PERMISSION: {
                // Check the Write Settings permission itself rather than the result code.
                if (canWriteSettings()) {
                    if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1)) {
                        setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The menu item id is the playlist position and the group id is the action, as added in
     * onCreateItemContextMenu. Cases that break without acting still reach the return true after
     * the switch, so the superclass never sees their item; only unknown groups and an id of -1 go
     * to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int pos = item.getItemId();
        if (pos != -1) {
            switch (item.getGroupId()) {
                case 6: {
                    // Track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingItem = audioItem;
                            // Showing the progress dialog triggers onPrepareDialog, which starts
                            // the fetch for pendingItem.
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                }
                break;
                case 1: {
                    // The ringtone groups first need write-settings access, then storage
                    // permission inside setRingtoneWithPermission; group 3 is later mapped to
                    // ringtone type 4.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, pos);
                        } else {
                            requestWriteSettingsPermission(1, pos);
                        }
                        return true;
                    }
                    break;
                }
                case 2: {
                    if (notificationSoundAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, pos);
                        } else {
                            requestWriteSettingsPermission(2, pos);
                        }
                        return true;
                    }
                    break;
                }
                case 3: {
                    if (alarmSoundAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, pos);
                        } else {
                            requestWriteSettingsPermission(3, pos);
                        }
                        return true;
                    }
                    break;
                }
                case 4: {
                    // Shares the selected row's text rather than the current track's, with the
                    // same app-name fallback as the options-menu share.
                    if (shareAllowed) {
                        Intent share = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(pos);
                            if (audioItem != null) {

                                String nowPlayingText = getNowPlayingText(audioItem);
                                // Use default text if Now Playing title blank.
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to,
                                            AppUtils.getAppName(this, accentColor));
                                }

                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }
                        if (share != null) {
                            startActivity(share);
                            return true;
                        }
                    }
                    break;
                }
                case 15:
                case 14: {
                    // Both play groups start the selected row in the service.
                    playTrack(pos);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent(ANALYTICS_SCREEN_NAME, ACTION_PLAY,
                            "Radio180380");
                    return true;
                }
                case 18: {
                    // Rewinds the row to position 0: the service seeks to the start only when this
                    // row is its current track on this playlist, and the cache's saved position is
                    // reset either way when the cache service is bound.
                    if ((audioService != null) && (playlist != null)) {
                        boolean changed = false;
                        boolean servicePlaylistActive = playlist.isSameAs(audioService.getPlaylist());
                        boolean isActive = servicePlaylistActive && playlist.isCurrentIndex(pos);
                        if (isActive) {
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setPlaybackPosition(playlist.getItemUri(pos), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getItemUri(pos), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                            if (listAdapter != null) {
                                listAdapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                }
                case 16: {
                    // Pause and stop act only when this row is the service's current track on this
                    // playlist; otherwise they fall through and report handled anyway.
                    if ((audioService != null) && (playlist != null)) {
                        boolean servicePlaylistActive = playlist.isSameAs(audioService.getPlaylist());
                        boolean isActive = servicePlaylistActive && playlist.isCurrentIndex(pos);
                        if (isActive) {
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                }
                case 17: {
                    if ((audioService != null) && (playlist != null)) {
                        boolean servicePlaylistActive = playlist.isSameAs(audioService.getPlaylist());
                        boolean isActive = servicePlaylistActive && playlist.isCurrentIndex(pos);
                        if (isActive) {
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                }
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            // Download-then-play: the audio service play intent is wrapped in a
                            // PendingIntent and handed to the cache, either through the bound
                            // cache service or with a DOWNLOAD intent. Live streams and rows that
                            // cannot be downloaded are skipped.
                            if (audioItem.isDownloadable()) {
                                boolean isLiveStream = audioItem.type.isLiveStream();
                                if (!isLiveStream) {
                                    // A fresh request code keeps this PendingIntent from matching
                                    // and replacing an earlier one, since the platform compares
                                    // request codes and intents but not extras.
                                    final int requestId = IdGenerator.next();

                                    final String audioGuid = audioItem.url;
                                    final Playlist audioPlaylist = playlist;
                                    final Intent autoPlayIntent;

                                    // AutoPlay runs as PendingIntent when service has downloaded file.
                                    autoPlayIntent = new Intent("com.mivorio.dev130378.app232694.audio.action.PLAY", null,
                                            this,
                                            AudioService.class);
                                    autoPlayIntent.putExtra(EXTRA_TRACK_INDEX, pos);
                                    autoPlayIntent.putExtra(EXTRA_PLAYER_TYPE, 3);

                                    if (audioPlaylist != null) {
                                        autoPlayIntent.putExtra(
                                                "com.mivorio.dev130378.app232694.extra.PLAYLIST_ID", audioPlaylist.id);
                                    }

                                    autoPlayIntent
                                            .putExtra(
                                                    EXTRA_PLAYLIST_MANAGER_PREFIX,
                                                    Radio180380_PlaylistManager.getActionPrefix());

                                    // The title extra is added only when the title is non-empty.
                                    String group = audioItem.title;
                                    if (group != null && !group.isEmpty()) {
                                        autoPlayIntent.putExtra("com.mivorio.dev130378.app232694.extra.TITLE", group);
                                    }

                                    // Intent to load the playlist when playback starts.
                                    Intent loadPlaylistIntent = Radio180380_PlaylistManager
                                            .createLoadIntent(this, PLAYLIST_FILENAME);

                                    // The load intent gets its own PendingIntent with a separate
                                    // request code, so the two pending intents stay distinct.
                                    autoPlayIntent
                                            .putExtra(
                                                    "com.mivorio.dev130378.app232694.extra.PLAYLIST_LOAD_INTENT",
                                                    PendingIntent
                                                            .getService(
                                                                    this,
                                                                    IdGenerator
                                                                            .next(),
                                                                    loadPlaylistIntent,
                                                                    0));
                                    final PendingIntent playPendingIntent = PendingIntent
                                            .getService(
                                                    this,
                                                    requestId,
                                                    autoPlayIntent, 0);

                                    if (playPendingIntent != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService
                                                    .queueDownload(audioGuid, false,
                                                            true, playPendingIntent);
                                        } else {
                                            Intent intent = new Intent(
                                                    "com.mivorio.dev130378.app232694.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    getApplicationContext(), AudioCacheService.class);

                                            intent.putExtra(
                                                    "com.mivorio.dev130378.app232694.extra.FROM_URI",
                                                    audioGuid);
                                            intent.putExtra("com.mivorio.dev130378.app232694.extra.AUTOPLAY", true);
                                            // Set the intent to start playing the file.
                                            intent.putExtra(
                                                    "com.mivorio.dev130378.app232694.extra.AUTOPLAY_INTENT", playPendingIntent);
                                            startService(intent);
                                        }
                                        getAnalyticsEvent();
                                        getActivityTitleForAnalytics();
                                        Analytics.trackEvent(ANALYTICS_SCREEN_NAME, ACTION_PLAY,
                                                "Radio180380");
                                        return true;
                                    } else {
                                        // Even when no PendingIntent could be made, the selection
                                        // counts as handled after the toast.
                                        Toast.makeText(
                                                this,
                                                R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG)
                                                .show();
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
                // Download without auto-play, under the same downloadable and non-live checks as
                // group 11.
                case 12: {
                    if ((playlist != null)) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable()) {
                                boolean isLiveStream = audioItem.type.isLiveStream();
                                if (!isLiveStream) {

                                    final String audioGuid = audioItem.url;
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioGuid);
                                        return true;
                                    } else {
                                        Intent intent = new Intent(
                                                "com.mivorio.dev130378.app232694.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(), AudioCacheService.class);

                                        intent.putExtra(
                                                "com.mivorio.dev130378.app232694.extra.FROM_URI",
                                                audioGuid);
                                        intent.putExtra("com.mivorio.dev130378.app232694.extra.AUTOPLAY", false);
                                        startService(intent);
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached file for the row; unlike the download groups there is no
                // downloadable or live-stream check.
                case 19: {
                    if ((playlist != null)) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {

                            final String audioGuid = audioItem.url;
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioGuid);
                                return true;
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev130378.app232694.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(), AudioCacheService.class);

                                intent.putExtra(
                                        "com.mivorio.dev130378.app232694.extra.FROM_URI",
                                        audioGuid);
                                startService(intent);
                                return true;
                            }
                        }
                    }
                }
                break;
                // Cancelling a download needs the bound cache service; there is no intent fallback
                // here.
                case 13: {
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {

                            final String audioGuid = audioItem.url;
                            (audioCacheService).cancelDownload(audioGuid);
                            return true;
                        }
                    }
                }
                break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Cancels any running fetch and drops the service reference; the binding itself was already
     * released in onStop.
     */
    @Override
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Saves the list position and playback state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainedInstance = false;
    }

    /**
     * Fills the info dialog's sections each time it is shown. Title is always visible, falling
     * back to track_has_no_title; artist, album, year, stats and description each show heading,
     * line and text together when their field is non-empty and hide all three otherwise. The
     * progress dialog's preparation starts the fetch that eventually opens the info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Nothing is filled when the dialog is not meant to be up or its view was never
                // inflated.
                if (!showingTrackInfo || (trackInfoView == null)) {
                    break;
                }

                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    title.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistHeadingLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                boolean hasArtist = ((trackInfoArtist != null) && (trackInfoArtist.length() > 0));
                if (hasArtist) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistHeadingLine != null) {
                        artistHeadingLine.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistHeadingLine != null) {
                        artistHeadingLine.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumHeadingLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                boolean hasAlbum = ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0));
                if (hasAlbum) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumHeadingLine != null) {
                        albumHeadingLine.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumHeadingLine != null) {
                        albumHeadingLine.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearHeadingLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                boolean hasYear = ((trackInfoYear != null) && (trackInfoYear.length() > 0));
                if (hasYear) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearHeadingLine != null) {
                        yearHeadingLine.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearHeadingLine != null) {
                        yearHeadingLine.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastHeadingLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                boolean hasShoutcast = ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0));
                if (hasShoutcast) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastHeadingLine != null) {
                        shoutcastHeadingLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastHeadingLine != null) {
                        shoutcastHeadingLine.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionHeadingLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                boolean hasDescription = ((trackInfoDescription != null) && (trackInfoDescription.length() > 0));
                if (hasDescription) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionHeadingLine != null) {
                        descriptionHeadingLine.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);

                        // The saved scroll offset is reapplied only when a description is shown,
                        // and it is posted to the scroll view so it runs after this method has set
                        // the new text.
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionHeadingLine != null) {
                        descriptionHeadingLine.setVisibility(View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
                break;
            }
            // Live streams fetch listener stats unless their URL has already failed, in which case
            // the info appears at once without stats. Other items read tags from the asset or file
            // in a background task.
            case DIALOG_GETTING_TRACK_INFO: {
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    boolean isLiveStream = item.type.isLiveStream();
                    // The failure record keeps a stream whose stats failed once from being fetched
                    // again; a second request for that URL goes straight to the title-only dialog.
                    if (isLiveStream) {
                        boolean gotLastHtml = isNewBadHtml(item.url);
                        if (gotLastHtml) {
                            pendingItem = item;
                            MetadataFetchTask task = new MetadataFetchTask(new MetadataCallback() {
                                public void onStatsDownloaded(ListenerStats result) {
                                    showTrackInfo(item, result);
                                }
                                public void onError(String url, int code) {
                                    // Only errors known to mean a bad 7.html are remembered.
                                    if (code == -1 || code == -3) {
                                        lastBadHtml = url;
                                    }
                                }
                                public void onMetadataLoaded(TrackMetadata metadata) {
                                }
                            });
                            currentTask = task;
                            task.execute(new String[]{item.url});
                        } else {
                            showTrackInfo(item, ListenerStats.empty());
                        }
                    } else {
                        pendingItem = item;
                        // For assets and files only onMetadataLoaded does anything: it closes the
                        // progress dialog and fills the fields from the tags, blanking the stats
                        // section.
                        MetadataCallback listener = new MetadataCallback() {
                            public void onStatsDownloaded(ListenerStats result) {
                            }
                            public void onError(String url, int code) {
                            }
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
                        // Assets are opened relative to the playlist folder when one is set, for
                        // example folder "radio" and url "a.mp3" give "radio/a.mp3"; an empty
                        // folder uses the url as is.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            currentTask = task;
                            try {
                                final String path = (playlist != null && playlist.folder != null && !"".equals(playlist.folder) ? playlist.folder + "/" + item.url : item.url);
                                task
                                        .execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                currentTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            FileInfoTask task = new FileInfoTask(listener);
                            currentTask = task;
                            task.execute(new String[]{item.url});
                        }
                    }
                } else {
                    // With no pending item there is nothing to fetch, so an error label is logged
                    // instead of showing info.
                    if (handler != null) {
                        handler.post(new Radio180380$18(this));
                    }

                    Analytics
                            .logAction(ANALYTICS_SCREEN_NAME,
                                    "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
        }
    }

    /**
     * True when the URL is non-null and differs from the last failing URL; for example with
     * nothing recorded any non-null URL gives true, and the URL just recorded by onError gives
     * false.
     */
    private boolean isNewBadHtml(String bad) {
        boolean gotLastHtml = ((bad != null)
                && !bad.equals(lastBadHtml));
        return gotLastHtml;
    }

    @Override
    public boolean onPrepareOptionsMenu(android.view.Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the context-menu groups set in setRingtoneWithPermission, and group
     * 3 maps to ringtone type 4 as it does there. A cancelled request arrives with empty arrays
     * and starts nothing. The pending request is cleared after every result, including codes
     * passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request canceled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                // If request canceled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                // If request canceled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, 4);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only an expandable playlist is refreshed on restart: an EXPANDED status re-expands it, SAVED
     * reloads the file with a 24-hour max age, and any other status leaves it as it is. The ad is
     * refreshed in the same case.
     */
    @Override
    protected void onRestart() {

        super.onRestart();

        if (playlistExpandable) {

            AdHelper.refresh();

            PlaylistStatus status = Radio180380_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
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
     * Marks that this instance is being kept across a configuration change before deferring to the
     * superclass.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The pending item is written only when one exists, so a restored null means no fetch was
     * under way. The scroll offset is taken from the live dialog only while it is showing;
     * otherwise the last stored offset is not written and restores as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(SAVED_KEY_GettingTrackInfo, pendingItem);
        }

        outState.putString(SAVED_KEY_LastBad7Html, lastBadHtml);

        outState.putBoolean(SAVED_KEY_ShowingTrackInfo, showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt(SAVED_KEY_TrackInfoScrollY, trackInfoScrollY);
            }
        }
        outState.putString(SAVED_KEY_TrackInfoTitle, trackInfoTitle);
        outState.putString(SAVED_KEY_TrackInfoAlbum, trackInfoAlbum);
        outState.putString(SAVED_KEY_TrackInfoArtist, trackInfoArtist);
        outState.putString(SAVED_KEY_TrackInfoYear, trackInfoYear);
        outState.putString(SAVED_KEY_TrackInfoShoutcast, trackInfoShoutcast);
        outState.putString(SAVED_KEY_TrackInfoDescription, trackInfoDescription);

        outState.putBoolean(SAVED_KEY_StartProgressWhenActionReady, startProgressWhenReady);
        outState.putBoolean(SAVED_KEY_NeedRefreshAction, needRefreshAction);
        outState.putBoolean(SAVED_KEY_PlaylistIsExpandable, playlistExpandable);
        outState.putString(SAVED_KEY_StatusText, statusText);
    }

    /**
     * Reads the player preference, binds the audio service once, registers the three receivers,
     * and refreshes the now-playing area; that refresh does nothing until the service connection
     * has set audioService.
     */
    @Override
    protected void onStart() {

        super.onStart();

        playerType = PodcastPreferences.getPlayerPreference(this);

        if (!serviceBound) {
            if (!serviceBindRequested) {
                serviceBindRequested = true;
                // The bind uses a START action intent carrying the player type extra, and
                // BIND_AUTO_CREATE creates the service if it is not running.
                Intent intent = new Intent("com.mivorio.dev130378.app232694.audio.action.START", null,
                        this, AudioService.class);
                intent.putExtra(EXTRA_PLAYER_TYPE, 3);
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            }
        }

        if (audioServiceReceiver == null) {
            // The audio receiver listens for state, now-playing text, position, track change and
            // error broadcasts.
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app232694.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app232694.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app232694.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app232694.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app232694.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                        filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter(
                    "com.mivorio.dev130378.app232694.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.mivorio.dev130378.app232694.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver,
                        setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // The manager receiver listens for loaded, not loaded, saved, expanded and error
            // broadcasts.
            IntentFilter lifecycleFilter = new IntentFilter("com.mivorio.dev130378.app232694.Radio180380.PlaylistManager.broadcast.PLAYLIST_LOADED");
            lifecycleFilter.addAction("com.mivorio.dev130378.app232694.Radio180380.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            lifecycleFilter.addAction("com.mivorio.dev130378.app232694.Radio180380.PlaylistManager.broadcast.PLAYLIST_SAVED");
            lifecycleFilter.addAction("com.mivorio.dev130378.app232694.Radio180380.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            lifecycleFilter.addAction("com.mivorio.dev130378.app232694.Radio180380.PlaylistManager.broadcast.ERROR");
            lifecycleFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver,
                        lifecycleFilter);
            }
        }

        updateNowPlayingUi();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
     * unbinds the service, unregisters every receiver and collapses the refresh progress. Dropping
     * the cached title and seek bar views makes the next updateNowPlayingUi set the title again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio180380_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from service
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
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

        trackTitleView = null;
        progressBar = null;

        hideRefreshProgress();
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible, under LIST_INDEX for
     * refreshList to scroll back to, plus the playlist's player state name and current index;
     * nothing is written without a layout manager.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int top = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (top == -1) {
                top = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, top);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);

    }

    /**
     * On connection the service reference comes from the binder, the now-playing area is
     * refreshed, and blinking starts if the service is paused on this playlist. A non-empty
     * service playlist equal to this one is adopted so both share one object, and an empty or
     * missing one is replaced by this playlist; a different non-empty playlist is left alone. A
     * pending auto-play track then takes priority over autoPlayPending, and both are cleared.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updateNowPlayingUi();

            if ((audioService != null) && isPlaylistActive() && (audioService.getPlaybackState()
                    == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }

            // Auto-play waits for a playlist; without one the request stays set for refreshList.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null)
                        && (servicePlaylist.size() != 0)) {

                    if (playlist.isSameAs(servicePlaylist)) {
                        // Adopt the playlist held by the service.
                        playlist = servicePlaylist;

                        audioService.playerType = 3;
                        audioService.setAutoResume(false);

                        PlaylistAdapter currentListAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (currentListAdapter != null) {
                            currentListAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService
                            .setPlaylist(playlist);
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

        // Only the bound flag is cleared; the service reference is kept until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };
    /**
     * Once connected the cache service is pointed at the shared cache file and asked to merge in
     * and delete this screen's own cache file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile(AUDIO_CACHE);
            audioCacheService
                    .requestMergeAndDelete("Radio180380_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            cacheListener = null;
        }
    };

    private static final String AUDIO_CACHE = "audio_cache.dat";

    /**
     * The persisted preference wins; valueOf throws for a stored name that is not a PlayOrder.
     * Without a preference it takes the playlist's order, then the service's, and finally
     * SEQUENTIAL.
     */
    private Playlist.PlayOrder getShuffleMode() {
        Playlist.PlayOrder mode = null;
        SharedPreferences prefs = getAudioPreferences();
        String saved = (prefs != null) ? prefs.getString(PREF_KEY_PLAYLIST_MODE, null) : null;
        if (saved != null) {
            mode = Playlist.PlayOrder.valueOf(saved);
        }

        if (mode == null) {
            if (playlist != null) {
                return playlist.playOrder;
            }
            if (audioService != null) {
                return audioService.getPlayOrder();
            }
            mode = Playlist.PlayOrder.SEQUENTIAL;
        }
        return mode;
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns "radio_event", the screen name lower-cased with "_event" added.
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Stores the request, then asks for confirmation; only the positive button opens the system
     * write-settings screen for this package, whose return is handled in onActivityResult. The
     * negative button, any other button and cancel clear the request.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            default:
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent permissionIntent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                permissionIntent.setData(Uri.parse("package:com.mivorio.dev130378.app232694"));
                                startActivityForResult(permissionIntent,
                                        REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Before API 23 there is no separate write-settings permission, so this returns true.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    private boolean hasPhoneService() {
        // Devices without telephony (Wi-Fi only, TV) cannot use ringtones.
        TelephonyManager manager = (TelephonyManager) this
                .getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone; only a phone type of NONE returns
        // false.
        boolean hasPhoneService = ((manager == null)
                || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
        return hasPhoneService;
    }

    /**
     * Expands the refresh item's action view when it exists; otherwise it records the request in
     * startProgressWhenReady so onCreateOptionsMenu can show it once the item is found.
     */
    private void showRefreshProgress() {
        boolean done = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            done = false;
        }
        startProgressWhenReady = done;
    }

    /**
     * Collapses the refresh progress and clears any pending request to show it.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Does nothing until the time view is known; otherwise it stops the blinker and forces the
     * time view visible, because a tick may have left it hidden.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts the seek bar at 0 and the time text at "0:00", looking the seek bar up if it is not
     * cached.
     */
    private void resetProgress() {
        if (progressBar == null) {
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * True only with a bound cache service, a non-empty file name and an existing file at the path
     * the cache service gives for it.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the track it is on. If the
     * service holds a playlist that neither matches the old local playlist nor equals the new one,
     * it returns without changing the service. Otherwise, when the service's index is -1 or points
     * to a different item than the one playing, the playing item is looked up in the new playlist
     * by item and then by URL; for example the playing item found at 5 sets index 5. The service's
     * playback state is copied onto the new playlist before it is set.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoadedStatic();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keep the track the service is currently on.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid in the new playlist, such as -1 after a failed
                    // lookup, leaves the new playlist's cursor untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev130378.app232694.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev130378.app232694.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to playlist manager broadcasts. LOADED and EXPANDED take the manager's current
     * playlist, reset repeat to OFF, apply the persisted shuffle order, sync it to the service and
     * refresh the list. NOT_LOADED starts an expansion, SAVED needs no action, and ERROR hides the
     * progress only for an expansion error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app232694.Radio180380.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                boolean defaultToFirstTrack = false;
                // Decided before the local playlist is replaced: the new playlist is given to the
                // service when the service has none or holds the old local one.
                if ((audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist))) {
                    defaultToFirstTrack = true;
                }
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.PlayOrder shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Radio180380_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The repeat mode is reset to OFF on every load, whatever the persisted repeat
                    // preference says.
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeat;
                    playlist.playOrder = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Refresh the list
                    refreshList();

                    // The loaded playlist is written back through the manager straight away.
                    savePlaylist();

                    if (defaultToFirstTrack) {
                        audioService
                                .setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // After loading, the now-playing area and the paused blink are refreshed; the
                    // expanded path skips this and instead hides the refresh progress.
                    updateNowPlayingUi();

                    if ((audioService != null) && isPlaylistActive() && (audioService
                            .getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }

            } else if ("com.mivorio.dev130378.app232694.Radio180380.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // Create and expand it.
                expandPlaylist();

            } else if ("com.mivorio.dev130378.app232694.Radio180380.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean defaultToFirstTrack = false;
                if ((audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist))) {
                    defaultToFirstTrack = true;
                }
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.PlayOrder shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Radio180380_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeat;
                    playlist.playOrder = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Refresh the list
                    refreshList();

                    if (defaultToFirstTrack) {
                        audioService
                                .setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshProgress();
            } else if ("com.mivorio.dev130378.app232694.Radio180380.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev130378.app232694.Radio180380.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent
                        .getStringExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus; only
                    // ERROR_EXPANDING has a visible effect.
                    PlaylistStatus currentStatus = PlaylistStatus.valueOf(status);
                    switch (currentStatus) {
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

    /**
     * Publishes a new, empty expandable playlist as the manager's current playlist, then asks the
     * manager to fill it from the four resource arrays and save it under the playlist file name;
     * the result comes back as a PLAYLIST_EXPANDED broadcast. The progress is shown while it runs.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app232694.Radio180380.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio180380_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = PLAYLIST_DIRECTORY + '/' + PLAYLIST_FILE;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.playOrder = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Playlist expandablePlaylist = expander.build();
        Radio180380_PlaylistManager.setCurrentPlaylist(expandablePlaylist);
        intent.putExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio180380_track_files);
        intent.putExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio180380_track_titles);
        intent.putExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio180380_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio180380_track_types);
        intent.putExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra(
                "com.mivorio.dev130378.app232694.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps in the current playlist, then
     * scrolls back to the row saved by savePlaybackState. Auto-play happens here only with a
     * connected service, and only when the service is stopped or is paused on a different
     * playlist; for example a service paused on this same playlist keeps its paused track. The
     * auto-play track is consumed either way, and autoPlayPending is cleared whenever the service
     * is present.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio180380));
        } else {
            PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (listAdapter != null) {
                listAdapter.setPlaylist(playlist);
            }
        }

        // Restore the saved list position.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int top = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(top);
            }
        }

        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean isSamePlaylist = playlist.isSameAs(servicePlaylist);
                    boolean shouldAutoplay = (audioService.isStopped() || ((audioService.isPaused()) && !isSamePlaylist));
                    if (shouldAutoplay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean isSamePlaylist = playlist.isSameAs(servicePlaylist);
                    boolean shouldAutoplay = (audioService.isStopped() || ((audioService.isPaused()) && !isSamePlaylist));
                    if (shouldAutoplay) {
                        playTrack(0);
                    }
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Publishes the activity's playlist as the manager's current playlist before sending the SAVE
     * request, since the request carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app232694.Radio180380.PlaylistManager.action.SAVE", null,
                this, Radio180380_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio180380_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Applies audio service broadcasts to the controls, but only while the service holds this
     * screen's playlist; everything else is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistActive()) {
                return;
            }
            if ("com.mivorio.dev130378.app232694.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev130378.app232694.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // valueOf throws for a state name that is not a PlaybackState.
                AudioService.PlaybackState playbackState =
                        AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Playing refreshes the now-playing area, shows pause and stops the blink with
                    // the time forced visible.
                    case Playing: {
                        updateNowPlayingUi();

                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    }
                    // Paused shows play and starts the blink.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    // Preparing shows the service's now-playing text and pause, and resets the
                    // time to zero before the new track starts.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // Stopped resets the seek bar and time, shows play and stops the blink; the
                    // title is blanked unless it already shows the no_track text.
                    case Stopped: {
                        if (progressBar == null) {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        // Clear the status unless it is the "no track" text.
                        if (statusText != null) {
                            String onLoadedMessage =
                                    getString(R.string.no_track);
                            if (!statusText.equals(onLoadedMessage)) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }

                // Every state change redraws the list so row indicators follow the playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev130378.app232694.broadcast.POSITION_CHANGED".equals(action)) {
                // The position comes from the SEEK_POSITION extra, 0 when missing.
                if (progressBar != null) {
                    final int seekPosition =
                            intent.getIntExtra("com.mivorio.dev130378.app232694.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    final int seekPosition =
                            intent.getIntExtra("com.mivorio.dev130378.app232694.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev130378.app232694.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text becomes the no_track string; a non-empty text is
                // blanked while the service is stopped, unless the title already shows no_track.
                String message = intent.getStringExtra("com.mivorio.dev130378.app232694.extra.NOW_PLAYING_TEXT");
                if ((message != null) && (message.length() != 0)) {
                    // While stopped, keep the status blank unless it shows the "no track" text.
                    if ((audioService != null)
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null)
                            && !statusText.equals(getString(R.string.no_track))) {
                        message = "";
                    }
                } else {
                    message = getString(R.string.no_track);
                }
                setTrackTitle(message);

            } else if ("com.mivorio.dev130378.app232694.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev130378.app232694.broadcast.ERROR".equals(action)) {
                // Service errors are shown in the title line.
                String message = intent.getStringExtra("com.mivorio.dev130378.app232694.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Acts only while the service holds this screen's playlist. With a track, the title is set
     * only when the title view is not cached, which is the case after onStop or playTrack, the
     * time comes from the service position, and the progress runnable is started one second later
     * if playing. The play and pause buttons are updated in every active case.
     */
    private void updateNowPlayingUi() {
        if ((audioService != null) && isPlaylistActive()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                final int seekPosition = audioService.getPosition();
                String timeCurrent = "0:00";
                if (seekPosition != -1) {
                    timeCurrent = TimeFormatter.format(seekPosition);
                }
                setCurrentTimeText(timeCurrent);

                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * True only with a connected service whose playlist equals this screen's, by the playlist's
     * own isSameAs check.
     */
    private boolean isPlaylistActive() {
        return (audioService != null) && (playlist != null)
                && playlist.isSameAs(audioService.getPlaylist());
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Each entry uses the position as its item id and the action as its group, matching
     * onContextItemSelected. Track info is added only for a non-null item, and the ringtone entry
     * also needs a phone service. An invalid position gives an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundAllowed) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundAllowed) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Negative positions are ignored; any other tap plays that row.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.trackEvent(ANALYTICS_SCREEN_NAME, ACTION_PLAY,
                "Radio180380");
    }

    /**
     * statusText is stored even when the view cannot be found, so it is still saved and restored.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Looks up the time view once and caches it; text is dropped while the view is missing.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Moves the local cursor, then plays only when the adapter has an item at that position and
     * the service is connected. Clearing the cached title view makes updateNowPlayingUi set the
     * title again. When the service is not bound, the same play intent is used to bind, so the
     * connection callback refreshes the screen.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (listAdapter != null ? (AudioItem) listAdapter.getItem(position) : null);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra(EXTRA_TRACK_INDEX, position);
                startService(intent);
                trackTitleView = null;

                // Bind if not bound
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                } else {
                    updateNowPlayingUi();
                }
            }
        }
    }

    /**
     * Accepts ringtone types after mapping, so 1, 2 and 4 are valid and anything else, including
     * 3, throws IllegalArgumentException; for example 4 gives the alarm_sound string.
     */
    private String getRingtoneTypeName(int type) {
        final int resId;
        switch (type) {
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case 4: {
                resId = R.string.alarm_sound;
                break;
            }
            case 2: {
                resId = R.string.notification_sound;
                break;
            }
            case 1: {
                resId = R.string.ringtone;
                break;
            }
        }
        String name = getString(resId);
        return name;
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid, that the item is not a live stream and, for type 1, that the device has a phone
     * service; each failed check shows a toast. When all pass it starts SetRingtoneService with
     * the item, the playlist folder and the type.
     */
    private void startSetRingtone(int trackIndex, int type) {
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState());
        if (mounted) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(trackIndex) ? playlist
                        .getItem(trackIndex) : null);
                if (item == null) {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                } else {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                    if (!hasPhoneService() && (type == 1)) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra(
                                "com.mivorio.dev130378.app232694.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra(
                                "com.mivorio.dev130378.app232694.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra(
                                "com.mivorio.dev130378.app232694.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                    }
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Empty and null messages are skipped; otherwise the one cached Toast gets the new text and is
     * shown again.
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
     * Background pass that reconciles each playlist item's cache record with the files on disk and
     * the service's playback state, returning whether any record changed so onPostExecute can
     * redraw the list. It reads the owning activity's fields from the background thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio180380 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
                // Cached files count as usable only while NetworkChecker.isWifi is true, and
                // queued items are downloaded only while NetworkChecker.isDownloadAllowed is true.
                boolean cacheAvailable = NetworkChecker.isWifi();
                boolean downloadAllowed = NetworkChecker.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean serviceActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is on another playlist, the empty item stands in for the
                    // current item, so no row matches as current.
                    AudioItem currentItem = serviceActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int audioCount = activity.playlist.size();
                    changed = false;
                    for (int j = 0; j < audioCount && !isCancelled(); j++) {
                        AudioItem item = activity.playlist.getItem(j);
                        if (item != null) {
                            String id = item.url;
                            boolean isCurrent = item.isSameTrack(currentItem);
                            if (activity.audioCacheService.isTracked(id)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(id);
                                // A record flagged as cached loses its flag when its file is
                                // missing or not usable; a DOWNLOADED record without the flag
                                // gains it when the file is usable and is reset to NONE otherwise.
                                if (cacheItem.cached) {
                                    if (!(cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(id, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(id, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are downloaded only when downloading is allowed and
                                // the item is downloadable and not a live stream; rows marked
                                // PLAYING or STREAMING that are not the service's current track
                                // are set to STOPPED.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.url);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!serviceActive || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and no change in any other
                            // state.
                            if (serviceActive && isCurrent) {
                                AudioCacheService cacheService;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheService = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheService = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheService = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setItemStatus(id, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the cached flag and the DOWNLOADED state are
                    // reconciled against the files; playback states are left alone.
                    int audioCount = activity.playlist.size();
                    changed = false;
                    for (int j = 0; j < audioCount && !isCancelled(); j++) {
                        AudioItem item = activity.playlist.getItem(j);
                        if (item != null) {
                            String id = item.url;
                            if (activity.audioCacheService.isTracked(id)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(id);
                                if (cacheItem.cached) {
                                    if (cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(id, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(id, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // The result is boxed because the task's type parameters are raw Objects.
            return new Boolean(changed);
        }

        /**
         * The list is redrawn only for a task that was not cancelled and reported a change.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean refreshList = (Boolean) result;
            if (!isCancelled() && refreshList && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
