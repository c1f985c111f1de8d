/*
 * Shows a playlist of radio tracks in a RecyclerView with play, pause and stop controls, and
 * drives playback through a bound AudioService. When the track list is expandable, the playlist
 * comes from a separate playlist manager service: LOAD, SAVE and EXPAND requests go out as
 * intents, and the answers come back as local broadcasts that replace the playlist, reconcile it
 * with the service's own playlist and redraw the list. Otherwise the playlist is built straight
 * from resource arrays. The first service connection or list refresh runs a one-time auto-play.
 * Player broadcasts drive the title, elapsed time, blinking and button visibility. Context menu
 * entries route by group id to sound setting (behind a write-settings then storage permission
 * chain), sharing, a track info dialog and cache downloads.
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
 * Acts as the click listener for the control buttons and as both the item-click and context-menu
 * listener of PlaylistAdapter; refreshList passes this same instance for all three roles.
 */
public class Radio32424 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    /**
     * Passed on every LOAD, SAVE and EXPAND intent and to createLoadIntent, so loading, saving and
     * expanding all work on one stored playlist file.
     */
    private static final String PLAYLIST_FILENAME = "Radio32424_playlist.json";
    /**
     * Assigned as the expander name in both playlist build paths (expandPlaylist and the
     * non-expandable branch of onCreate), so both produce playlists with the same name.
     */
    private final static String PLAYLIST_STORAGE_NAME = "Radio32424/radio_playlist_232694_130378_32424";
    private AudioService audioService;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private int toolbarColor;
    /**
     * Starts at -1; onCreate fills it from AppUtils.getAccentColor only while it is still -1. It
     * is later handed to AppUtils.getAppName to build the fallback share text.
     */
    int appId = -1;
    private Playlist playlist;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none was requested.
     * autoPlayOnce consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * True only on a fresh creation (no saved state) that was not opened from a notification;
     * autoPlayOnce clears it after its first run, so the default first-track auto-play happens at
     * most once.
     */
    private boolean autoPlayPending;
    private boolean playlistExpandable;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item is kept; it is saved and restored
     * with the instance state under "NeedRefreshAction".
     */
    private boolean needRefresh;
    private boolean blinkOn;
    /**
     * serviceBound is set by onServiceConnected, and serviceBinding is set just before
     * bindService. onStart binds only when both are false, so a second onStart before the
     * connection arrives does not bind twice. onStop resets both after unbinding.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private LocalBroadcastManager localBroadcast;
    /**
     * Set by startRefresh when the refresh menu item does not exist yet; onCreateOptionsMenu
     * checks it and starts the progress indicator once the item is available.
     */
    private boolean progressWhenReady;
    private MenuItem refreshItem;

    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean configChanging;

    private PlayerPreference playerType = PlayerPreference.STREAM;
    /**
     * pendingRequestCode holds 1, 2 or 3 for ringtone, notification or alarm, and
     * pendingPermissionType holds the playlist index of the chosen row. Both are -1 when nothing
     * is pending, and every exit of the permission flow (grant, refusal, cancel, settings result)
     * resets them to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionType = -1;
    /**
     * Created with the no-argument constructor while the activity is being built, so it posts to
     * the thread that created the activity; showTrackInfo and onPrepareDialog use it to run dialog
     * work there.
     */
    private final Handler handler = new Handler();
    private TextView trackTitleView;

    /**
     * Registered in onStart for the two SetRingtoneService actions and unregistered in onStop.
     * Both actions end the method without touching the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app232694.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            if ("com.mivorio.dev130378.app232694.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Gives the repeat mode that the playlist receiver assigns to every playlist it loads or
     * expands.
     */
    private static Playlist.RepeatMode RepeatModeOff() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Lowercases "Radio" and appends "_event", which yields "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text for one item. It starts from the title, adds a parenthesised list of
     * whichever of album, artist and year are non-empty, and appends the URL for web items. With
     * no title it uses the bare URL. The result is wrapped in the listening_to string, so a null
     * item still yields that string filled with "". Example: title "Song", empty album, artist
     * "Band", year "1999" gives "Song (Band, 1999)".
     */
    private String nowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                // The parentheses are added only when at least one of the three extras exists, so
                // a title with none of them stays bare rather than becoming "Song ()".
                if (haveAlbum || haveArtist || haveYear) {
                    String extra = title + " (";
                    // The first extra present opens the list without a comma and each later one is
                    // prefixed with ", ". Example: album "A", empty artist, year "2001" gives "(A,
                    // 2001)".
                    if (haveAlbum) {
                        extra += album;
                        if (haveArtist) {
                            extra += ", " + artist;
                        }
                        if (haveYear) {
                            extra += ", " + year;
                        }
                    } else if (haveArtist) {
                        extra += artist;
                        if (haveYear) {
                            extra += ", " + year;
                        }
                    } else if (haveYear) {
                        extra += year;
                    }
                    extra += ")";
                    title = extra;
                }
                // For web items the URL follows the formatted title after one space, so the shared
                // text carries the link.
                if (item.isWebUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }
                nowPlayingText = title;
            } else {
                // No title: the URL becomes the whole text, and an item with neither title nor URL
                // leaves the text empty.
                String url = item.url;
                if (url != null && url.length() > 0) {
                    nowPlayingText = item.url;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Entry point for setting a sound once write-settings access is settled. It stores the request
     * as pending, then checks WRITE_EXTERNAL_STORAGE. If the permission is missing, it either
     * explains first or asks directly; the answer arrives in onRequestPermissionsResult under the
     * same request code. If the permission is held, it maps code 1, 2 or 3 to the RingtoneManager
     * type and calls setAsSound with the row index in which.
     */
    private void checkAndSetSound(int requestCode, int which) {
        pendingRequestCode = requestCode;
        pendingPermissionType = which;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // The platform asks for a rationale once the user has refused before. The dialog's OK
            // button requests the permission using the stored pendingRequestCode, because the
            // listener's own which parameter shadows the method's argument.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String reason = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                //Pressed ok
                                ActivityCompat.requestPermissions(Radio32424.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            // Cancel deliberately falls through to default, so any button other
                            // than OK clears the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                                //Pressed cancel
                            default:
                                pendingRequestCode = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                };
                // Back-press or outside-touch dismissal fires no button click, so this listener
                // clears the pending request in that case too.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPermissionType = -1;
                    }
                };
                showPermissionDialog(reason, dialogClickListener, cancelListener);
            } else {
                // No rationale needed: the request goes straight out, and the pending fields stay
                // set until onRequestPermissionsResult clears them.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // The permission is already held. Codes 1, 2 and 3 become TYPE_RINGTONE,
            // TYPE_NOTIFICATION and TYPE_ALARM; any other code sets nothing.
            int type;
            switch (requestCode) {
                case 1:
                    type = RingtoneManager.TYPE_RINGTONE;
                    setAsSound(which, type);
                    break;

                case 2:
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    setAsSound(which, type);
                    break;

                case 3:
                    type = RingtoneManager.TYPE_ALARM;
                    setAsSound(which, type);
                    break;

                default:
                    break;

            }

            // The work was done synchronously above, so the pending request is cleared here.
            // onActivityResult also reaches this method when the pending fields were set by
            // requestWriteSettings.
            pendingRequestCode = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * The same click listener serves both buttons; callers tell OK from Cancel through the which
     * argument, and the cancel listener covers dismissal without a button.
     */
    private void showPermissionDialog(String reason, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(reason)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Asks the playlist manager to load the stored file. maxAge is a limit in milliseconds:
     * onCreate passes 86,400,000 (24*60*60*1000, one day) or 0. The manager answers with
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver fall back to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev130378.app232694.Radio32424.PlaylistManager.action.LOAD", null, this, Radio32424_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The pause button shows only when force is true and the service holds this playlist; in every
     * other case play is visible and pause is gone. Both buttons are looked up lazily and cached,
     * and a missing view is simply skipped.
     */
    private void updateControls(boolean force) {
        boolean playing = false;
        if (force == true) {
            if (isPlayingThisPlaylist()) {
                playing = true;
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Ignores every broadcast while the service's playlist is not this activity's, so another
     * screen's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev130378.app232694.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev130378.app232694.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app232694.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the exact name of a PlaybackState constant, because enum
                // valueOf throws for any other string, including null.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // A new track is starting: the title comes from the service, time resets to
                    // 0:00, the seek bar to 0, and the time text starts blinking.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }

                    // While playing, updateNowPlaying refreshes the position and schedules the
                    // progress updater, and blinking restarts with the time text shown.
                    case Playing:
                        updateNowPlaying();
                        updateControls(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Pause stops the blink timer and shows the play button.
                    case Paused:
                        updateControls(false);
                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                        break;

                    // The seek bar is looked up again because onStop nulls it. The title is
                    // cleared unless it already reads no_track, so a stopped player does not keep
                    // showing the last track's name.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updateControls(false);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                // Rows are redrawn after every state broadcast so each row's play state matches
                // the service; recyclerView is set in onCreate before any receiver is registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev130378.app232694.broadcast.POSITION_CHANGED".equals(action)) {
                // Both branches update the time text from the same SEEK_POSITION extra (0 if
                // missing); only the first also moves the seek bar.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app232694.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app232694.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev130378.app232694.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev130378.app232694.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A real text is blanked when the service is stopped
                // and the title is not no_track, which keeps the Stopped branch's cleared title
                // from being overwritten.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            } else if ("com.mivorio.dev130378.app232694.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev130378.app232694.broadcast.ERROR".equals(action)) {
                // An error message replaces the title only when the broadcast carries one.
                String error = intent.getStringExtra("com.mivorio.dev130378.app232694.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Last text passed to setTrackTitle. It is saved in the instance state under "StatusText" and
     * compared against no_track by the player receiver.
     */
    private String statusText;

    /**
     * The view is found lazily. onStop and playTrack reset trackTitleView to null, which makes
     * updateNowPlaying rewrite the title on its next call.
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's answers: loaded, not loaded, expanded, saved and error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app232694.Radio32424.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local playlist is replaced, so it compares the service's
                // playlist with the previous local one. It is also true when the service has no
                // playlist, which lets the new one be handed over below.
                boolean sameAsService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = RepeatModeOff();
                Playlist.PlayOrder playOrder = getPlayOrder();

                // The manager publishes its result through a static getter rather than the intent.
                // A null result leaves the current playlist and the list unchanged.
                Playlist newPlaylist = Radio32424_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    // Decides whether the service should take the new playlist. When the service's
                    // playlist does not match but isSameAs reports the same list, the play
                    // position is carried over. Example: the service is at index 4, but the item
                    // there is not the service's current item, so the current item is searched in
                    // the new list by item and then by URL. A different list leaves attach false,
                    // and the service keeps its own.
                    if (audioService != null && newPlaylist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean attach = true;
                        if (servicePlaylist != null) {
                            Playlist.ensureLoadedStatic();
                            if (!servicePlaylist.matches((Object) playlist)) {
                                if (servicePlaylist.isSameAs(newPlaylist)) {
                                    int lastPlayedIndex = servicePlaylist.getCurrentIndex();
                                    if (lastPlayedIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(lastPlayedIndex), audioService.getCurrentItem())) {
                                        AudioItem lastPlayedItem = audioService.getCurrentItem();
                                        if (lastPlayedItem != null) {
                                            lastPlayedIndex = newPlaylist.indexOf(lastPlayedItem);
                                            if (lastPlayedIndex == -1) {
                                                lastPlayedIndex = newPlaylist.indexOf(lastPlayedItem.url);
                                            }
                                        } else {
                                            lastPlayedIndex = -1;
                                        }
                                    }
                                    // An index of -1, or one outside the new list, leaves the new
                                    // playlist's current index untouched.
                                    if (newPlaylist.isValidIndex(lastPlayedIndex)) {
                                        newPlaylist.setCurrentIndex(lastPlayedIndex);
                                    }
                                } else {
                                    attach = false;
                                }
                            }
                            // The new playlist takes over the service's playback state, so rows
                            // drawn from it show the right play or pause marker.
                            if (attach) {
                                newPlaylist.playerState = audioService.getPlaybackState();
                            }
                        }
                        if (attach) {
                            audioService.setPlaylist(newPlaylist);
                            audioService.playerType = 3;
                        }
                    }
                    // refreshList may trigger auto-play, so it runs before the playlist is saved
                    // and before the service is reassigned when it held the previous copy.
                    refreshList();
                    savePlaylistState();
                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    // Auto-play or reattachment may leave the service paused on this playlist;
                    // blinking is stopped so the time text stays steady.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                    }
                }
            } else if ("com.mivorio.dev130378.app232694.Radio32424.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be loaded, so the list is rebuilt from the resource
                // arrays through the manager.
                expandPlaylist();
            } else if ("com.mivorio.dev130378.app232694.Radio32424.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same reconciliation as for a loaded playlist, but with no save, because the
                // expand intent asked the manager to save afterwards. stopRefresh runs even when
                // no playlist came back, so the progress indicator always collapses.
                boolean sameAsService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = RepeatModeOff();
                Playlist.PlayOrder playOrder = getPlayOrder();

                Playlist newPlaylist = Radio32424_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    if (audioService != null && newPlaylist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean attach = true;
                        if (servicePlaylist != null) {
                            Playlist.ensureLoadedStatic();
                            if (!servicePlaylist.matches((Object) playlist)) {
                                if (servicePlaylist.isSameAs(newPlaylist)) {
                                    int lastPlayedIndex = servicePlaylist.getCurrentIndex();
                                    if (lastPlayedIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(lastPlayedIndex), audioService.getCurrentItem())) {
                                        AudioItem lastPlayedItem = audioService.getCurrentItem();
                                        if (lastPlayedItem != null) {
                                            lastPlayedIndex = newPlaylist.indexOf(lastPlayedItem);
                                            if (lastPlayedIndex == -1) {
                                                lastPlayedIndex = newPlaylist.indexOf(lastPlayedItem.url);
                                            }
                                        } else {
                                            lastPlayedIndex = -1;
                                        }
                                    }
                                    if (newPlaylist.isValidIndex(lastPlayedIndex)) {
                                        newPlaylist.setCurrentIndex(lastPlayedIndex);
                                    }
                                } else {
                                    attach = false;
                                }
                            }
                            if (attach) {
                                newPlaylist.playerState = audioService.getPlaybackState();
                            }
                        }
                        if (attach) {
                            audioService.setPlaylist(newPlaylist);
                            audioService.playerType = 3;
                        }
                    }
                    refreshList();
                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefresh();
            } else if ("com.mivorio.dev130378.app232694.Radio32424.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev130378.app232694.Radio32424.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS names a PlaylistStatus constant; valueOf throws on any other name. Only
                // ERROR_EXPANDING has visible handling, collapsing the refresh indicator that
                // expandPlaylist started.
                String statusName = intent.getStringExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefresh();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Checks, in order: external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and a ringtone is only set on a device with telephony. Each
     * failure shows a toast and stops. On success SetRingtoneService receives the item, the
     * playlist folder and the type. soundTypeName throws for types other than the three, and every
     * caller passes one of them.
     */
    private void setAsSound(int itemIndex, int ringtoneType) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED; any other storage state, such as
        // removed or read-only, refuses the request.
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            String toastText = getString(R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType));
            Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(itemIndex)) {
                item = playlist.getItem(itemIndex);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    String toastText = getString(R.string.unable_to_set_live_stream, soundTypeName(ringtoneType));
                    Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
                    return;
                }
                // Ringtones need a phone radio; notification and alarm sounds pass this check on
                // any device.
                if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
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
    }

    /**
     * Only PHONE_TYPE_NONE counts as no phone; a missing TelephonyManager is treated as a phone.
     */
    private boolean isPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            }
        }
        return true;
    }

    /**
     * Gives the localized name used in setAsSound's failure toasts; any value other than the three
     * RingtoneManager types throws IllegalArgumentException.
     */
    private String soundTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * The SAVE intent carries only the file name; the playlist itself is handed to the manager
     * through setCurrentPlaylist before the service is started.
     */
    private void savePlaylistState() {
        Intent intent = new Intent("com.mivorio.dev130378.app232694.Radio32424.PlaylistManager.action.SAVE", null, this, Radio32424_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio32424_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Records the first fully visible row, with -1 (no row fully visible, as in an empty list)
     * stored as 0, plus the playlist's player state and current index. These go into the
     * activity's own preferences, not the getPrefs file. commit writes synchronously, so the
     * values are in place before onPause returns; refreshList reads listIndex back.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", position);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Starts a rebuild of the playlist from the resource arrays. The expander is built without
     * loadTracks and published as the manager's current playlist; the intent passes the four array
     * ids, the file name and a request to save after expanding. The manager answers with
     * PLAYLIST_EXPANDED or ERROR, and startRefresh shows progress until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app232694.Radio32424.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio32424_PlaylistManager.class);
        // Name, source, order, repeat mode and id match the playlist built directly in onCreate,
        // so both paths produce playlists that carry the same identity fields.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = PLAYLIST_STORAGE_NAME;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.playOrder = getPlayOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Playlist newPlaylist = expander.build();
        Radio32424_PlaylistManager.setCurrentPlaylist(newPlaylist);
        intent.putExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.FILES_RES_ID", R.array.Radio32424_track_files);
        intent.putExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio32424_track_titles);
        intent.putExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio32424_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio32424_track_types);

        intent.putExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefresh();
    }

    @Override
    public void onClick(View controlView) {
        if (controlView != null) {
            int id = controlView.getId();
            if (id == R.id.play) {
                // Play only works with a bound service. It hands the whole playlist over and
                // starts at the playlist's current index, or at 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev130378.app232694.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev130378.app232694.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio32424");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist, the service moves to the previous track.
                // Otherwise only the local selection moves and the list redraws, without starting
                // playback.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // Same split as previous: the service advances when it holds this playlist;
                // otherwise the local playlist steps with MANUAL advance and only the list
                // changes.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.Advance.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Anything other than SEQUENTIAL, including SHUFFLE, switches back to SEQUENTIAL,
                // so the button toggles between the two orders.
                if (getPlayOrder() == Playlist.PlayOrder.SEQUENTIAL) {
                    setPlayOrder(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlayOrder(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to
                // OFF; without a playlist the cycle starts from OFF.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio32424_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    static private MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the code requestWriteSettings uses for the system settings screen. When write
        // access is now granted and a request is pending, the sound flow resumes at the
        // storage-permission step; otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPermissionType != -1) {
                    checkAndSetSound(pendingRequestCode, pendingPermissionType);
                }
            } else {
                pendingRequestCode = -1;
                pendingPermissionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23) there is no runtime write-settings check, so access is
        // treated as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Each context item's id is the row index (see onCreateItemContextMenu) and its group id picks
     * the action; an id of -1 goes to the superclass. Sound groups 1 to 3 are gated by their
     * enabled flags and go through write-settings access first, then storage permission.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        boolean handled = true;
        switch (item.getGroupId()) {
            case 1:
            {
                if (ringtoneEnabled == true) {
                    if (canWriteSettings()) {
                        checkAndSetSound(1, index);
                    } else {
                        requestWriteSettings(1, index);
                    }
                }
                break;
            }

            case 2:
            {
                if (notificationEnabled == true) {
                    if (canWriteSettings()) {
                        checkAndSetSound(2, index);
                    } else {
                        requestWriteSettings(2, index);
                    }
                }
                break;
            }

            case 3:
            {
                if (alarmEnabled == true) {
                    if (canWriteSettings()) {
                        checkAndSetSound(3, index);
                    } else {
                        requestWriteSettings(3, index);
                    }
                }
                break;
            }

            // Sharing builds the text from the row's item with nowPlayingText; a missing playlist
            // or item shows a toast instead of starting a share.
            case 4:
            {
                if (shareEnabled == true) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item2 = null;
                        item2 = playlist.getItem(index);
                        if (item2 != null) {
                            String title = nowPlayingText(item2);
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to, AppUtils.getAppName(this, appId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            int resId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        int resId = R.string.error_no_playlist;
                        Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }

            // Stores the row's item as pendingItem and opens the progress dialog; onPrepareDialog
            // for id 3 then starts the metadata fetch for that item.
            case 6:
            {
                if (playlist != null) {
                    final AudioItem item2 = playlist.getItem(index);
                    if (item2 != null) {
                        item2.type.isLiveStream();
                        pendingItem = item2;
                        showDialog(3);
                    }
                }
                break;
            }

            // Queues a download that starts playback when it finishes. The play intent is wrapped
            // in a PendingIntent with a fresh IdGenerator request code, so it is not merged with
            // earlier ones that differ only in extras. It also carries a PendingIntent that
            // reloads the stored playlist. With the cache service bound, the download is queued
            // directly; otherwise a DOWNLOAD intent with AUTOPLAY true is sent.
            case 11:
            {
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(index);
                    if (cacheItem != null) {
                        if (cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                            final int notificationId = IdGenerator.next();
                            final Playlist playable = playlist;
                            final AudioItem playableItem = cacheItem;
                            final Intent playIntent = new Intent("com.mivorio.dev130378.app232694.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev130378.app232694.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev130378.app232694.extra.PLAYER_TYPE", 3);
                            if (playable != null) {
                                playIntent.putExtra("com.mivorio.dev130378.app232694.extra.PLAYLIST_ID", playable.id);
                            }
                            playIntent.putExtra("com.mivorio.dev130378.app232694.extra.PLAYLIST_MANAGER_PREFIX", Radio32424_PlaylistManager.getActionPrefix());
                            String title = playableItem.title;
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev130378.app232694.extra.TITLE", title);
                            }

                            Intent sourcePlaylistLoadIntent = Radio32424_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            PendingIntent playlistLoadIntent = PendingIntent.getService(this, IdGenerator.next(), sourcePlaylistLoadIntent, 0);
                            playIntent.putExtra("com.mivorio.dev130378.app232694.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);

                            final PendingIntent pending = PendingIntent.getService(this, notificationId, playIntent, 0);
                            // The download is queued only when the PendingIntent was created;
                            // otherwise the user sees the audio-service error toast.
                            if (pending != null) {
                                if (cacheService != null) {
                                    cacheService.queueDownload(cacheItem.url, false, true, pending);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev130378.app232694.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev130378.app232694.extra.FROM_URI", cacheItem.url);
                                    intent.putExtra("com.mivorio.dev130378.app232694.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev130378.app232694.extra.AUTOPLAY_INTENT", pending);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Radio", "Play", "Radio32424");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            }

            // Download without auto-play, offered for downloadable items that are not live
            // streams; it uses the bound cache service or falls back to a DOWNLOAD intent with
            // AUTOPLAY false.
            case 12:
            {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null) {
                        if (item2.isDownloadable() && !item2.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item2.url);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev130378.app232694.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev130378.app232694.extra.FROM_URI", item2.url);
                                intent.putExtra("com.mivorio.dev130378.app232694.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            }

            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
            {
                if (playlist != null) {
                    if (cacheService != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            cacheService.cancelDownload(item2.url);
                        }
                    }
                }
                break;
            }

            // Both groups start the chosen row exactly as a row tap does.
            case 14:
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio32424");
                break;
            case 16:
                // Pause and stop only act when this playlist is the one loaded in the service and
                // the index is the current one.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    // Auto-resume is switched off before pausing so the service does not restart
                    // the track by itself.
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Restarts the row from zero. For the row the service is playing, it seeks to 0 and
            // resets the stored cache position. For any other row, it only resets the cache
            // position, which needs the bound cache service. The list redraws only when one of
            // these happened.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean started = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.getItemUri(index), 0);
                        }
                        started = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.getItemUri(index), 0);
                            started = true;
                        }
                    }
                    if (started) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the row's cached file, through the bound service or a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(item2.url);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev130378.app232694.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app232694.extra.FROM_URI", item2.url);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio32424_activity_title);

        // Replaces the stub with the radio controls; NO_ID lets the inflated root keep the id from
        // its own layout. An inflation that yields null hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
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
        // setHasFixedSize tells RecyclerView that content changes do not alter its size, so
        // adapter updates skip a full relayout.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appId == -1) {
            appId = AppUtils.getAccentColor(this);
        }
        boolean exitedAudioActivity = false;
        // A saved pendingItem means a track-info fetch was under way when the activity was
        // destroyed; exitedAudioActivity then forces a load with max age 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                exitedAudioActivity = true;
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
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play is only armed on a genuine first launch; rotations and notification taps do
        // not restart playback.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // If the manager is idle, an expandable list is loaded from the stored file (expanding if
        // that fails), and a fixed list is built from the resource arrays at once. If the manager
        // is already busy, no new request is made: the flags are recomputed only on a fresh start,
        // and the spinner resumes if it is expanding. The result arrives through the broadcast
        // receiver registered in onStart.
        if (!Radio32424_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio32424_track_types, R.array.Radio32424_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long maxAge;
                if (!showingTrackInfo && !exitedAudioActivity) {
                    // 24*60*60*1000 = 86,400,000 ms, one day. Max age 0 is used when the track
                    // info dialog was open or a fetch was pending.
                    maxAge = 24 * 60 * 60 * 1000;
                } else {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = PLAYLIST_STORAGE_NAME;
                expander = expander.loadTracks(this, R.array.Radio32424_track_files, R.array.Radio32424_track_titles,
                        R.array.Radio32424_track_descriptions, R.array.Radio32424_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.playOrder = getPlayOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio32424_track_types, R.array.Radio32424_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio32424_PlaylistManager.isExpanding(this)) {
                startRefresh();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyTheme to take the text color from the toolbar theme instead of a palette
        // swatch.
        applyTheme(-1);
    }

    /**
     * Contents of the track info dialog: filled by showTrackInfo, read by onPrepareDialog for id
     * 2, and carried across recreation through the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * True while the track info dialog is meant to be open; the OK button and cancel both clear
     * it, and a true value restored in onCreate makes the playlist load use max age 0.
     */
    boolean showingTrackInfo;

    private View trackInfoView;

    /**
     * Managed dialogs: Activity calls this once per id and keeps the dialog, calling
     * onPrepareDialog on every showDialog. Id 2 is the track info dialog, id 3 the indeterminate
     * progress shown while metadata loads.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                // Cancelling the progress dialog aborts the running metadata task and removes the
                // dialog, so the next showDialog(3) builds a fresh one.
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = dlg;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Gate both the context menu entries and their handling: ringtone, notification and alarm
     * entries are off, and sharing is on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Shows share as an always-visible action, or removes it. The refresh item is kept and
     * remembered only when needRefresh is set; a refresh requested before the menu existed starts
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefresh();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running metadata task and drops the service reference so nothing from it reaches
     * a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.share:
                // Prefers the service's now-playing text and appends the current item's URL for
                // web items, skipping a no_track title. Without a service track it formats the
                // playlist's current item. An empty result falls back to listening_to with the app
                // name.
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isWebUrl()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += item2.url;
                    }
                } else if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        AudioItem item2 = playlist.getCurrentItem();
                        nowPlaying = nowPlayingText(item2);
                    }
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, appId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Shuffle items set handled to false, so the superclass also receives them after the
            // order is stored.
            case R.id.shuffle_mode_on:
                setPlayOrder(Playlist.PlayOrder.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlayOrder(Playlist.PlayOrder.SEQUENTIAL, null);
                handled = false;
                break;
            // Repeat items are only handled when a playlist exists; otherwise the superclass gets
            // them.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            // The scroll position is saved before expanding so refreshList can restore it when the
            // expanded playlist arrives.
            case R.id.refresh:
                saveListIndex();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio32424");
                Analytics.logAction("Radio", "Refresh", null);
                break;
            default:
                handled = false;
                break;
        }
        // Items left unhandled here return whatever the superclass reports.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Persists the scroll position and playback position on every pause.
        saveListIndex();
        configChanging = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Uses the same codes 1, 2 and 3 that checkAndSetSound requested with; pendingPermissionType
     * holds the row index. A refusal sets nothing. The pending request is cleared for every code,
     * including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingPermissionType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart: an EXPANDED status starts a new
        // expand, and a SAVED status reloads the file if it is at most one day old.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio32424_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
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
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read only while it is showing; otherwise the last stored
        // offset is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player preference is read again on every start.
        playerType = PodcastPreferences.getPlayerPreference(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // Binds with a START action intent; BIND_AUTO_CREATE creates the service if it is not
            // running. The playback connection then delivers the service and runs auto-play.
            Intent playIntent = new Intent("com.mivorio.dev130378.app232694.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev130378.app232694.extra.PLAYER_TYPE", 3);
            bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null, and onStop nulls
        // the fields after unregistering, so a start never registers a receiver twice.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app232694.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app232694.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app232694.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app232694.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app232694.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcast.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app232694.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app232694.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app232694.Radio32424.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app232694.Radio32424.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app232694.Radio32424.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app232694.Radio32424.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app232694.Radio32424.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, filter);
            }
        }
        // Until the service connects, audioService is null and this call changes nothing;
        // onServiceConnected calls it again.
        updateNowPlaying();
    }

    /**
     * Metadata callbacks end here: the task and pending item are cleared, then the dialog work is
     * posted to the handler. The progress dialog is replaced by the info dialog, whose fields are
     * filled here and shown through onPrepareDialog.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats listenerStats) {
        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String listeners = "";
                    // ListenerStats.empty() is compared by reference, so only stats other than
                    // that instance add the song line and the listener block.
                    if (listenerStats != null && listenerStats != ListenerStats.empty()) {
                        String newLine = System.getProperty("line.separator");
                        String title;
                        if (listenerStats.getSongTitle().length() > 0) {
                            title = item.title + newLine + newLine + listenerStats.getSongTitle();
                        } else {
                            title = item.title;
                        }
                        trackInfoTitle = title;
                        // Builds five lines: status (online when online is non-zero), current and
                        // unique listeners, peak, maximum and bitrate, joined with the platform
                        // line separator.
                        listeners = getString(listenerStats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                                getString(R.string.metadata_current_listeners, listenerStats.currentListeners, listenerStats.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, listenerStats.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, listenerStats.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, listenerStats.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = listeners;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The logged label depends on whether the item's URL still differs from
                    // lastBadHtml.
                    Analytics.logAction("Radio", "Show Track Info", isNewBadHtml(item.url) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }


    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each of the artist, album, year, listener and description sections shows its heading,
        // divider and text only when its string is non-empty and hides all three otherwise.
        // showTrackInfo leaves artist, album and year empty.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String title = trackInfoTitle;
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleView.setText(title);
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling before layout would clamp to the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Starts the fetch that fits the item. Live streams use MetadataFetchTask on the URL,
            // unless the URL equals lastBadHtml, in which case the info shows at once with empty
            // stats. Assets open through the asset manager; other items use FileInfoTask on the
            // URL. Each task's callback ends in showTrackInfo.
            if (pendingItem != null) {
                if (pendingItem.type.isLiveStream()) {
                    AudioItem item = pendingItem;
                    if (isNewBadHtml(item.url)) {
                        pendingItem = item;
                        TrackInfoDownloadCallback callback = new TrackInfoDownloadCallback(this, item);
                        MetadataFetchTask metadataFetchTask = new MetadataFetchTask(callback);
                        metadataTask = metadataFetchTask;
                        metadataFetchTask.execute(new String[]{item.url});
                    } else {
                        showTrackInfo(item, ListenerStats.empty());
                    }
                } else {
                    AudioItem item = pendingItem;
                    pendingItem = item;
                    if (item.isAsset()) {
                        TrackInfoMetadataCallback callback = new TrackInfoMetadataCallback(this, item);
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        metadataTask = assetInfoTask;
                        try {
                            String path = item.url;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // A non-empty playlist folder is prefixed to the asset path. Example:
                            // folder "tracks" and URL "a.mp3" open "tracks/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            AssetFileDescriptor fileDescriptor = getAssets().openFd(path);
                            assetInfoTask.execute(new AssetFileDescriptor[]{fileDescriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoErrorRunnable(this, item));
                            }
                        }
                    }
                    else {
                        TrackInfoMetadataCallback callback = new TrackInfoMetadataCallback(this, item);
                        FileInfoTask fileInfoTask = new FileInfoTask(callback);
                        metadataTask = fileInfoTask;
                        fileInfoTask.execute(new String[]{item.url});
                    }
                }
            } else {
                // The progress dialog was shown without an item, for example after a failed
                // restore, so an error runnable is posted and the case is logged.
                if (handler != null) {
                    handler.post(new TrackInfoNullRunnable(this));
                }
                Analytics.logAction("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * volatile makes a write from one thread visible to reads on another; the value is saved and
     * restored under "LastBad7Html".
     */
    volatile String lastBadHtml;
    AudioItem pendingItem;
    MetadataTask metadataTask;
    /**
     * True for any non-null URL other than lastBadHtml; a null URL gives false.
     */
    private boolean isNewBadHtml(String url) {
        if (url != null && !url.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves the expandable playlist unless the manager is already saving or expanding, so it
        // does not queue a save behind one still in progress.
        if (playlistExpandable) {
            boolean saving = Radio32424_PlaylistManager.isSavingOrExpanding(this);
            if (!saving) {
                savePlaylistState();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // After unbinding, both flags are reset so the next onStart binds again.
        if (serviceBound == true) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefresh();
    }

    /**
     * With the menu built, the refresh item's action view is expanded at once; otherwise
     * progressWhenReady defers it to onCreateOptionsMenu.
     */
    private void startRefresh() {
        boolean makeProgress = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            makeProgress = false;
        }
        progressWhenReady = makeProgress;
    }

    /**
     * Collapses the refresh action view if it exists and cancels any deferred start.
     */
    private void stopRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private static boolean blinkSeekBar = true;

    private ServiceConnection playbackConnection = new ServiceConnection(){
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service comes from the binder's serviceRef; its get() may return null, which the
            // later checks allow for.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateNowPlaying();
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.stop();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes this activity's playlist
                // without starting playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                } else {
                    // When the service already holds the same playlist, the activity adopts the
                    // service's instance, so the current index and play state are shared, and the
                    // adapter is pointed at it.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);

                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // The same auto-play as refreshList's, so a connection does not interrupt playback.
                autoPlayOnce();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // On connection the cache service is told its current data file and asked to merge in
            // and delete this activity's cache file.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.requestMergeAndDelete("Radio32424_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Drops the cache callbacks once the cache service is gone.
            cacheCallbacks = null;
        }
    };

    /**
     * Sets the current index, reads the row through the adapter, and does nothing if there is no
     * adapter or item. The whole playlist goes to the service, and a play intent with the index
     * starts it. The title view is reset so updateNowPlaying rewrites the title. Everything after
     * the item lookup needs audioService set; if serviceBound is false at that point, the same
     * intent is used to bind again.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (playlistAdapter != null) {
            item = (AudioItem) playlistAdapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoResume(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev130378.app232694.extra.TRACK_INDEX", index);
                startService(playIntent);
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, playbackConnection, BIND_AUTO_CREATE);
                }
                else {
                    updateNowPlaying();
                }
            }
        }
    }

    /**
     * The shared preferences file holding PLAYLIST_MODE and REPEAT_MODE; it is separate from the
     * activity preferences used by saveListIndex.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev130378.app232694.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The order saved under PLAYLIST_MODE, else the playlist's or the service's, else SEQUENTIAL.
     */
    private Playlist.PlayOrder getPlayOrder() {
        Playlist.PlayOrder playOrder = null;
        String savedOrder = getPrefs().getString("PLAYLIST_MODE", null);
        if (savedOrder != null) {
            // A stored name that is not a PlayOrder constant makes valueOf throw.
            playOrder = Playlist.PlayOrder.valueOf(savedOrder);
        }
        if (playOrder == null) {
            if (playlist != null) {
                playOrder = playlist.playOrder;
            }
            else if (audioService != null) {
                playOrder = audioService.getPlayOrder();
            } else {
                playOrder = Playlist.PlayOrder.SEQUENTIAL;
            }
        }
        return playOrder;
    }

    /**
     * Sets the order on the local playlist and on the service's playlist, which can be the same
     * object, then persists it under PLAYLIST_MODE so getPlayOrder returns it later. Menu callers
     * pass a null message, so only the button toggle shows a toast.
     */
    private void setPlayOrder(Playlist.PlayOrder playOrder, String message) {
        if (playlist != null) {
            playlist.playOrder = playOrder;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playOrder = playOrder;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", playOrder.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Goes through the service's setter and the local playlist, then persists the mode under
     * REPEAT_MODE; a null or empty message skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Stores the request as pending and explains why write access is needed. OK opens the system
     * write-settings screen for this package, and the result returns to onActivityResult, which
     * resumes at checkAndSetSound. Cancel or dismissal clears the pending request.
     */
    private void requestWriteSettings(final int requestCode, final int which) {
        pendingRequestCode = requestCode;
        pendingPermissionType = which;
        String reason = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        //Pressed ok
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev130378.app232694"));
                        startActivityForResult(intent, 50); // 50 is the request code
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                        //Pressed cancel
                    default: {
                        pendingRequestCode = -1;
                        pendingPermissionType = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPermissionType = -1;
            }
        };
        showPermissionDialog(reason, dialogClickListener, cancelListener);
    }

    /**
     * One Toast is reused, so rapid toggles replace the visible text instead of queueing one toast
     * after another.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    private Toast toast = null;

    /**
     * The first call builds the adapter with this activity in all three listener roles; later
     * calls only swap the playlist. The saved listIndex (0 by default) restores the scroll, and
     * auto-play runs once the service is bound.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio32424));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        if (playlist != null && audioService != null) {
            autoPlayOnce();
        }
    }

    /**
     * An explicit AutoPlayTrack from the intent wins over the default first-track auto-play.
     */
    private void autoPlayOnce() {
        // Both callers check that playlist and audioService are set. A track is started only when
        // the service is stopped, or paused on a different playlist; a service paused on this
        // playlist is left alone. The flags are cleared either way, so this fires once. Example:
        // AutoPlayTrack 3 with the service stopped plays row 3.
        if (autoPlayTrack >= 0) {
            boolean playlistMatched = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playlistMatched)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            autoPlayPending = false;
        } else {
            if (autoPlayPending) {
                boolean playlistMatched = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatched)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * True when the service holds this same playlist, whether or not it is actually playing.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService == null || playlist == null || !playlist.isSameAs(audioService.getPlaylist())) {
            return false;
        }
        return true;
    }

    private CacheCallbacks cacheCallbacks;
    /**
     * Writes the position (0:00 for -1) and reposts itself every 1000 ms while the service reports
     * playing; the chain ends on the first tick after playback stops. With a seek bar, the bar
     * moves too.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar == null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int position = audioService.getPosition();
                    seekBar.setProgress(position);
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private SeekBar seekBar;

    /**
     * Acts only when the service holds this playlist. The title is rewritten only when the title
     * view was reset. While playing, the first progress tick is scheduled after one second, and
     * the buttons follow isPlaying.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else {
                setTimeText("0:00");
            }
            updateControls(audioService.isPlaying());
        }
    }

    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * The time view is found lazily and cached; a missing view is skipped.
     */
    private void setTimeText(String currentTimeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(currentTimeText);
        }
    }
    // Toggles the visibility of the current time text on each tick
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                // The flag flips after it is applied, so ticks alternate; with blinkOn starting
                // false, the first tick hides the text and the second shows it.
                blinkOn = !blinkOn;
            }
        }
    });


    /**
     * ARGB white with alpha 0xDF (223 of 255); applyTheme overwrites both fields.
     */
    private int textColor = 0xDFFFFFFF;
    private int textColorAlt = 0xDFFFFFFF;

    /**
     * With -1, the text color comes from the toolbar theme's highlight color, or keeps the current
     * value when no theme is set; any other value is used as the color directly. textColorAlt is a
     * tint derived from the theme. The chosen color tints the play, pause and stop icons and
     * colors the title and time texts.
     */
    private void applyTheme(final int toolbarSwatch) {
        final int textColor;
        if (toolbarSwatch == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                int themeRes = ThemeUtils.getHighlightColor(this, theme);
                textColor = ThemeUtils.getColorFromTheme(themeRes);
            } else {
                textColor = this.textColor;
            }
        } else {
            textColor = toolbarSwatch;
        }

        this.textColor = this.textColorAlt = textColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            int themeRes = ThemeUtils.getHighlightColor(this, theme);
            this.textColorAlt = ThemeUtils.getTintColor(themeRes, this.textColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Background reconciliation between playlist items and cache records. It clears or sets cached
     * flags against files on disk, starts queued downloads when allowed, and rewrites playing,
     * streaming and paused states to match the service. It returns whether anything changed, and
     * onPostExecute redraws the list. The activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio32424 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Read once per run, so the whole pass uses one network snapshot.
                boolean wifi = NetworkChecker.isWifi();
                boolean online = NetworkChecker.isDownloadAllowed();
                boolean isPlayingPlaylist;
                AudioItem currentItem;
                int size = 0;
                if (activity.audioService != null) {
                    isPlayingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    if (isPlayingPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    size = activity.playlist.size();
                    for (int i = 0; i < size; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            // Compared against AudioItem.empty() when the service plays another
                            // playlist, so the current-track cases below do not apply.
                            boolean currentTrack = item.isSameTrack(currentItem);
                            if (activity.cacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.cached) {
                                    // A cached record counts as present only with wifi, a
                                    // non-empty file name and an existing file; when any of these
                                    // fails, the cached flag is cleared.
                                    boolean exists = wifi && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!exists) {
                                        activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else {
                                    // A DOWNLOADED record without the flag is either confirmed by
                                    // an existing file or reset to NONE.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean exists = wifi && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                        if (exists) {
                                            activity.cacheService.setItemFlag(url, true);
                                        } else {
                                            activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued records are downloaded once downloads are allowed, but
                                // only for downloadable items that are not live streams.
                                if (online && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.url);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isPlayingPlaylist || !currentTrack) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (isPlayingPlaylist) {
                                if (currentTrack) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                        } else {
                                            activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                        }
                                        changed = true;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run, and playback states are left as
                    // they are.
                    size = activity.playlist.size();
                    for (int i = 0; i < size; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.cacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.cached) {
                                    boolean exists = wifi && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!exists) {
                                        activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean exists = wifi && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                        if (exists) {
                                            activity.cacheService.setItemFlag(url, true);
                                        } else {
                                            activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
            }
            // The changed flag is boxed as the task's result for onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task, or one with no changes, skips the redraw.
            if (!isCancelled() && changed.booleanValue() && activity.recyclerView != null) {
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
    private CacheSyncTask cacheSyncTask;

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int swatch) {
        // -1 means no primary color was found, so the controls keep their background; the swatch
        // is applied as the text color either way.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(swatch);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio32424");
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled && isPhone()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }
}
