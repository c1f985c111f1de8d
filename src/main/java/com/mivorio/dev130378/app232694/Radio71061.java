/*
 * Runs a radio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * sends play, pause, stop, previous and next requests to a bound AudioService by starting it with
 * action intents. Loading, expanding and saving the playlist go to Radio71061_PlaylistManager as
 * intents, and the results come back as local broadcasts that PlaylistManagerReceiver handles.
 * AudioServiceReceiver copies playback state into the title, the time text and the play/pause
 * buttons. onStart binds the service and registers the receivers, and onStop saves, unbinds and
 * unregisters, so those two must stay paired.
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
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
 * A single instance serves as the list's item-click listener, its context-menu listener and the
 * click listener for the player buttons. The fields at the bottom of the class hold the shared
 * state: the playlist, the bound services, the cached views, the track info dialog contents and
 * the pending permission request. The lifecycle methods and the broadcast receivers keep these
 * fields in step.
 */
public class Radio71061 extends MivorioActivity
    implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener, View.OnClickListener {

    public Radio71061() {
        super();
    }

    /**
     * Builds the share text for one item. With a title, the non-empty artist, album and year
     * follow in parentheses. For example, title "Song", artist "A", no album and year "1999" give
     * "Song (A, 1999)". A web URL item then gets a space and its URL. Without a title, the URL
     * alone is used. The result is always passed through the listening_to format string, so a null
     * item still yields that format applied to an empty label.
     */
    private String buildTrackLabel(AudioItem audioItem) {
        String trackLabel = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The parentheses are added only when at least one extra part exists, so a title
                // with no artist, album or year stays bare, as in "Song".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    // Artist comes first when present, and album and year follow it after ", ".
                    // Without an artist, the first present of album or year opens the group with
                    // no leading comma. For example, album "B" and year "2001" give "Song (B,
                    // 2001)".
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else {
                        if (hasAlbum) {
                            title += album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        }
                        else if (hasYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }
                // The URL is appended even after the parentheses, separated by one space, so a web
                // item shares both its label and its address.
                if (audioItem.isWebUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.url;
                }
                trackLabel = title;
            }
            else {
                // With no title, the label falls back to the URL. If the URL is empty too, the
                // label stays "".
                String currentUrl = audioItem.url;
                if (currentUrl != null && currentUrl.length() > 0) {
                    trackLabel = audioItem.url;
                }
            }
        }
        return getString(R.string.listening_to, trackLabel);
    }

    /**
     * Starts setting a track as ringtone, notification or alarm sound once storage access is
     * confirmed. The request type and position are stored first so that the permission callbacks
     * and onActivityResult can resume the same action. Without the permission, a rationale dialog
     * is shown when the platform asks for one; otherwise the permission is requested directly,
     * using the type as the request code. onRequestPermissionsResult then routes on that code.
     */
    private void checkPermissionAndSetRingtone(int type, int position) {
        pendingRequestCode = type;
        pendingTrackIndex = position;

        // When already granted, request types 1, 2 and 3 are turned into the setRingtone type
        // codes 1, 2 and 4, which getRingtoneTypeName maps to ringtone, notification sound and
        // alarm sound.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
            // Permission is granted
            switch(type) {
                case REQUEST_RINGTONE_PERMISSION:
                    setRingtone(position, 1);
                    break;
                case REQUEST_NOTIFICATION_PERMISSION:
                    setRingtone(position, 2);
                    break;
                case REQUEST_ALARM_PERMISSION:
                    setRingtone(position, 4);
                    break;
            }
            // The pending request is cleared after a synchronous success, so a later return from
            // the settings screen does not repeat the action.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
        else {
            // Permission is not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                this,
                "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                // Provide an additional rationale to the user. This would happen if the user denied the
                // request previously, but didn't check the "Don't ask again" checkbox.
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        // showConfirmDialog gives this listener to both buttons. Only
                        // BUTTON_POSITIVE goes on to the system permission request; the negative
                        // button falls to default and drops the pending request.
                        public void onClick(DialogInterface dialog, int which) {
                            switch(which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The stored pendingRequestCode is used as the request code,
                                    // so the result reaches the matching REQUEST_* case in
                                    // onRequestPermissionsResult.
                                    ActivityCompat.requestPermissions(
                                        Radio71061.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingRequestCode);
                                    break;

                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        // Dismissing with back or outside touch goes through cancel rather than a
                        // button, so the pending request is cleared here as well.
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            }
            else {
                // Neither user has not been asked before or user has denied request previously and
                // checked "Don't ask again". Just request permission.
                ActivityCompat.requestPermissions(
                    this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    type);
            }
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file. Files older than
     * maxAgeMilliseconds presumably count as stale. The outcome comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the second one leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent managerIntent = new Intent(
            "com.mivorio.dev130378.app232694.Radio71061.PlaylistManager.action.LOAD",
            null,
            this,
            Radio71061_PlaylistManager.class);
        // The file name must match the one used by savePlaylist and expandPlaylist, so that load,
        // save and expand all act on the same stored list.
        managerIntent.putExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.FILENAME", "Radio71061_playlist.json");
        managerIntent.putExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(managerIntent);
    }

    /**
     * Fills the track info fields for a live stream and opens the info dialog. It is called from
     * the metadata callback with listener stats, or directly with ListenerStats.empty() when the
     * URL failed before. The task and the pending item are cleared first, so that
     * onSaveInstanceState no longer records a fetch in progress.
     */
    private void showTrackInfo(final AudioItem audioItem, final ListenerStats audioResult) {
        currentInfoTask = null;
        pendingAudioItem = null;

        // The dialog work is posted to uiHandler, the Handler created with the activity, so that
        // the removal of the progress dialog and the showing of the info dialog run through that
        // handler's queue.
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutCastText;
                    // The stats count only when they are not null and are not the shared empty()
                    // instance. The comparison is by reference, so an empty result that is a
                    // separate object would still take this branch.
                    if (audioResult != null && audioResult != ListenerStats.empty()) {
                        String eol = System.getProperty("line.separator");

                        // A non-empty song title is placed below the item title after a blank
                        // line, as "Station", then an empty line, then "Current Song".
                        if (audioResult.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + eol +
                                eol + audioResult.getSongTitle();
                        }
                        else {
                            trackInfoTitle = audioItem.title;
                        }

                        // A non-zero online value chooses the online string. Current and unique
                        // listeners, peak, maximum and bitrate then follow, one per line, joined
                        // with the platform line separator.
                        shoutCastText = ((audioResult.online != 0) ?
                            getString(R.string.metadata_status_online) :
                            getString(R.string.metadata_status_offline)) + eol +
                            getString(R.string.metadata_current_listeners, audioResult.currentListeners, audioResult.uniqueListeners) + eol +
                            getString(R.string.metadata_peak_listeners, audioResult.peakListeners) + eol +
                            getString(R.string.metadata_max_listeners, audioResult.maxListeners) + eol +
                            getString(R.string.metadata_bitrate, audioResult.bitrate);
                    }
                    else {
                        trackInfoTitle = audioItem.title;
                        shoutCastText = "";
                    }

                    // A live stream has no tag data, so artist, album and year are blanked.
                    // onPrepareDialog then hides those sections.
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutCastText;
                    trackInfoDescription = audioItem.description;

                    // The scroll offset is reset so that a new description opens at the top.
                    // showingTrackInfo tells onPrepareDialog to fill the view.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    // The label is "Valid 7.html" unless this URL equals lastBadTrackInfoHtml, the
                    // last URL whose fetch reported an error.
                    Analytics.logAction("Radio",
                        "Show Track Info", (isNewTrackInfo(audioItem.url)) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Applies a play order in three places: the activity's playlist, the service's playlist if one
     * is bound, and the PLAYLIST_MODE preference. getPlaylistShuffleMode reads that preference
     * before anything else, so the stored value decides the order of playlists loaded or expanded
     * later.
     */
    private void setPlaylistMode(Playlist.PlayOrder newOrder, String statusMessage) {
        if (playlist != null) {
            playlist.playOrder = newOrder;
        }

        // The service may hold a different Playlist instance from the activity, so both are
        // updated to keep shuffle consistent between the list display and playback.
        Playlist servicePlaylist = (audioService != null)
            ? audioService.getPlaylist()
            : null;
        if (servicePlaylist != null) {
            servicePlaylist.playOrder = newOrder;
        }

        // commit writes synchronously, so the new mode is already stored when a broadcast handled
        // right afterwards calls getPlaylistShuffleMode.
        SharedPreferences prefs = getPlaybackPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newOrder.name());
                editor.commit();
            }
        }

        // Menu callers pass null to change the mode silently; the shuffle button passes a message
        // so the user sees the new state.
        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    /**
     * Sets the repeat mode on the service, which handles advancing between tracks, and on the
     * activity's playlist, which drives the repeat button cycle in onClick. The mode is stored
     * under REPEAT_MODE in the same preferences file as the play order.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String statusMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPlaybackPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    /**
     * Shows an OK/Cancel alert. The one OnClickListener handles both buttons, so it must check the
     * which argument. The cancel listener covers dismissal by back or outside touch, which fires
     * no button callback.
     */
    private void showConfirmDialog(
        final String message,
        final DialogInterface.OnClickListener listener,
        final DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * Shows either play or pause, never both. Pause appears only when playing is true and the
     * service holds this activity's playlist, so while another list plays, this screen keeps
     * offering play. The buttons are looked up lazily in case the fields are still null.
     */
    private void updatePlayPauseButtons(boolean playing) {
        final boolean playPauseAsOne = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playPauseAsOne) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playPauseAsOne) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Broadcast receiver for cache service notifications. Its handler only queries
     * isCacheSyncEnabled.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            isCacheSyncEnabled();
        }
    }

    /**
     * Mirrors AudioService broadcasts into the controls. Every broadcast is ignored unless the
     * service's playlist is this activity's playlist, so a list playing from another screen does
     * not change this one's title or time.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String intentAction = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                // Do nothing if we're not playing this list
                return;
            }

            // For a state change, the extra must be the exact name of an
            // AudioService.PlaybackState constant, because Enum.valueOf throws on any other name,
            // including null.
            if ("com.mivorio.dev130378.app232694.broadcast.STATE_CHANGED".equals(intentAction)) {
                String stateName = intent.getStringExtra("com.mivorio.dev130378.app232694.extra.STATE");
                int newPlayerType = intent.getIntExtra("com.mivorio.dev130378.app232694.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing starts a new track. The title is refreshed from the service, pause
                    // is shown, any blinking from a paused state is stopped with the time left
                    // visible, and the position resets to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (timeBlinker != null && currentTimeView != null) {
                            timeBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopped resets position and buttons and clears the title, unless the title
                    // already shows the no_track text. The title is stored in statusText by
                    // setTrackTitle, which also lets it survive recreation.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null && currentTimeView != null) {
                            timeBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // Clear the track title after stopping
                            setTrackTitle("");
                        }
                        break;
                    // Playing goes through refreshPlaybackUi, which schedules progressUpdater to
                    // tick the time every second while the service reports playing.
                    case Playing:
                        isSeekBarEnabled();
                        isTimeDisplayEnabled();
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (timeBlinker != null && currentTimeView != null) {
                            timeBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused starts the blinker, which toggles the time view's visibility so that
                    // the paused position flashes. Every other state stops it and forces the view
                    // visible.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;
                }

                // After any state change, the list is redrawn so that rows can show the new state.
                // recyclerView is set in onCreate and not null-checked here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev130378.app232694.broadcast.POSITION_CHANGED".equals(intentAction)) {
                // The position extra goes to the seek bar if one exists and, formatted by
                // TimeFormatter, to the time text. A missing extra reads as 0.
                int pos;
                if (seekBar != null) {
                    pos = intent.getIntExtra(
                        "com.mivorio.dev130378.app232694.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                }
                else {
                    isTimeDisplayEnabled();
                    pos = intent.getIntExtra(
                        "com.mivorio.dev130378.app232694.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("com.mivorio.dev130378.app232694.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                // An empty or missing now-playing text becomes the no_track string. A real text is
                // turned into "" while the service is stopped and the title is not no_track, so a
                // late text broadcast does not bring the title back after a stop.
                isNowPlayingTextEnabled();
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev130378.app232694.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // Keep the title cleared while stopped
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev130378.app232694.broadcast.TRACK_CHANGED".equals(intentAction)) {
                // Not currently handled
            }
            else if ("com.mivorio.dev130378.app232694.broadcast.ERROR".equals(intentAction)) {
                // The service's error message replaces the track title. A broadcast without the
                // extra leaves the title unchanged.
                String errorText = intent.getStringExtra("com.mivorio.dev130378.app232694.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Handles replies from the playlist manager service. LOADED and EXPANDED both install the
     * manager's current playlist, with repeat forced off and the stored play order. NOT_LOADED
     * falls back to expanding from resources. ERROR only hides the refresh spinner when expansion
     * failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String intentAction = intent.getAction();

            if ("com.mivorio.dev130378.app232694.Radio71061.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // Computed before the playlist field is replaced. It is true when the service has
                // no playlist or has one that isSameAs the old activity list, so a service playing
                // some unrelated list is not taken over.
                boolean serviceReady = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // A loaded playlist always starts with repeat OFF, whatever REPEAT_MODE holds. Its
                // order comes from getPlaylistShuffleMode, which prefers the stored preference.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayOrder playOrder = Playlist.PlayOrder.SEQUENTIAL;
                playOrder = getPlaylistShuffleMode();
                // The manager publishes the loaded list through a static accessor; the broadcast
                // carries no playlist. A null means nothing is available and the broadcast is
                // ignored.
                Playlist currentPlaylist = Radio71061_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    // The new list is merged into the service before the view refreshes.
                    // mergePlaylistIntoService moves the service's current track index onto the
                    // new list, so the highlighted row matches what is playing.
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;

                    // Merge new list into playing list before updating list view
                    mergePlaylistIntoService(playlist);

                    refreshPlaylistView();
                    // The freshly loaded list is saved straight back through the manager, using
                    // the same file name as loadPlaylist.
                    savePlaylist();
                    if (serviceReady) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isSeekBarEnabled();
                    isTimeDisplayEnabled();
                    refreshPlaybackUi();
                    // After a reload while this list is paused in the service, the time blinker is
                    // restarted, because a fresh load does not receive a Paused broadcast.
                    if (audioService != null && isPlayingThisPlaylist()
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                    isCacheSyncEnabled();
                }
            }
            else if ("com.mivorio.dev130378.app232694.Radio71061.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // When no saved playlist could be loaded, for example because it was missing or
                // older than the maximum age, the list is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev130378.app232694.Radio71061.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                // The expansion path mirrors the load path, but it does not call savePlaylist:
                // expandPlaylist already asks the manager to save after expanding. It also hides
                // the refresh spinner that expandPlaylist showed.
                boolean serviceReady = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayOrder playOrder = Playlist.PlayOrder.SEQUENTIAL;
                playOrder = getPlaylistShuffleMode();
                Playlist currentPlaylist = Radio71061_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;

                    // Merge new list into playing list before updating list view
                    mergePlaylistIntoService(playlist);

                    refreshPlaylistView();
                    if (serviceReady) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCacheSyncEnabled();
                }

                // The spinner is hidden even when the manager had no current playlist, so a
                // finished expansion never leaves the progress view running.
                hideRefreshProgress();
            }
            else if ("com.mivorio.dev130378.app232694.Radio71061.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
            }
            else if ("com.mivorio.dev130378.app232694.Radio71061.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                // The status extra must name a PlaylistStatus constant for valueOf. Only
                // ERROR_EXPANDING has a visible effect: it stops the spinner started by
                // expandPlaylist.
                String statusName = intent.getStringExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's success and error actions. Neither branch
     * currently acts on the result.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String intentAction = intent.getAction();

            if ("com.mivorio.dev130378.app232694.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
            }
            else if ("com.mivorio.dev130378.app232694.SetRingtoneService.ERROR".equals(intentAction)) {
            }
        }
    }

    /**
     * Background pass that brings the audio cache's per-track records into line with the playlist
     * and the playback state. The constructor leaves owner unset, so owner must be assigned before
     * execute. The pass returns whether any record changed, so onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * The activity whose playlist, audio service and cache service the pass reads. All access
         * goes through this reference.
         */
        Radio71061 owner;

        CacheSyncTask() {
        }

        /**
         * Runs only when both the playlist and a cache service exist. With an audio service it
         * also starts queued downloads and updates the playing, streaming, paused and stopped
         * states; without one it only checks that the cached files still exist.
         */
        @Override
        protected final Object doInBackground(final Object[] params) {
            // Returns a boolean indicating whether any cache item state was changed

            boolean changedAnything = false;
            if (owner.playlist != null && owner.audioCacheService != null) {
                // wifiReady gates whether a cached file is treated as usable. A queued download
                // starts only when isDownloadAllowed returns true.
                boolean wifiReady = NetworkChecker.isWifi();
                boolean meteredNetwork = NetworkChecker.isDownloadAllowed();

                if (owner.audioService != null) {
                    // When the service is playing another list, curItem is AudioItem.empty(), so
                    // isSameTrack matches no row and every PLAYING or STREAMING record in this
                    // list is set to STOPPED.
                    boolean playingThis = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem curItem = (playingThis)
                        ? owner.audioService.getCurrentItem()
                        : AudioItem.empty();
                    int trackCount = owner.playlist.size();
                    // The loop checks isCancelled on each pass, so onStop's cancel(true) ends the
                    // work between tracks.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String audioTrackUrl = audioItem.url;
                            boolean isCurItem = audioItem.isSameTrack(curItem);

                            if (owner.audioCacheService.isTracked(audioTrackUrl)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(audioTrackUrl);
                                // A pinned item stays pinned only while Wi-Fi is ready, its file
                                // name is non-empty and the file exists at the cache path;
                                // otherwise it is unpinned.
                                if (cacheItem.cached) {
                                    // Unpin if the cached file can no longer be used
                                    boolean itemOk =
                                        wifiReady &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!itemOk) {
                                        owner.audioCacheService.setItemFlag(audioTrackUrl, false);
                                        changedAnything = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Pin a downloaded item if its file can be used, otherwise reset it
                                    boolean itemOk =
                                        wifiReady &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    // A downloaded but unpinned item is pinned when its file can
                                    // be used, and is reset to NONE otherwise. Both outcomes count
                                    // as a change.
                                    if (itemOk) {
                                        owner.audioCacheService.setItemFlag(audioTrackUrl, true);
                                    }
                                    else {
                                        owner.audioCacheService.setItemStatus(audioTrackUrl, CacheItem.CacheState.NONE);
                                    }
                                    changedAnything = true;
                                }

                                // The state is read from the cacheItem fetched at the start of
                                // this iteration. QUEUED starts a download only for downloadable
                                // tracks that are not live streams.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (meteredNetwork && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Start a queued download
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        owner.audioCacheService.download(audioItem.url);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // Mark cache item as stopped if audio service is not playing this track
                                    if (!playingThis || !isCurItem) {
                                        // A record left as PLAYING or STREAMING for a track the
                                        // service is not on is set to STOPPED, so stale indicators
                                        // clear.
                                        owner.audioCacheService.setItemStatus(audioTrackUrl, CacheItem.CacheState.STOPPED);
                                        changedAnything = true;
                                    }
                                }
                            }

                            // The service's current track gets STREAMING or PLAYING from the
                            // service's own flags, or PAUSED. A stopped service leaves the record
                            // as the steps above set it.
                            if (playingThis && isCurItem) {
                                // Mark this track as playing
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemStatus(audioTrackUrl, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        owner.audioCacheService.setItemStatus(audioTrackUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    changedAnything = true;
                                }
                                else if (owner.audioService.isPaused()) {
                                    // Mark cache item as paused if audio service is paused on this track
                                    owner.audioCacheService.setItemStatus(audioTrackUrl, CacheItem.CacheState.PAUSED);
                                    changedAnything = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // No audio service, only check the cached files
                    int trackCount = owner.playlist.size();
                    // Without an audio service, only the pin and file checks run; playback states
                    // are left alone because there is nothing to compare them against.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String audioTrackUrl = audioItem.url;

                            if (owner.audioCacheService.isTracked(audioTrackUrl)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(audioTrackUrl);
                                if (cacheItem.cached) {
                                    // Unpin if the cached file can no longer be used
                                    boolean itemOk =
                                        wifiReady &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!itemOk) {
                                        owner.audioCacheService.setItemFlag(audioTrackUrl, false);
                                        changedAnything = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Pin a downloaded item if its file can be used, otherwise reset it
                                    boolean itemOk =
                                        wifiReady &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (itemOk) {
                                        owner.audioCacheService.setItemFlag(audioTrackUrl, true);
                                    }
                                    else {
                                        owner.audioCacheService.setItemStatus(audioTrackUrl, CacheItem.CacheState.NONE);
                                    }
                                    changedAnything = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null) {
                AudioCacheService audioCacheService = owner.audioCacheService;
            }
            // AsyncTask is used raw here, so the flag is boxed for onPostExecute to cast back.
            return new Boolean(changedAnything);
        }

        /**
         * Runs after the background pass. The list is redrawn only when the pass was not cancelled
         * and reported a change, which avoids needless rebinds.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            Boolean changedAny = (Boolean)result;

            if (!isCancelled()) {
                if (changedAny && owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * A tap on a row plays that track. Negative positions, which a RecyclerView can report for a
     * row being removed, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);

        // Log an analytic event
        eventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio71061");
    }

    /**
     * Builds a track's context menu. Each entry uses the track position as its item id and a
     * GROUP_* value as its group, so onContextItemSelected reads back both the track and the
     * action. Ringtone, notification, alarm and share each depend on their own flag, and ringtone
     * also needs phone support.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // An invalid position produces an empty menu, not even a header, because every entry is
        // added inside this check.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem trackItem = playlist.getItem(position);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
                menu.add(
                    GROUP_TRACK_INFO,
                    position,
                    0,
                    R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Setting a ringtone is offered only when the device reports a phone type, the same
            // test setRingtone repeats for type 1.
            if (ringtoneAllowed && hasCellularRingtoneSupport()) {
                menu.add(
                    GROUP_RINGTONE,
                    position,
                    0,
                    R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundAllowed) {
                menu.add(
                    GROUP_NOTIFICATION,
                    position,
                    0,
                    R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundAllowed) {
                menu.add(
                    GROUP_ALARM,
                    position,
                    0,
                    R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(
                    GROUP_SHARE,
                    position,
                    0,
                    R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio71061_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Supplies the string-array resource that lists this screen's parent classes to the base
     * activity.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Parent reachability is delegated to the shared static ParentChecker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the write-settings screen opened by requestWriteSettingsPermission.
     * The activity result itself is ignored, and canWriteSettings is checked again because the
     * settings screen reports nothing useful.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case REQUEST_PERMISSION_SETTING: {
                if (canWriteSettings()) {
                    // User returned from permission settings, proceed with pending action
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        // Resumes the stored action. This can still lead to the storage permission
                        // prompt inside checkPermissionAndSetRingtone, so a ringtone may need two
                        // separate grants.
                        checkPermissionAndSetRingtone(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else {
                    // Write access was not granted, so the stored request is dropped and a later
                    // unrelated permission result cannot act on it.
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }
        // super is called for every request code, including the one handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar buttons by view id. Play, pause and stop need a bound service.
     * Previous and next go to the service only while it plays this list; otherwise they move the
     * selection in the local list. Shuffle toggles the play order and repeat cycles the repeat
     * mode.
     */
    @Override
    public void onClick(final View sender) {
        if (sender != null) {
            int id = sender.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this playlist to the service and starts from the list's current
                    // index, or from 0 when there is no playlist. PLAYER_TYPE 3 matches the
                    // playerType value set on the service.
                    int playIndex = 0;
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent playIntent =
                        new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    if (playlist != null) {
                        playIndex = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra(
                        "com.mivorio.dev130378.app232694.extra.TRACK_INDEX",
                        playIndex);
                    playIntent.putExtra(
                        "com.mivorio.dev130378.app232694.extra.PLAYER_TYPE",
                        3);
                    startService(playIntent);

                    // Log a "play" event
                    eventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio71061");
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev) {
                // When the service holds this list, it moves to the previous track itself. The
                // local previous() only changes the selection, which the next play will then start
                // from.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(
                        audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(prevIntent);
                }
                else {
                    // Switch track on list
                    if (playlist != null) {
                        // recyclerView is dereferenced without a check; it is set in onCreate.
                        playlist.previous();

                        // Refresh the list
                        RecyclerView listView = recyclerView;
                        RecyclerView.Adapter listAdapter = listView.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(
                            Radio71061.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                            .show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(
                        audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(nextIntent);
                }
                else {
                    // Switch track on list
                    if (playlist != null) {
                        playlist.next(Playlist.Advance.MANUAL);

                        // Refresh the list
                        RecyclerView listView = recyclerView;
                        RecyclerView.Adapter listAdapter = listView.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(
                            Radio71061.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                            .show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The toggle is based on getPlaylistShuffleMode, which is the stored preference
                // when set, so the button flips the persisted value rather than a possibly stale
                // in-memory one.
                Playlist.PlayOrder newPlayOrder = (getPlaylistShuffleMode() == Playlist.PlayOrder.SEQUENTIAL)
                    ? Playlist.PlayOrder.SHUFFLE
                    : Playlist.PlayOrder.SEQUENTIAL;

                setPlaylistMode(
                    newPlayOrder,
                    newPlayOrder == Playlist.PlayOrder.SHUFFLE
                        ? getString(R.string.audio_shuffle_is_on)
                        : getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, starting from OFF when there
                // is no playlist or no mode, and announces each step with a toast.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                    ? playlist.repeatMode
                    : Playlist.RepeatMode.OFF;
                switch(repeatMode) {
                    case OFF:
                        setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Handles context menu choices. The item id holds the track position from
     * onCreateItemContextMenu and the group id selects the action. An id of -1 and unknown groups
     * go to the base class; every group handled here returns true, except that a failed auto-play
     * PendingIntent returns early.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackPosition = item.getItemId();
        if (trackPosition != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // The item is stored in pendingAudioItem before showDialog, because
                // onPrepareDialog for DIALOG_GETTING_TRACK_INFO reads it to choose and start the
                // metadata task.
                case GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackPosition);
                        if (audioItem != null) {
                            boolean hasOnlineInfo = audioItem.type.isLiveStream();
                            pendingAudioItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // Write-settings access is checked first. Without it, the user is sent to the
                // system screen, and onActivityResult resumes with the stored request, which then
                // checks storage permission in checkPermissionAndSetRingtone.
                case GROUP_RINGTONE:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetRingtone(REQUEST_RINGTONE_PERMISSION, trackPosition);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION, trackPosition);
                        }
                    }
                    break;
                case GROUP_NOTIFICATION:
                    if (notificationSoundAllowed) {
                        // Set this item as the system default notification sound
                        if (canWriteSettings()) {
                            checkPermissionAndSetRingtone(REQUEST_NOTIFICATION_PERMISSION, trackPosition);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_NOTIFICATION_PERMISSION, trackPosition);
                        }
                    }
                    break;
                case GROUP_ALARM:
                    if (alarmSoundAllowed) {
                        // Set this item as the system default alarm sound
                        if (canWriteSettings()) {
                            checkPermissionAndSetRingtone(REQUEST_ALARM_PERMISSION, trackPosition);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_ALARM_PERMISSION, trackPosition);
                        }
                    }
                    break;
                // Shares a text label for the chosen track using ACTION_SEND. A missing item or
                // playlist gives a toast and no share intent.
                case GROUP_SHARE:
                    if (shareAllowed) {
                        String trackLabel = null;
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackPosition);
                            if (audioItem != null) {
                                // An item without title or URL still yields the listening_to
                                // format, so the app-name fallback below applies only when that
                                // format itself produces an empty string.
                                trackLabel = buildTrackLabel(audioItem);

                                if (trackLabel.length() == 0) {
                                    trackLabel = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                                }

                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackLabel);
                            }
                            else {
                                Toast.makeText(
                                    Radio71061.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG)
                                    .show();
                            }
                        }
                        else {
                            Toast.makeText(
                                Radio71061.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Queues a download and plays the track when it finishes. A PLAY intent for
                // AudioService is wrapped in a PendingIntent that the cache service fires on
                // completion. It carries the track index, the player type, the playlist id, the
                // manager's action prefix, the title and a second PendingIntent that lets the
                // service reload the saved playlist. Live streams and non-downloadable items are
                // skipped.
                case GROUP_PLAY_USING_CACHE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackPosition);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Fresh request codes from IdGenerator keep each PendingIntent
                            // distinct. The platform reuses a PendingIntent whose request code and
                            // intent match, which would keep old extras.
                            int requestId = IdGenerator.next();
                            Playlist autoPlaylist = playlist;
                            String autoPlayTitle = audioItem.title;

                            // Start playing when download is done
                            Intent autoPlayIntent = new Intent(
                                "com.mivorio.dev130378.app232694.audio.action.PLAY",
                                null,
                                Radio71061.this,
                                AudioService.class);
                            autoPlayIntent.putExtra(
                                "com.mivorio.dev130378.app232694.extra.TRACK_INDEX",
                                trackPosition);
                            autoPlayIntent.putExtra(
                                "com.mivorio.dev130378.app232694.extra.PLAYER_TYPE",
                                3);
                            if (autoPlaylist != null) {
                                autoPlayIntent.putExtra(
                                    "com.mivorio.dev130378.app232694.extra.PLAYLIST_ID",
                                    autoPlaylist.id);
                            }
                            autoPlayIntent.putExtra(
                                "com.mivorio.dev130378.app232694.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio71061_PlaylistManager.getActionPrefix());
                            if (autoPlayTitle != null && !autoPlayTitle.isEmpty()) {
                                autoPlayIntent.putExtra(
                                    "com.mivorio.dev130378.app232694.extra.TITLE",
                                    autoPlayTitle);
                            }

                            // Intent that lets the playback service reload the playlist
                            Intent loadIntent =
                                Radio71061_PlaylistManager.buildLoadIntent(Radio71061.this, "Radio71061_playlist.json");
                            int requestCode = IdGenerator.next();
                            // The reload intent targets the same playlist file as loadPlaylist, so
                            // the service can rebuild the list even if this activity is gone when
                            // the download completes.
                            autoPlayIntent.putExtra(
                                "com.mivorio.dev130378.app232694.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                    Radio71061.this,
                                    requestCode,
                                    loadIntent,
                                    0));
                            PendingIntent autoPlayPendingIntent = PendingIntent.getService(
                                Radio71061.this,
                                requestId,
                                autoPlayIntent,
                                0);

                            // A bound cache service gets the request directly. Otherwise the
                            // request goes as a DOWNLOAD intent with the auto-play PendingIntent
                            // as an extra, which starts the cache service if needed.
                            if (autoPlayPendingIntent != null) {
                                // Queue this track for downloading
                                if (audioCacheService != null) {
                                    audioCacheService.queueDownload(
                                        audioItem.url, false, true, autoPlayPendingIntent);
                                }
                                else {
                                    Intent cacheIntent = new Intent(
                                        "com.mivorio.dev130378.app232694.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                    cacheIntent.putExtra(
                                        "com.mivorio.dev130378.app232694.extra.FROM_URI",
                                        audioItem.url);
                                    cacheIntent.putExtra(
                                        "com.mivorio.dev130378.app232694.extra.AUTOPLAY",
                                        true);
                                    cacheIntent.putExtra(
                                        "com.mivorio.dev130378.app232694.extra.AUTOPLAY_INTENT",
                                        autoPlayPendingIntent);
                                    startService(cacheIntent);
                                }

                                // Log a "play" event
                                eventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Radio", "Play", "Radio71061");
                            }
                            else {
                                Toast.makeText(
                                    Radio71061.this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG)
                                    .show();
                                // When no PendingIntent could be created, the user sees a toast
                                // and the menu event still counts as handled.
                                return true;
                            }
                        }
                    }
                    break;

                // Downloads without auto-play, either directly or through a DOWNLOAD intent with
                // AUTOPLAY false. Live streams and non-downloadable items are ignored.
                case GROUP_DOWNLOAD_ITEM:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackPosition);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url);
                            }
                            else {
                                Intent cacheIntent = new Intent(
                                    "com.mivorio.dev130378.app232694.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                cacheIntent.putExtra(
                                    "com.mivorio.dev130378.app232694.extra.FROM_URI",
                                    audioItem.url);
                                cacheIntent.putExtra(
                                    "com.mivorio.dev130378.app232694.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                // A download can only be cancelled through a bound cache service; without one the
                // choice does nothing.
                case GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackPosition);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;

                case GROUP_PLAY_TRACK:
                case GROUP_PLAY_POSTER:
                    playTrack(trackPosition);
                    // Log a "play" event
                    eventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio71061");
                    break;

                // Pause applies only when the service holds this list and the chosen row is the
                // current track. Auto-resume is turned off first so that the service does not
                // restart playback by itself.
                case GROUP_PAUSE:
                    if (audioService != null && playlist != null) {
                        boolean serviceHasCurrentList =
                            playlist.isSameAs(audioService.getPlaylist());

                        boolean currentTrack = playlist.isCurrentIndex(trackPosition);

                        if (serviceHasCurrentList && currentTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);

                            Intent pauseIntent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                Radio71061.this,
                                audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                case GROUP_STOP:
                    if (audioService != null && playlist != null) {
                        boolean serviceHasCurrentList =
                            playlist.isSameAs(audioService.getPlaylist());

                        boolean currentTrack = playlist.isCurrentIndex(trackPosition);

                        if (serviceHasCurrentList && currentTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);

                            Intent stopIntent = new Intent(
                                audioService.getStopAction(),
                                null,
                                Radio71061.this,
                                audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                // Rewind on the current track seeks the service to 0 and resets the cached resume
                // position. For any other track, only the cached position resets, and only when
                // the cache service is bound. The list redraws only when something was actually
                // reset.
                case GROUP_REWIND: {
                    if (audioService != null && playlist != null) {
                        boolean serviceHasCurrentList =
                            playlist.isSameAs(audioService.getPlaylist());

                        boolean currentTrack = playlist.isCurrentIndex(trackPosition);
                        boolean treatAsCurrent = serviceHasCurrentList && currentTrack;
                        boolean positionReset = false;

                        if (treatAsCurrent) {
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);

                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setPlaybackPosition(
                                    playlist.getItemUri(trackPosition), 0);
                            }
                            positionReset = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(
                                playlist.getItemUri(trackPosition), 0);
                            positionReset = true;
                        }

                        if (positionReset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Deletes the cached file for this track through the bound cache service, or
                // through a DELETE intent that starts it.
                case GROUP_REMOVE_CACHED_ITEM:
                    // Delete any cached file for this item
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackPosition);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.url);
                            }
                            else {
                                Intent cacheIntent = new Intent(
                                    "com.mivorio.dev130378.app232694.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                cacheIntent.putExtra(
                                    "com.mivorio.dev130378.app232694.extra.FROM_URI",
                                    audioItem.url);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        }
        else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Sets up the screen in dependency order: views and list first, then saved state, then
     * choosing the playlist source, then volume routing, the ad and colors. Service binding and
     * receiver registration wait for onStart.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The local broadcast manager must exist before onStart registers the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio71061_activity_title);

        // Before grabbing any views, inflate the music controls stub
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The control bar is a ViewStub filled with radio_controls. It is inflated before the
        // button lookups so that ids inside the inflated layout can be found. setInflatedId(NO_ID)
        // keeps the inflated root from taking a new id.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                // Layout wasn't inflated, hide the stub
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is registered with this activity as its click listener; onClick tells them
        // apart by id.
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

        // recyclerView must be present in the layout. Many later methods use it without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the theme color as unset; the accent color is read from the theme only then.
        if (this.themeColor == -1) {
            this.themeColor = AppUtils.getAccentColor(this);
        }

        // Check whether we're recreating a previously destroyed instance
        boolean gotTrackInfo = false;
        // Restores the track info dialog, the status text and the refresh flags written by
        // onSaveInstanceState. Any key missing from the bundle comes back as null, false or 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null pending item means a metadata fetch was in progress. gotTrackInfo then
            // forces an immediate reload below.
            pendingAudioItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            gotTrackInfo = (pendingAudioItem != null);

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
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // An auto-play track index is taken from the launch intent only on a fresh start; -1 means
        // none. A recreated activity relies on the service's own state.
        Intent startIntent = getIntent();
        if (startIntent != null && savedInstanceState == null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        // autoPlayOnConnect starts false, so refreshPlaylistView and onServiceConnected only act
        // on autoPlayTrack.
        autoPlayOnConnect = false;

        // While the manager is still loading or expanding, a new request is not issued; the
        // pending broadcast will deliver the list.
        boolean loadingOrExpanding = Radio71061_PlaylistManager.isLoadingOrExpanding(this);
        if (!loadingOrExpanding) {
            // Check whether the playlist is expandable from the resource arrays
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio71061_track_types,
                R.array.Radio71061_track_files);
            // An expandable playlist loads from the saved file. The maximum age is 0 when a track
            // info dialog is being restored, and otherwise 24 × 60 × 60 × 1000 = 86,400,000 ms,
            // one day.
            if (playlistExpandable) {
                needRefreshAction = true;

                // Try to load a saved playlist
                if (showingTrackInfo || gotTrackInfo) {
                    loadPlaylist(0);
                } else {
                    // 1 day
                    loadPlaylist(24*60*60*1000);
                }
            }
            else {
                // Build playlist from the resource arrays
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // A fixed playlist is built at once from the four resource arrays of files,
                // titles, descriptions and types. Its id is this class's name, and no manager
                // service is involved.
                expander.name = "Radio71061/radio_playlist_232694_130378_71061";
                expander = expander.loadTracks(this,
                    R.array.Radio71061_track_files,
                    R.array.Radio71061_track_titles,
                    R.array.Radio71061_track_descriptions,
                    R.array.Radio71061_track_types);
                // The built list gets AUTOMATIC source, the stored play order and repeat OFF, the
                // same settings that expandPlaylist uses.
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.playOrder = getPlaylistShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();

                playlist = expander.build();
                refreshPlaylistView();
            }
        }
        else {
            // While the manager is busy, the flags are recomputed only on a fresh start; a
            // recreated activity keeps the values restored from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio71061_track_types,
                    R.array.Radio71061_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already running shows the spinner. If the menu is not yet built,
            // showRefreshProgress records progressWhenReady so onCreateOptionsMenu starts it
            // later.
            if (Radio71061_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Route button volume keys directly to the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize content ad
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // The ad layout is loaded here and again in onDelayedAdLoad.
        AdHelper.loadContentAd(this, contentAdLayout);

        // Save the initial screen rotation
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display!=null) {
            // The display rotation at creation is stored in lastRotation.
            lastRotation = display.getRotation();
        }

        // Apply the toolbar colors to the player controls
        applyToolbarColors(-1);
    }

    /**
     * Creates the activity-managed dialogs. The track info layout is inflated again each time the
     * dialog is created and kept in trackInfoView, which onPrepareDialog fills and
     * onSaveInstanceState reads for the scroll offset.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch(id) {
            case DIALOG_TRACK_INFO:
                // Closing the info dialog with OK or cancel clears showingTrackInfo, so a later
                // recreation does not reopen it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // The progress dialog shows while metadata loads. Cancelling it cancels the
                // running task and clears the pending item. removeDialog makes the next showDialog
                // build a new dialog and call onPrepareDialog again, which starts a new fetch.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        if (currentInfoTask != null) {
                            currentInfoTask.cancel(true);
                            currentInfoTask = null;
                            pendingAudioItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the options menu. Share is shown as an action with its icon, or removed. The
     * refresh item is kept only for expandable playlists and is stored for showRefreshProgress and
     * hideRefreshProgress. The base class's three-argument overload finishes the setup.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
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
            // Hide items in new share menu
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed, for example from onCreate while the
            // manager was expanding, is started now that the item is available.
            if (progressWhenReady) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Initialize content ad
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);
    }

    /**
     * Cancels an in-flight metadata task and drops the service reference, so late callbacks and
     * any code that checks audioService see that no service is present.
     */
    @Override
    protected void onDestroy() {
        if (currentInfoTask != null) {
            currentInfoTask.cancel(true);
            currentInfoTask = null;
        }
        pendingAudioItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles toolbar menu items. handled stays false for any item not processed here, and those
     * items go on to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle item selection
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(Radio71061.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved before the list is rebuilt, so refreshPlaylistView can
            // restore it when the expanded list arrives.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();

                // Log an analytic event
                eventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio71061");
                Analytics.logAction("Radio", "Refresh", null);

                handled = true;
                break;

            // Share text comes, in order, from the service's now-playing text plus the URL of its
            // current web item, then from the playlist's current item label, and finally from the
            // app-name fallback.
            case R.id.share:
                // Share the currently playing track
                String shareText = "";
                // The now-playing text is used only when it is non-empty and is not the no_track
                // placeholder.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                        !nowPlayingText.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isWebUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // If nothing is playing, share the current track from the playlist
                    AudioItem audioItem = playlist.getCurrentItem();
                    // When nothing is loaded in the service, the playlist's selected track is
                    // described with buildTrackLabel.
                    shareText = buildTrackLabel(audioItem);
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.stop:
                // Stop playback
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            // The repeat items count as handled only when a playlist exists; otherwise they go on
            // to the base class.
            case R.id.repeat_mode_off:
                // Play list or whole album only
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                // Repeat single track
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                // Repeat entire list or album
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // The shuffle items leave handled false, so after the mode is set the item is also
            // passed to the base class.
            case R.id.shuffle_mode_off:
                // Play sequentially
                setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on: {
                // Play track list or whole album in random order
                setPlaylistMode(Playlist.PlayOrder.SHUFFLE, null);
                break;
            }
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Saves the scroll position and selection on every pause. It also clears the flag set in
     * onRetainCustomNonConfigurationInstance, so it is true only during a configuration change.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingConfiguration = false;
    }

    /**
     * Fills dialogs each time they are shown. The info dialog shows each section (artist, album,
     * year, stream stats, description) with its heading and divider only when its text is
     * non-empty. The progress dialog's preparation starts the metadata fetch for pendingAudioItem.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch(id) {
            case DIALOG_TRACK_INFO:
                // The info dialog is filled only while showingTrackInfo is set. A stale dialog
                // prepared after it was closed keeps its old content.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView infoTitle = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (infoTitle != null) {
                        infoTitle.setText(
                            (trackInfoTitle != null && trackInfoTitle.length() > 0)
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }
                    // Headings, divider lines and texts are switched together, so an empty field
                    // leaves no orphan header.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descHeading != null) {
                            descHeading.setVisibility(View.VISIBLE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.VISIBLE);
                        }
                        if (descText != null) {
                            descText.setText(trackInfoDescription);
                            descText.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied in a posted runnable, because the
                            // ScrollView can only scroll once the new text has been laid out.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descHeading != null) {
                            descHeading.setVisibility(View.GONE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.GONE);
                        }
                        if (descText != null) {
                            descText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Starts gathering info for pendingAudioItem. Live streams fetch listener stats from
            // the network, unless that URL failed last time, in which case the dialog shows
            // without stats. Other items read tags from the bundled asset or from the file.
            case DIALOG_GETTING_TRACK_INFO:
                if (pendingAudioItem != null) {
                    final AudioItem audioItem = pendingAudioItem;
                    if (audioItem.type.isLiveStream()) {
                        // isNewTrackInfo is false only for the URL stored in lastBadTrackInfoHtml,
                        // so one failure keeps later requests for that stream off the network
                        // until another URL fails.
                        boolean isNewInfo = isNewTrackInfo(audioItem.url);
                        if (isNewInfo) {
                            // Try to get live info
                            pendingAudioItem = audioItem;
                            // Stats go to showTrackInfo, which opens the info dialog. An error
                            // only records the failing URL.
                            final MetadataCallback resultCallback = new MetadataCallback() {
                                public void onStatsDownloaded(ListenerStats audioResult) {
                                    showTrackInfo(audioItem, audioResult);
                                }

                                public void onError(String url, int code) {
                                    lastBadTrackInfoHtml = audioItem.url;
                                }

                                public void onMetadataLoaded(TrackMetadata metadata) {
                                }
                            };

                            // The task is kept in currentInfoTask so that cancelling the progress
                            // dialog or onDestroy can stop it.
                            MetadataFetchTask liveInfoTask = new MetadataFetchTask(resultCallback);
                            currentInfoTask = liveInfoTask;
                            liveInfoTask.execute(new String[]{audioItem.url});
                        }
                        else {
                            // Show the info without live metadata
                            ListenerStats audioResult = ListenerStats.empty();
                            showTrackInfo(audioItem, audioResult);
                        }
                    }
                    else {
                        // Get the track description
                        pendingAudioItem = audioItem;
                        // For files and assets only metadata matters. A null metadata object
                        // blanks artist, album and year, while the title and description still
                        // come from the playlist item.
                        MetadataCallback resultCallback = new MetadataCallback() {
                            public void onStatsDownloaded(ListenerStats stats) {
                            }

                            public void onError(String url, int code) {
                            }

                            public void onMetadataLoaded(final TrackMetadata metadata) {
                                if (audioItem != null) {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    // The progress dialog is removed before the info dialog is
                                    // shown, so the two never overlap.
                                    trackInfoTitle = audioItem.title;
                                    // Tags from the file or asset, blank when it has none.
                                    trackInfoArtist = metadata != null ? metadata.artist : "";
                                    trackInfoAlbum = metadata != null ? metadata.album : "";
                                    trackInfoYear = metadata != null ? metadata.year : "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = audioItem.description;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                    Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
                                }
                                else {
                                    currentInfoTask = null;
                                    pendingAudioItem = null;
                                    if (uiHandler != null) {
                                        uiHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Display a toast
                                                Toast.makeText(
                                                    Radio71061.this,
                                                    getString(R.string.track_has_no_title),
                                                    Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }
                            }
                        };

                        // Assets are opened through the AssetManager. The playlist's folder, when
                        // non-empty, is prefixed, so folder "music" and URL "a.mp3" open
                        // "music/a.mp3".
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(resultCallback);
                            currentInfoTask = assetInfoTask;
                            try {
                                String trackUrl = audioItem.url;
                                String audioFolder = (playlist != null) ? playlist.folder : null;
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    trackUrl = audioFolder + "/" + trackUrl;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(trackUrl);

                                // Do the job
                                assetInfoTask.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException ex) {
                                // If the asset cannot be opened, the fetch is abandoned: the task
                                // and pending item are cleared and a toast is posted.
                                ex.printStackTrace();
                                currentInfoTask = null;
                                pendingAudioItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new UnableToGetInfoToast(this));
                                }
                            }
                        }
                        else {
                            // Execute the task to parse the file
                            FileInfoTask htmlInfoTask = new FileInfoTask(resultCallback);
                            currentInfoTask = htmlInfoTask;

                            // Do the job
                            htmlInfoTask.execute(new String[]{audioItem.url});
                        }
                    }
                }
                else {
                    // Display a toast
                    if (uiHandler != null) {
                        // Without a pending item, for example after it was cleared by cancelling,
                        // only a no-title toast and an analytics entry result.
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Display a toast
                                Toast.makeText(
                                    Radio71061.this,
                                    getString(R.string.track_has_no_title),
                                    Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    Analytics.logAction("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles storage permission results. The request code equals the REQUEST_* type passed by
     * checkPermissionAndSetRingtone. On a grant, the stored track is set with type 1, 2 or 4.
     * Denial does nothing. The pending request is cleared afterwards in every case, including
     * codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE_PERMISSION: {
                // An empty grantResults array, which the platform can report when the request is
                // interrupted, counts as a denial.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, set the ringtone
                    setRingtone(pendingTrackIndex, 1);
                }
                break;
            }
            case REQUEST_NOTIFICATION_PERMISSION: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, set the notification sound
                    setRingtone(pendingTrackIndex, 2);
                }
                break;
            }
            case REQUEST_ALARM_PERMISSION: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, set the alarm sound
                    setRingtone(pendingTrackIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On returning to an expandable list, the ad is refreshed and the manager's last status is
     * checked. EXPANDED triggers a new expansion, and SAVED a reload with a one-day maximum age
     * (86,400,000 ms). Any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            // Read the current status
            PlaylistStatus status = Radio71061_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000); // 1 day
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
     * Marks that the activity is being recreated for a configuration change. onPause clears this
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Record the fact that we're recreating the activity intentionally
        retainingConfiguration = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. A metadata fetch is saved as the pending item only
     * when one exists. The info dialog's scroll offset is captured from the live view only while
     * the dialog is showing; otherwise the key is absent and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save active dialogs

        if (pendingAudioItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }
        outState.putString("LastBad7Html", lastBadTrackInfoHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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

        // The refresh flags are saved so that a recreated activity shows the spinner and refresh
        // item correctly even while the manager is still busy.
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service, registers the three local receivers and refreshes the controls.
     * Each receiver is registered only while its field is null, so a repeated onStart cannot
     * register a receiver twice; onStop unregisters them and sets the fields back to null.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player preference is read again on every start.
        this.preferredPlayerType = PodcastPreferences.getPlayerPreference(this);

        // Make sure the Audio Service is running
        if (!serviceBound && !bindRequested) {
            // bindRequested blocks a second bind while the first is still connecting;
            // onServiceConnected then sets serviceBound. The START intent carries PLAYER_TYPE 3,
            // like the other play paths.
            bindRequested = true;
            Intent startIntent =
                new Intent(
                    "com.mivorio.dev130378.app232694.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            startIntent.putExtra("com.mivorio.dev130378.app232694.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The service receiver listens for state, now-playing text, position, track and error
        // actions. The filter also requires CATEGORY_DEFAULT.
        if (serviceReceiver == null) {
            // Add playlist and player listener
            IntentFilter serviceFilter =
                new IntentFilter(
                    "com.mivorio.dev130378.app232694.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.mivorio.dev130378.app232694.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.mivorio.dev130378.app232694.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.mivorio.dev130378.app232694.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.mivorio.dev130378.app232694.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                localBroadcastManager.registerReceiver(
                    serviceReceiver,
                    serviceFilter);
            }
        }

        if (ringtoneReceiver == null) {
            // Add ringtone setter listener
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev130378.app232694.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev130378.app232694.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            // Add playlist loader/saver listener
            IntentFilter loadFilter = new IntentFilter("com.mivorio.dev130378.app232694.Radio71061.PlaylistManager.broadcast.PLAYLIST_LOADED");
            loadFilter.addAction("com.mivorio.dev130378.app232694.Radio71061.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            loadFilter.addAction("com.mivorio.dev130378.app232694.Radio71061.PlaylistManager.broadcast.PLAYLIST_SAVED");
            loadFilter.addAction("com.mivorio.dev130378.app232694.Radio71061.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            loadFilter.addAction("com.mivorio.dev130378.app232694.Radio71061.PlaylistManager.broadcast.ERROR");
            loadFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, loadFilter);
            }
        }

        // Refresh labels and controls
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save an expandable playlist unless the manager is still saving or expanding it
        if (playlistExpandable) {
            // The playlist is saved on stop unless the manager is still saving or expanding, so
            // this save does not run while one of those is in progress.
            if (Radio71061_PlaylistManager.isSavingOrExpanding(this)) {
                // Leave it alone
            } else {
                savePlaylist();
            }
        }

        // Cancel any pending cache synchronization task
        if (cacheSyncTask != null) {
            // The cache sync task is cancelled so that it stops touching the cache between tracks
            // after the screen is gone.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The service is unbound only if the bind completed, and both flags reset so that the next
        // onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (serviceReceiver != null) {
            localBroadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped, so the next setTrackTitle re-finds the title view, and
        // refreshPlaybackUi, which sets the title only when trackTitleView is null, updates the
        // title again after restart.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * A primary swatch color of -1 means none was found. Otherwise it tints the control bar
     * background. The secondary color is then passed to applyToolbarColors as its primary.
     */
    @Override
    protected void onToolbarSwatchReady(final int primaryColor, final int secondaryColor) {
        if (primaryColor != -1) {
            toolbarSwatchColor = primaryColor;

            // Update overlay color
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyToolbarColors(secondaryColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Private declarations

    private SharedPreferences getPlaybackPreferences() {
        // Playback settings are kept in a private preferences file under the keys PLAYLIST_MODE
        // and REPEAT_MODE, separate from the per-activity preferences used for the list position.
        return this.getSharedPreferences("com.mivorio.dev130378.app232694.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Works out the toolbar foreground color and tints the player controls with it. A -1 argument
     * takes the text color of the toolbar theme attribute; if the theme does not resolve,
     * toolbarThemeColor keeps its previous value. The secondary color is derived from the same
     * theme.
     */
    private void applyToolbarColors(int primaryColor) {
        // Save the current toolbar color
        if (primaryColor == -1) {
            // Take the color from the toolbar theme, if any
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                toolbarThemeColor = primaryColor;
            }
        }
        else {
            // Use the given theme color
            toolbarThemeColor = primaryColor;
        }

        // Secondary color derived from the toolbar theme
        toolbarSecondaryColor = toolbarThemeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarSecondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), toolbarThemeColor);
        }

        // Apply the toolbar color to the player controls
        ImageView image1 = (ImageView) findViewById(R.id.play);
        if (image1 != null) {
            // SRC_IN replaces the icon's colors with the tint while keeping its alpha, so the
            // icons take the toolbar's text color.
            image1.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        image1 = (ImageView) findViewById(R.id.pause);
        if (image1 != null) {
            image1.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarThemeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarThemeColor);
        }
        image1 = (ImageView) findViewById(R.id.stop);
        if (image1 != null) {
            image1.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Asks SetRingtoneService to set a track as ringtone (1), notification sound (2) or alarm
     * sound (4). It requires mounted external storage, a playlist, a valid index and a track that
     * is not a live stream. Type 1 also requires phone support. Each failed check shows its own
     * toast; success is reported by the service's broadcasts.
     */
    private void setRingtone(int trackPosition, int ringtoneType) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED, so writable external storage is
        // required before anything else is checked.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = (playlist.isValidIndex(trackPosition)) ?
                    playlist.getItem(trackPosition) :
                    null;
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        // On a device without telephony, type 1 is refused while types 2 and 4
                        // still go ahead, so a phone-less tablet can set notification and alarm
                        // sounds.
                        if (hasCellularRingtoneSupport() || ringtoneType != 1) {
                            // The service gets the item itself plus the playlist folder, so it can
                            // locate an asset the same way the info dialog does.
                            Intent ringtoneIntent =
                                new Intent(Radio71061.this, SetRingtoneService.class);
                            ringtoneIntent.putExtra(
                                "com.mivorio.dev130378.app232694.SetRingtoneService.AUDIO_ITEM",
                                audioItem);

                            ringtoneIntent.putExtra(
                                "com.mivorio.dev130378.app232694.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);

                            ringtoneIntent.putExtra(
                                "com.mivorio.dev130378.app232694.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                            startService(ringtoneIntent);
                        }
                        else {
                            Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                        }
                    }
                    else {
                        // getRingtoneTypeName throws for codes other than 1, 2 and 4. Every caller
                        // passes only those values.
                        Toast.makeText(
                            this,
                            getString(
                                R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG)
                            .show();
                    }
                }
                else {
                    Toast.makeText(
                        Radio71061.this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG)
                        .show();
                }
            }
            else {
                Toast.makeText(
                    Radio71061.this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG)
                    .show();
            }
        }
        else {
            Toast.makeText(
                this,
                getString(
                    R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG)
                .show();
        }
    }

    /**
     * Sets the elapsed-time text, looking up the view lazily because onCreate does not look it up.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Plays one track. The list's current index is set first, the item is read through the
     * adapter, and the playlist is handed to the service with auto-resume off before the PLAY
     * intent with the index is started. Nothing happens without an adapter item or a service
     * reference.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // The adapter is cast to PlaylistAdapter and recyclerView is not null-checked; both are
        // set up by onCreate and refreshPlaylistView.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null)
            ? (AudioItem) adapter.getItem(trackIndex)
            : null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoResume(false);

            Intent playIntent = new Intent(
                audioService.getPlayAction(),
                null,
                Radio71061.this,
                audioService.getClass());
            playIntent.putExtra("com.mivorio.dev130378.app232694.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);

            // Force a label update
            trackTitleView = null;
            // When not yet bound, binding with the play intent connects the service, and
            // onServiceConnected refreshes the controls. When bound, the refresh happens at once.
            // The title view was cleared above, so the refresh rewrites the title.
            if (!serviceBound) {
                bindRequested = true;
                bindService(
                    playIntent,
                    playerConnection,
                    Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Keeps the title in statusText as well as in the view, so it is saved in onSaveInstanceState
     * and compared against no_track in the service receiver.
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
     * Maps the setRingtone type codes 1, 2 and 4 to their display names for failure messages. Any
     * other code throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String typeName = "";
        switch (ringtoneType) {
            case 1:
                typeName = getString(R.string.ringtone);
                break;
            case 2:
                typeName = getString(R.string.notification_sound);
                break;
            case 4:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * Always returns "radio_event"; callers use it before logging analytics.
     */
    private static String eventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Has the manager rebuild the playlist from the resource arrays. The current playlist is first
     * set to one built from the expander's name, source, order, repeat mode and id, with no
     * loadTracks call here. The intent then passes the four array ids and the file name, and
     * SAVE_AFTER_EXPANDING asks the manager to store the result. A PLAYLIST_EXPANDED or ERROR
     * broadcast ends the spinner.
     */
    private void expandPlaylist() {
        // Make the expander build the list from the resource array
        Intent managerIntent = new Intent(
            "com.mivorio.dev130378.app232694.Radio71061.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Radio71061_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio71061/radio_playlist_232694_130378_71061";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.playOrder = getPlaylistShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio71061_PlaylistManager.setCurrentPlaylist(expander.build());
        managerIntent.putExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.FILES_RES_ID", R.array.Radio71061_track_files);
        managerIntent.putExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio71061_track_titles);
        managerIntent.putExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio71061_track_descriptions);
        managerIntent.putExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio71061_track_types);
        managerIntent.putExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.FILENAME", "Radio71061_playlist.json");
        managerIntent.putExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(managerIntent);

        showRefreshProgress();
    }

    /**
     * Shows the current playlist. The adapter is created once and afterwards only given the new
     * list. The saved scroll index is restored. Then a pending auto-play is carried out once both
     * a playlist and a service exist, whichever of this method and onServiceConnected gets there
     * first.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                Radio71061.this,
                this,
                this,
                playlist,
                R.layout.audio_list_row_radio71061));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // listIndex is written by savePlaylistState to the activity's own preferences; it defaults
        // to the top of the list.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Now we've got a list, take whatever action was pending, if any
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean serviceReady =
                    playlist.isSameAs(audioService.getPlaylist());

                // Auto-play starts only when the service is stopped, or is paused on some other
                // list. A service playing or paused on this list is left alone.
                if (audioService.isStopped() ||
                    (audioService.isPaused()&& !(serviceReady)))
                {
                    playTrack(autoPlayTrack);
                }
                // The requested track is consumed whether or not it was played, so it cannot fire
                // a second time from onServiceConnected.
                autoPlayTrack = -1;
            } else if (autoPlayOnConnect) {
                boolean serviceReady = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !(serviceReady)))
                {
                    playTrack(0);
                }
            } else {
                // With nothing pending, the method returns before clearing autoPlayOnConnect.
                return;
            }

            autoPlayOnConnect = false;
        }
    }

    /**
     * Saves the playlist through the manager. The intent carries only the file name, so the list
     * itself is published through the manager's static current-playlist slot just before the
     * service starts.
     */
    private void savePlaylist() {
        Intent managerIntent = new Intent(
            "com.mivorio.dev130378.app232694.Radio71061.PlaylistManager.action.SAVE",
            null,
            this,
            Radio71061_PlaylistManager.class);
        managerIntent.putExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.FILENAME", "Radio71061_playlist.json");
        Radio71061_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(managerIntent);
    }

    /**
     * Stores the first fully visible row, the player state and the selected track in the
     * activity's preferences. refreshPlaylistView reads listIndex back to restore the scroll.
     */
    private void savePlaylistState() {
        // Get scrolled position, if any
        if (layoutManager != null) {
            // NO_POSITION, returned when no row is fully visible, is stored as 0, so the restore
            // scrolls to the top instead of an invalid index.
            int viewIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (viewIndex == RecyclerView.NO_POSITION) {
                viewIndex = 0;
            }
            SharedPreferences recyclerViewPrefs = getPreferences(Context.MODE_PRIVATE);
            if (recyclerViewPrefs != null) {
                SharedPreferences.Editor editor = recyclerViewPrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", viewIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when both the service and the playlist exist and the service's list isSameAs this one.
     * It says which list the service holds, not whether audio is actually playing.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isSamePlaylist = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
        return isSamePlaylist;
    }

    /**
     * Write-settings access is a runtime grant only from Android M (API 23). Earlier versions
     * report true here.
     */
    private boolean canWriteSettings() {
        boolean writeSettingAllowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            writeSettingAllowed = Settings.System.canWrite(Radio71061.this);
        }
        return writeSettingAllowed;
    }

    /**
     * Treats the device as phone-capable unless TelephonyManager reports PHONE_TYPE_NONE. A
     * missing TelephonyManager counts as capable.
     */
    private boolean hasCellularRingtoneSupport() {
        TelephonyManager telephonyManager =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        boolean noCellSupport = telephonyManager != null &&
            telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;

        return !(noCellSupport);
    }

    /**
     * A null URL never counts as new. Any other URL counts unless it equals the last one whose
     * stats fetch reported an error.
     */
    private boolean isNewTrackInfo(String url7) {
        return url7 != null && !url7.equals(lastBadTrackInfoHtml);
    }

    /**
     * Stores the pending request and offers to open the system write-settings screen for this
     * package. The result returns to onActivityResult under REQUEST_PERMISSION_SETTING. Declining
     * or cancelling the dialog drops the request.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        pendingRequestCode = requestType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int result) {
                    switch (result) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Open the Write Settings screen for this package
                            Intent grantIntent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package: URI points the settings screen at this app's own entry
                            // rather than the general list.
                            grantIntent.setData(Uri.parse("package:com.mivorio.dev130378.app232694"));

                            // Show the settings screen so the user can grant Write Settings permission
                            startActivityForResult(grantIntent, REQUEST_PERMISSION_SETTING);
                            break;

                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    // Display and cache options fixed for this activity type

    private static boolean isSeekBarEnabled() {
        // Fixed display option: no seek bar is used, so position updates go only to the time text.
        return false;
    }

    private static boolean isTimeDisplayEnabled() {
        return true;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    private static boolean isCacheSyncEnabled() {
        return false;
    }

    /**
     * Reuses a single Toast, so quick toggles of shuffle or repeat replace the message shown
     * instead of queueing several. Empty or null text is ignored.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the service while keeping its current track. If the
     * service's list neither matches the activity's list nor isSameAs the new one, the service is
     * left untouched. Otherwise the service's current track is found in the new list and selected,
     * and the new list takes the service's playback state. With no service list, the new list is
     * simply handed over.
     */
    private void mergePlaylistIntoService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // ensureLoadedStatic runs before the comparisons below.
                Playlist.ensureLoadedStatic();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Select the service's current track in the new list
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when it points at the item the
                    // service is actually playing. For example, index 4 with a different current
                    // item falls back to a search, first by item and then by URL.
                    if (trackIndex == -1 ||
                        !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOf(currentItem.url);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    // An index not found in the new list, -1, leaves that list's selection
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copying the state lets the list rows show whether the carried-over track is
                // playing, paused or stopped.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Refreshes the title, time and buttons from the service, but only while it holds this
     * playlist. The title is written only when trackTitleView is null, which is the case after
     * playTrack or onStop cleared it. A -1 position shows 0:00, and a playing service starts the
     * one-second time updates.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            // Update GUI for the service we're bound to
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int pos = audioService.getPosition();
                setTimeText((pos != -1) ? TimeFormatter.format(pos) : "0:00");
                // The first tick is posted on the time view, so no updates start when that view is
                // missing.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    // Playlist Refresh

    private void showRefreshProgress() {
        // If the refresh item is not available yet, the request is kept in progressWhenReady, and
        // onCreateOptionsMenu starts the spinner once it has the item.
        boolean needToStartWhenReady = true;
        if (refreshMenuItem != null) {
            needToStartWhenReady = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        progressWhenReady = needToStartWhenReady;
    }

    /**
     * Collapses the spinner and clears any deferred request, so a later menu rebuild does not
     * start it again.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Works out the play order by priority: the stored PLAYLIST_MODE preference, then the
     * activity's playlist, then the service, and finally SEQUENTIAL. A stored name must match a
     * PlayOrder constant, because valueOf throws otherwise.
     */
    private Playlist.PlayOrder getPlaylistShuffleMode() {
        Playlist.PlayOrder playOrder = null;
        SharedPreferences prefs = getPlaybackPreferences();
        String storedOrder = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (storedOrder != null) {
            playOrder = Playlist.PlayOrder.valueOf(storedOrder);
        }
        // A playlist or service that has a null order returns null here, so only the case with
        // neither present reaches the SEQUENTIAL default.
        if (playOrder == null) {
            if (playlist != null) {
                return playlist.playOrder;
            } else if (audioService != null) {
                return audioService.getPlayOrder();
            }
            playOrder = Playlist.PlayOrder.SEQUENTIAL;
        }
        return playOrder;
    }

    // Controls

    private Runnable progressUpdater = new Runnable() {
        // Self-reposting tick. Each run shows the service position and posts itself again after
        // 1000 ms while the service is playing, so the loop ends on the first tick after playback
        // stops. Without a seek bar it posts on currentTimeView, which refreshPlaybackUi has
        // already checked for null.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        // A -1 position is passed to the seek bar as is, while the time text shows
                        // 0:00.
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    isTimeDisplayEnabled();
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Connection for the audio service. On connect it stores the service and refreshes the
     * controls. The activity and the service then agree on one playlist: the service's non-empty
     * list replaces the activity's when they are the same list, and otherwise the service receives
     * the activity's list. Finally any pending auto-play runs.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder must be a ServiceBinder, and its serviceRef yields the service instance.
            audioService =
                (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            isTimeDisplayEnabled();
            refreshPlaybackUi();

            if (audioService != null) {
                if (isPlayingThisPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                {
                    if (timeBlinker != null) {
                        timeBlinker.start();
                    }
                }
            }

            // Now we've got a service connected, take whatever action was pending, if any
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's instance means the adapter and the service share one
                    // Playlist object, so index changes made by the service show up in the list.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Replace current playlist with one from service
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoResume(isCacheSyncEnabled());
                        isCacheSyncEnabled();

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Give the service the activity's list
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(isCacheSyncEnabled());
                }
                isCacheSyncEnabled();

                // A requested track takes priority over autoPlayOnConnect. Both are cleared once
                // one has run.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnConnect = false;
                } else if (autoPlayOnConnect) {
                    playTrack(0);
                    autoPlayOnConnect = false;
                }
            }
        }

        // Only the bound flag is cleared here. audioService keeps its reference until onDestroy
        // clears it or the next connection replaces it.
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Connection for the audio cache service. On connect it selects the shared cache file and asks
     * the service to merge in and delete this activity's own cache file. On disconnect it drops
     * the pending callbacks.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService =
                (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Radio71061_cache.dat");
            isCacheSyncEnabled();
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingTask = null;
            isCacheSyncEnabled();
        }
    };

    /**
     * Blinks the time text while paused. Each tick applies the current visibility flag and then
     * inverts it. Callers that stop the blinker set the view VISIBLE afterwards, because stopping
     * can leave it on an invisible tick.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                int visibility = (timeBlinkVisible) ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    // Tracking state

    private static final int
        DIALOG_GETTING_TRACK_INFO = 3,
        DIALOG_TRACK_INFO = 2,
        REQUEST_PERMISSION_SETTING = 50,
        REQUEST_RINGTONE_PERMISSION = 1,
        REQUEST_NOTIFICATION_PERMISSION = 2,
        REQUEST_ALARM_PERMISSION = 3,
        GROUP_TRACK_INFO = 6,
        GROUP_RINGTONE = 1,
        GROUP_NOTIFICATION = 2,
        GROUP_ALARM = 3,
        GROUP_SHARE = 4,
        GROUP_PLAY_USING_CACHE = 11,
        GROUP_DOWNLOAD_ITEM = 12,
        GROUP_CANCEL_DOWNLOAD = 13,
        GROUP_PLAY_TRACK = 14,
        GROUP_PLAY_POSTER = 15,
        GROUP_PAUSE = 16,
        GROUP_STOP = 17,
        GROUP_REWIND = 18,
        GROUP_REMOVE_CACHED_ITEM = 19;

    /**
     * Shared by all instances; isParentReachable uses it to test the parent screen.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private static boolean initialized = true;

    /**
     * True only between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingConfiguration;

    // The current playlist
    private Playlist playlist;
    /**
     * Whether the playlist is built by the manager from resource arrays (expandable) or directly
     * in onCreate. It decides whether loading, saving and onRestart refreshes happen at all.
     */
    private boolean playlistExpandable;
    /**
     * Whether the options menu keeps its refresh item; it follows playlistExpandable and is saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Deferred spinner request, set when progress was asked for before the refresh menu item
     * existed.
     */
    private boolean progressWhenReady;
    /**
     * serviceBound means onServiceConnected has run. bindRequested means a bind is in flight.
     * onStart binds only when both are false.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheBound;
    private CacheCallbacks pendingTask;
    /**
     * Cached view lookups, each re-found lazily when null. onStop clears the title view and seek
     * bar so that they are looked up again.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private PlayerPreference preferredPlayerType = PlayerPreference.STREAM;

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set to null when onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Kept only while the menu has a refresh item; null means spinner requests are deferred
     * through progressWhenReady.
     */
    private MenuItem refreshMenuItem;

    // Track info dialog
    private View trackInfoView;
    /**
     * Contents of the track info dialog. They are kept as fields so that onSaveInstanceState can
     * write them and onCreate can rebuild the dialog after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It must be set before showing
     * DIALOG_GETTING_TRACK_INFO and is cleared when the fetch ends, fails or is cancelled.
     */
    AudioItem pendingAudioItem;
    /**
     * The running metadata task, kept so that cancelling the progress dialog or onDestroy can stop
     * it.
     */
    MetadataTask currentInfoTask;
    /**
     * URL of the last stream whose stats fetch reported an error. It is volatile because the error
     * callback writes it while the UI thread reads it in isNewTrackInfo.
     */
    volatile String lastBadTrackInfoHtml;
    /**
     * True while the info dialog should be visible. It is saved across recreation and cleared by
     * the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;

    // Pending permission request and the track it applies to
    private int pendingRequestCode = -1;
    /**
     * -1 in both fields means no permission flow is pending. Every path that ends a flow sets both
     * back to -1.
     */
    private int pendingTrackIndex = -1;

    /**
     * Last title shown, saved and restored with the instance state.
     */
    private String statusText;
    private Toast toast = null;
    private int lastRotation = -1;
    /**
     * Flags deciding which context-menu actions appear. Each handler in onContextItemSelected
     * checks its flag again.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    /**
     * -1 means unset; onCreate fills it from the theme's accent color.
     */
    int themeColor = -1;
    private boolean shareMenuEnabled = true;
    /**
     * Visibility the time text will take on the blinker's next tick.
     */
    private boolean timeBlinkVisible = false;

    // Toolbar colors
    private int toolbarSwatchColor;
    /**
     * Starting color values used until applyToolbarColors resolves them from the theme.
     */
    private int toolbarThemeColor = -536870913;
    private int toolbarSecondaryColor = -536870913;

    // Handler for posting to the UI thread
    private final Handler uiHandler = new Handler();

    /**
     * Track index to play once both playlist and service are ready; -1 means none.
     */
    private int autoPlayTrack = -1;
    /**
     * Request to play track 0 once ready. It is reset to false in onCreate.
     */
    private boolean autoPlayOnConnect;

    /**
     * Set by playerConnection and cleared in onDestroy. Many methods check it for null before
     * sending commands.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection. Cache actions fall back to starting AudioCacheService with intents
     * when this is null.
     */
    private AudioCacheService audioCacheService;
}
